package com.taltatia.ddoctor.home.model;

/**
 * Converted model of a post held by ProcessPostData; nothing reads its fields yet.
 */
public class PostModel {
}
