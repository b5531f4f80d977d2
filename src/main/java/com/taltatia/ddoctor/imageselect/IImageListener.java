/*
 * Callbacks from the image grid that let a listener veto adding a path and observe every selection
 * toggle.
 */
package com.taltatia.ddoctor.imageselect;

import java.util.ArrayList;

interface IImageListener {

    boolean onJustifyAdd(int pos, final String path, final ArrayList<String> selectedImage);

    void onImageSelected(int pos, final String path, final ArrayList<String> selectedImage);

}
