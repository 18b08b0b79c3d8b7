/*
 * Immutable: both fields are final, set once by the constructor and read only through the two
 * getters, with no checks on either value.
 */
package com.zensalia.wespeed.model;

/**
 * One broadcast text to be spoken, with the id the server gave it (or its list position when the
 * reply has no id).
 */
public class textData {
    private final int id;
    private final String text;

    public textData(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
