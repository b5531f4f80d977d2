/*
 * Pairs a list of PicModel entries with an autoSubmit flag; the constructor stores the given list
 * reference, so it is shared with the caller rather than copied.
 */
package com.taltatia.ddoctor.base.imageselect;

import com.taltatia.ddoctor.base.model.PicModel;

import java.util.ArrayList;

public class ImageSelectEvent {

    public ArrayList<PicModel> arrayList;
    public boolean autoSubmit;

    public ImageSelectEvent(ArrayList<PicModel> arrayList, boolean autoSubmit) {
        this.arrayList = arrayList;
        this.autoSubmit = autoSubmit;
    }
}
