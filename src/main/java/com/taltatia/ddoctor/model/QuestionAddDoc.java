/*
 * Response shape with an integer errNo and a data object whose single field is qid.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class QuestionAddDoc {
    @SerializedName("data")
    public QuestionAddData data;
    @SerializedName("errNo")
    public int errNo;

    public static class QuestionAddData {
        public int qid;
    }
}
