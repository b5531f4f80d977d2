/*
 * Declaration order fixes ordinal(), from TEXT at 0 to EVALUATE at 3.
 */
package com.taltatia.ddoctor.model;

public enum ReplyType {
    TEXT,
    PIC,
    WIKI,
    EVALUATE
}
