/*
 * Holds one book's name and its per-page records. The getters return an empty list or empty string
 * in place of null, so callers need no null checks.
 */
package com.artifex.mupdfdemo.model;

import java.util.ArrayList;
import java.util.List;

public class BookData {
    private List<PageData> page_data = new ArrayList<>();
    private String book_name;

    public List<PageData> getPageData() { return page_data != null ? page_data : new ArrayList<>(); }
    public void setPageData(List<PageData> page_data) { this.page_data = page_data; }
    /**
     * Recreates the list if setPageData left it null, so adding never fails on a cleared list.
     */
    public void addPageData(PageData pageData) { if (page_data == null) page_data = new ArrayList<>(); page_data.add(pageData); }
    public String getBookName() { return book_name != null ? book_name : ""; }
    public void setBookName(String book_name) { this.book_name = book_name; }
}
