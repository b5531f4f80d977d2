package com.taltatia.ddoctor.model;

/**
 * Dog family entry in config data.
 */
public class DogType {
    public int id;
    public String name;
}
