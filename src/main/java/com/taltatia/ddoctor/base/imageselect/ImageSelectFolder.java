/*
 * Describes one picture folder for the picker: its path, display name, first image used as a
 * cover, and picture count.
 */
package com.taltatia.ddoctor.base.imageselect;

/**
 * 选图页的一个相册目录；isAll 为“所有图片”
 */
public class ImageSelectFolder {

    public boolean isAll = false;

    private String dir;
    private String firstImagePath;
    private String name;
    private int count;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
        // The name is the last path segment, so /sdcard/DCIM/Camera gives Camera. A path ending in
        // '/' gives an empty name, and a path with no '/' is used as is.
        int index = dir.lastIndexOf('/');
        this.name = index >= 0 ? dir.substring(index + 1) : dir;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public String getName() {
        // The isAll flag overrides whatever name setDir derived.
        return isAll ? "所有图片" : name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
