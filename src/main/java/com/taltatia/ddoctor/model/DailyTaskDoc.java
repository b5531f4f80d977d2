/*
 * A daily task response: an error number, plus data carrying the task list under the key dailyTask
 * and an int score field.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DailyTaskDoc {

    @SerializedName("errNo")
    public int errNo;
    @SerializedName("data")
    public DailyTaskData data;

    public static class DailyTaskData {
        @SerializedName("dailyTask")
        public List<DailyTask> dailyTask;
        /**
         * 总得分
         */
        public int score;
    }
}
