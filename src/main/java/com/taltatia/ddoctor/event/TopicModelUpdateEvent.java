/*
 * Holds a TopicModel reference in a public field, assigned exactly as passed to the constructor.
 */
package com.taltatia.ddoctor.event;

import com.taltatia.ddoctor.topic.model.TopicModel;

public class TopicModelUpdateEvent {
    
    public TopicModel topicModel;
    
    public TopicModelUpdateEvent(TopicModel model) {
        topicModel = model;
    }

}
