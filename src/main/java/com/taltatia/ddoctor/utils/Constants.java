package com.taltatia.ddoctor.utils;

/**
 * 请求类共用的常量接口
 */
public interface Constants {
}
