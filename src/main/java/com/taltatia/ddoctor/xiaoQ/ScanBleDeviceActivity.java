package com.taltatia.ddoctor.xiaoQ;

import com.taltatia.ddoctor.xiaoq.XiaoqBind;

/**
 * Finding a XiaoQ collar to bind when none is bound yet: the xiaoq package's bind screen, where the collar's
 * address is taken and the dog to bind it to is added. (Plainest form for the find tab's collar button.)
 */
public class ScanBleDeviceActivity extends XiaoqBind {
}
