/*
 * Exercises the login, sync-timing and coupon-history preferences that CouponHelper keeps in the
 * "COUPON_PREFS" store, all in one test so each step sees the state left by the previous one. The
 * first half covers the rule for deciding when a sync is due. The second half covers how history
 * entries are read, added and removed.
 */
package com.artifex.mupdfdemo.cache;

import static org.junit.Assert.*;

import android.content.Context;

import com.artifex.mupdfdemo.model.CouponHistoryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CouponHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void loginSyncAccountAndHistory() {
        // With nothing stored yet, the user counts as logged out, the account is the empty string,
        // and a sync is due.
        assertFalse(CouponHelper.isLogin(ctx));
        assertEquals("", CouponHelper.getAccount(ctx));
        assertTrue(CouponHelper.isNeedToSync(ctx));
        CouponHelper.setIsNeedToSync(ctx, false);
        // Clearing the flag is not enough while no last sync time has been recorded, so a sync is
        // still due.
        assertTrue(CouponHelper.isNeedToSync(ctx));
        CouponHelper.setLastSyncTime(ctx);
        assertFalse(CouponHelper.isNeedToSync(ctx));
        CouponHelper.setIsNeedToSync(ctx, true);
        assertTrue(CouponHelper.isNeedToSync(ctx));
        CouponHelper.setIsNeedToSync(ctx, false);
        // Writes a last sync time 25 hours in the past, just over a day, so a sync is due again
        // even though the flag is false.
        ctx.getSharedPreferences("COUPON_PREFS", 0).edit()
                .putLong("LAST_SYNC_TIME", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        assertTrue(CouponHelper.isNeedToSync(ctx));

        // Unparseable JSON in the history key must come back as an empty list rather than
        // throwing.
        ctx.getSharedPreferences("COUPON_PREFS", 0).edit().putString("COUPON_HISTORY", "[{").commit();
        assertTrue(CouponHelper.getCouponHistoryData(ctx).isEmpty());
        CouponHelper.clearCouponHistory(ctx);
        CouponHelper.putCouponHistory(ctx, new CouponHistoryData("u1", "A", "", "q1", "1"));
        CouponHelper.putCouponHistory(ctx, new CouponHistoryData("u1", "A", "", "q1", "2"));
        CouponHelper.putCouponHistory(ctx, new CouponHistoryData("u2", "B", "", "q2", "3"));
        // Entries with the same uuid and the same fourth field are not merged on insert, so all
        // three are kept.
        assertEquals(3, CouponHelper.getCouponHistoryData(ctx).size());
        // Nothing is removed here because no entry has both this uuid and this fourth field, which
        // shows removal needs both to match.
        CouponHelper.removeCouponHistory(ctx, new CouponHistoryData("u1", "", "", "q2", ""));
        CouponHelper.removeCouponHistory(ctx, new CouponHistoryData("u1", "", "", "q1", ""));
        List<CouponHistoryData> h = CouponHelper.getCouponHistoryData(ctx);
        assertEquals(2, h.size());
        // Only one of the two matching entries was removed, the first one added (time "1"), so the
        // entry with time "2" now comes first.
        assertEquals("2", h.get(0).getUpdateTime());
        assertEquals("u2", h.get(1).getUuid());
        CouponHelper.clearCouponHistory(ctx);
        assertTrue(CouponHelper.getCouponHistoryData(ctx).isEmpty());
    }
}
