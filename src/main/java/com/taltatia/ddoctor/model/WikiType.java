package com.taltatia.ddoctor.model;

public enum  WikiType {
    NONE,           // 未知
    HOSPITAL,       // 医院
    DISEASE,        // 疾病
    OPERATION,      // 手术
    PHY,            // 体检
    MAINTAIN        // 养护
}
