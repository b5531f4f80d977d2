/*
 * A Serializable picture record with an id, remote thumbnail and source links, and local paths,
 * compared by value across all five strings.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;

/**
 * picture model
 */
public class PicModel implements Serializable {

    public String id;
    public String thumbLink; // thumbnail url
    public String srcLink; // src image url
    public String thumbPath; // thumbnail path
    public String srcPath; // src image path

    /**
     * Every field starts as an empty string, so equals can call String.equals on this object's
     * fields right after construction.
     */
    public PicModel(){
        id = "";
        thumbLink = "";
        srcLink = "";
        thumbPath = "";
        srcPath = "";
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        // Two models are equal only when all five strings match, and any other type gives false.
        // For example, the same id and links with a different thumbPath give false.
        if (o instanceof PicModel) {
            PicModel temp = (PicModel) o;
            if(id.equals(temp.id)
                    && thumbLink.equals(temp.thumbLink)
                    && srcLink.equals(temp.srcLink)
                    && thumbPath.equals(temp.thumbPath)
                    && srcPath.equals(temp.srcPath)) ret = true;
        }
        return ret;
    }
}
