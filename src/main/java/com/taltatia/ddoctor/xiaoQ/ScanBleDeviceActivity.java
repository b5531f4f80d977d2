package com.taltatia.ddoctor.xiaoQ;

import com.taltatia.ddoctor.xiaoq.XiaoqBind;

/**
 * The find tab's collar button while no XiaoQ is bound yet (no xiao_Q_address): the bind screen of the xiaoq
 * package, which scans for collars over Bluetooth and adds the dog to bind the chosen one to.
 */
public class ScanBleDeviceActivity extends XiaoqBind {
}
