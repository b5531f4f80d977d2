/*
 * A configuration response with an error number, plus data holding the family list, the app
 * version info and the circle tag strings.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class ConfigDoc {

    public int errNo;
    public ConfigData data;

    public static class ConfigData {
        public List<DogType> family; //分类
        public VersionInfo app; //版本信息
        public List<String> circle_tags;
    }
}
