/*
 * Event carrying one isHot flag, set by its only constructor.
 */
package com.taltatia.ddoctor.topic.event;

public class TopicSwitchEventModel {

    public boolean isHot = false;

    public TopicSwitchEventModel(boolean isHot) {
        this.isHot = isHot;
    }
}
