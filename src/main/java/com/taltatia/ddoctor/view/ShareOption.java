/*
 * A mutable holder of five public strings: a url, title, description, image path and image URL.
 */
package com.taltatia.ddoctor.view;

public class ShareOption {
    public String url;
    public String title;
    public String description;
    public String imagePath;
    public String imageUrl;
}
