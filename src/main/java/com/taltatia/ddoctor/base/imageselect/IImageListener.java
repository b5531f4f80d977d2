/*
 * Callbacks for image selection: adding, removing and checking pictures, a boolean check before an
 * add, and reporting a chosen folder.
 */
package com.taltatia.ddoctor.base.imageselect;

import com.taltatia.ddoctor.base.model.PicModel;

interface IImageListener {
    void add(PicModel pic);

    void remove(PicModel pic);

    boolean contains(PicModel pic);

    boolean onJustifyAdd(int size, PicModel pic);

    void onDirSelected(ImageSelectFolder folder);
}
