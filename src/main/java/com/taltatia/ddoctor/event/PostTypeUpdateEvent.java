/*
 * Carries one public, mutable integer post type that is set at construction.
 */
package com.taltatia.ddoctor.event;

public class PostTypeUpdateEvent {
    
    public int postType;
    
    public PostTypeUpdateEvent(int postType) {
        this.postType = postType;
    }

}
