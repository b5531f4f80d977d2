/*
 * Maps the picture-list response: a data object holding photo items.
 */
package com.taltatia.ddoctor.member;

import java.util.List;

public class ImageListDoc
{
    public ImageListData data;

    public static final class ImageListData
    {
        public List<PhotoItem> pictures;
    }
}
