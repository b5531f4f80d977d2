package com.taltatia.ddoctor.circle;

/**
 * The circle screens' full screen pictures: the app's ImageActivity ("images" paged from "imgsrc").
 */
public class ImageActivity extends com.taltatia.ddoctor.ImageActivity {
}
