/*
 * Groups a list of TopicTopModel entries with one separate TopicTopModel entry.
 */
package com.taltatia.ddoctor.topic.model;

import java.util.ArrayList;

public class AlltopicModel {
    public ArrayList<TopicTopModel> topicModellist = new ArrayList<TopicTopModel>();
    public TopicTopModel topicModel;

}
