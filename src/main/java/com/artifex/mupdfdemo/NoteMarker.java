/*
 * Plain holder for a note's id, page number, x and y position, and optional text.
 */
package com.artifex.mupdfdemo;

public class NoteMarker {
    public String id;
    public int page;
    public float x;
    public float y;
    public String noteText;

    public NoteMarker(String id, int page, float x, float y) {
        this.id = id;
        this.page = page;
        this.x = x;
        this.y = y;
    }
}
