/*
 * Event wrapping a TopicTagModel; the constructor stores the given reference as is, null included.
 */
package com.taltatia.ddoctor.topic.event;

import com.taltatia.ddoctor.topic.model.TopicTagModel;

/**
 * 选择了某个tag
 */

public class TopicTagSelectEvent {

    public TopicTagModel topicTagModel;

    public TopicTagSelectEvent(TopicTagModel topicTagModel) {
        this.topicTagModel = topicTagModel;
    }
}
