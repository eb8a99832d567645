/*
 * Carries one coupon history record as five strings, each with its own getter and setter.
 * DriveStoreModel groups these records by batch and keeps the first one in each batch.
 */
package com.artifex.mupdfdemo.model;

public class CouponHistoryData {
    private String uuid;
    private String batch;
    private String option1;
    private String query;
    private String update_time;

    /**
     * Arguments are stored as given with no checks, so any of them may be null. A null batch still
     * counts as one batch in DriveStoreModel's deduplication.
     */
    public CouponHistoryData(String uuid, String batch, String option1, String query, String update_time) {
        this.uuid = uuid;
        this.batch = batch;
        this.option1 = option1;
        this.query = query;
        this.update_time =update_time;
    }

    public String getUuid(){ return uuid;}
    public void setUuid(String uuid) { this.uuid = uuid;}
    public String getBatch() { return  batch;}
    public void setBatch(String batch) {this.batch = batch;}
    public String getOption1() {return option1;}
    public void setOption1(String option1) {this.option1 = option1;}
    public String getQuery() {return query;}
    public void setQuery(String query) {this.query = query;}
    public String getUpdateTime() {return update_time;}
    public void setUpdate_time(String update_time) {this.update_time = update_time;}

}
