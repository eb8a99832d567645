/*
 * Keeps coupon-related session state in one private SharedPreferences file. The file holds a login
 * flag, an account string, a sync-request flag with the time of the last sync, and a JSON list of
 * coupon history entries. Every method is static and opens the file by name on each call, so all
 * callers share the same values. Writes use apply(), which updates the in-memory values at once
 * and saves to disk in the background. History changes are read-modify-write: the whole list is
 * decoded, changed and re-encoded as one string.
 */
package com.artifex.mupdfdemo.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.artifex.mupdfdemo.model.CouponHistoryData;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CouponHelper {

    private static final String COUPON_PREFS = "COUPON_PREFS";
    private static final String COUPON_HISTORY = "COUPON_HISTORY";
    private static final String LAST_SYNC_TIME = "LAST_SYNC_TIME";
    private static final String ACCOUNT_MAIL = "ACCOUNT_MAIL";
    private static final String IS_NEED_TO_SYNC = "IS_NEED_TO_SYNC";
    private static final String IS_LOGIN = "IS_LOGIN";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long MINIMUM_UPDATE_TIME = 24 * 60 * 60 * 1000;

    // is login
    public static void setLogin(Context context, boolean isLogin) {
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_LOGIN, isLogin);
        editor.apply();
    }

    public static boolean isLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(IS_LOGIN, false);
    }

    // set need to sync
    public static void setIsNeedToSync(Context context, boolean isNeedToSync) {
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_NEED_TO_SYNC, isNeedToSync);
        editor.apply();
    }

    // is need to sync
    public static boolean isNeedToSync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long lastSyncTime = getLastSyncTime(context);
        // With no recorded sync the last time reads as 0, so this is true for any current clock
        // value; a sync stamped at 1,000 ms goes stale after 86,401,000 ms.
        boolean isOverTime = currentTime > (lastSyncTime + MINIMUM_UPDATE_TIME);
        // The flag defaults to true, so a sync is reported as needed until false is stored; even
        // then the one-day limit still forces true.
        return prefs.getBoolean(IS_NEED_TO_SYNC, true) || isOverTime;
    }

    public static void setLastSyncTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The one-day window checked in isNeedToSync starts from the wall-clock time stored here.
        editor.putLong(LAST_SYNC_TIME, Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    public static long getLastSyncTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        return prefs.getLong(LAST_SYNC_TIME, 0);
    }

    public static void setAccount(Context context, String account) {
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ACCOUNT_MAIL, account);
        editor.apply();
    }

    public static String getAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        // Gives an empty string, not null, when no account has been stored.
        return prefs.getString(ACCOUNT_MAIL, "");
    }

    /**
     * A missing key reads as "", which Gson turns into null, and malformed JSON throws
     * JsonSyntaxException; both cases yield a new empty ArrayList that callers can add to.
     */
    public static List<CouponHistoryData> getCouponHistoryData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        try {
            Type type = new TypeToken<List<CouponHistoryData>>() {}.getType();
            List<CouponHistoryData> response = new Gson().fromJson(prefs.getString(COUPON_HISTORY, ""), type);
            if(response != null){
                return response;
            }else{
                return new ArrayList<>();
            }
        }catch (JsonSyntaxException e){
            return new ArrayList<>();
        }
    }

    private static void saveCouponHistory(Context context, List<CouponHistoryData> couponHistoryData) {
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(COUPON_HISTORY, new Gson().toJson(couponHistoryData));
        editor.apply();
    }

    /**
     * Appends to the end of the stored list without any duplicate check, so the same entry saved
     * twice is kept twice.
     */
    public static void putCouponHistory(Context context, CouponHistoryData couponHistoryData) {
        List<CouponHistoryData> couponHistoryDataList = getCouponHistoryData(context);
        couponHistoryDataList.add(couponHistoryData);
        SharedPreferences prefs = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(COUPON_HISTORY, new Gson().toJson(couponHistoryDataList));
        editor.apply();
    }

    public static void clearCouponHistory(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(COUPON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes only the history key; the login, account and sync values in the same file stay.
        editor.remove(COUPON_HISTORY);
        editor.apply();
    }

    /**
     * Removes at most one entry, the first whose uuid and query both equal the given one's, then
     * rewrites the list even when nothing matched.
     */
    public static void removeCouponHistory(Context context, CouponHistoryData couponHistoryData) {
        List<CouponHistoryData> couponHistoryDataList = getCouponHistoryData(context);

        for(CouponHistoryData couponHistoryDataOld: couponHistoryDataList){
            if(couponHistoryDataOld.getUuid().equals(couponHistoryData.getUuid()) && couponHistoryDataOld.getQuery().equals(couponHistoryData.getQuery())){
                couponHistoryDataList.remove(couponHistoryDataOld);
                // Leaving right after the removal keeps the for-each iterator from throwing
                // ConcurrentModificationException on its next step.
                break;
            }
        }

        saveCouponHistory(context, couponHistoryDataList);
    }

}
