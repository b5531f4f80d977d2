package com.taltatia.ddoctor.xiaoQ;

import com.taltatia.ddoctor.xiaoq.XiaoqLocation;

/**
 * Home of the XiaoQ collar: the collar's location screen of the xiaoq package, whose menu leads to
 * the other XiaoQ screens.
 */
public class XiaoQHomeActivity extends XiaoqLocation {
}
