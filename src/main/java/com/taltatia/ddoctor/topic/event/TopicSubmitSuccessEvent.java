package com.taltatia.ddoctor.topic.event;

/**
 * 发帖子成功
 */
public class TopicSubmitSuccessEvent {
}
