/*
 * Holds a sync timestamp, a list of books and a coupon history list. Book reads turn null into an
 * empty list. The coupon list is deduplicated on every read: entries are scanned in stored order,
 * and only the first of each batch value is returned, in a new list.
 */
package com.artifex.mupdfdemo.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DriveStoreModel {
    private long update_time;
    private List<BookData> book_data;
    private List<CouponHistoryData> coupon_history_data_list = new ArrayList<>();

    public long getUpdateTime() { return update_time; }
    public void setUpdateTime(long update_time) { this.update_time = update_time; }
    public List<BookData> getBookData() { return book_data != null ? book_data : new ArrayList<>(); }
    public void setBookData(List<BookData> book_data) { this.book_data = book_data; }
    public List<CouponHistoryData> getCouponHistoryDataList(){
        if (coupon_history_data_list == null) return new ArrayList<>();

        // keep only the first entry of each batch
        Set<String> batch_set = new HashSet<String>();
        List<CouponHistoryData> coupon_data_unique_list = new ArrayList<>();
        for(CouponHistoryData coupon_data : coupon_history_data_list){
            // HashSet.add returns false for a batch already seen, so batches A, B, A yield the
            // first A and then B. A null batch is kept once.
            if(batch_set.add(coupon_data.getBatch())){
                coupon_data_unique_list.add(coupon_data);
            }
        }
        return coupon_data_unique_list;
    }
    /**
     * Passing null here makes later add calls throw NullPointerException, because they do not
     * recreate the list.
     */
    public void setCouponHistoryDataList(List<CouponHistoryData> coupon_history_data_list) { this.coupon_history_data_list = coupon_history_data_list; }
    public void addCouponHistoryDataALl(List<CouponHistoryData> data){ coupon_history_data_list.addAll(data);}
    public void addCouponHistoryData(CouponHistoryData data){ coupon_history_data_list.add(data);}
}
