/*
 * Carries one public, mutable refresh flag that the constructor sets from its argument.
 */
package com.taltatia.ddoctor.event;

public class PostDetailUpdateEvent {
    
    public boolean refresh = false;
    
    public PostDetailUpdateEvent(boolean refresh) {
        this.refresh = refresh;
    }
    
}
