/*
 * Three sex values; by declaration order the ordinals are UNKNOWN 0, MALE 1 and FEMALE 2.
 */
package com.taltatia.ddoctor.model;

public enum Sex {
    UNKNOWN,
    MALE,
    FEMALE
}
