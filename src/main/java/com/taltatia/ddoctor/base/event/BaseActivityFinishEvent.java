/*
 * Event object that carries a tag string and delegates equality to that tag's own equals on the
 * given object.
 */
package com.taltatia.ddoctor.base.event;

public class BaseActivityFinishEvent {

    public String tag;

    public BaseActivityFinishEvent(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        return tag.equals(o);
    }
}
