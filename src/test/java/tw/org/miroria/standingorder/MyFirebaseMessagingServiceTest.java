/*
 * Checks that a push message handed to MyFirebaseMessagingService posts a notification carrying
 * the message's title and body, and that tapping it opens BookShelfActivity; deliver runs the
 * service once and collects what the shadow NotificationManager recorded.
 */
package tw.org.miroria.standingorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private List<Notification> deliver(Intent message) {
        // startCommand runs onStartCommand, which in the messaging stub wraps the Intent's extras
        // in the RemoteMessage given to onMessageReceived.
        MyFirebaseMessagingService s = Robolectric.buildService(MyFirebaseMessagingService.class, message)
                .create().startCommand(0, 1).get();
        return shadowOf(s.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushMessageNotifiesAndOpensTheShelf() {
        // gcm.n.title and gcm.n.body are the keys the RemoteMessage stub reads as the
        // notification's title and body; get(0) throws if nothing was posted.
        Notification n = deliver(new Intent().putExtra("gcm.n.title", "新書").putExtra("gcm.n.body", "本梯次已上架")).get(0);
        assertEquals("新書", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("本梯次已上架", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BookShelfActivity.class.getName(), open.getComponent().getClassName());
    }
}
