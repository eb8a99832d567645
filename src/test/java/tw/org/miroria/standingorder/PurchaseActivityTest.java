/*
 * Checks that PurchaseActivity opened for product SO2024c, type 000, shows a disabled 登入 button,
 * lets a click on it start nothing and store no order, and finishes on cancel.
 */
package tw.org.miroria.standingorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import tw.melveren.yaimm.DBAdapter;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    @Test
    public void unpaidBillingLetsNoPurchaseThrough() {
        Intent i = new Intent().putExtra("productid", "SO2024c").putExtra("type", "000");
        PurchaseActivity a = Robolectric.buildActivity(PurchaseActivity.class, i).setup().get();
        // Runs a second of queued main-looper work so anything the activity posts at startup has
        // settled before the button is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Button buy = a.findViewById(R.id.purchaseButton);
        assertEquals("登入", buy.getText().toString());
        assertFalse(buy.isEnabled());
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getNextStartedActivity gives null when no activity was started.
        assertNull(shadowOf(a).getNextStartedActivity());
        DBAdapter db = new DBAdapter(a).open();
        assertFalse(db.IsOrderProductExist("2024c", "000"));
        db.close();
        a.findViewById(R.id.cancelButton).performClick();
        assertTrue(a.isFinishing());
    }
}
