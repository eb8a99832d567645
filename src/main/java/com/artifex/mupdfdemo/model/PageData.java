/*
 * Stores one page's number, marker data, note text and an int bookmark state.
 */
package com.artifex.mupdfdemo.model;

import android.content.Context;

public class PageData {
    private int page_num;
    private String marker_data;
    private String note_content;
    private int bmk_state;

    public int getPageNum(){return page_num;}
    public String getMarkerData(){return marker_data;}
    public void setPageNum(int page_num){this.page_num = page_num;}
    public void setMarkerData(String marker_data){this.marker_data = marker_data;}

    public String getNoteContent(){return note_content;}
    public void setNoteContent(String note_content){this.note_content = note_content;}

    public void setBmk(int bmk_state){this.bmk_state = bmk_state;}

    /**
     * The bookmark test reads only the stored state, and any nonzero value counts as bookmarked.
     * The context, file name and page arguments are ignored.
     */
    public boolean checkBmk(Context cxt, String file_name, int page){
        return bmk_state != 0;
    }
}
