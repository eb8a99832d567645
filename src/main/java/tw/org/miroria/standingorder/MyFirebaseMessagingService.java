/*
 * Turns incoming Firebase messages that carry a notification payload into a system notification
 * that opens BookShelfActivity when tapped. Data-only messages are ignored. On Android O and later
 * the "push" channel is created before each post. Every notification uses id 0, so a new one
 * replaces the one still showing.
 */
package tw.org.miroria.standingorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "push";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getNotification is null for data-only messages, so those produce nothing on screen.
        if (remoteMessage.getNotification() != null) sendNotification(remoteMessage);
    }

    private void sendNotification(RemoteMessage message) {
        Intent intent = new Intent(this, BookShelfActivity.class);
        // With CLEAR_TOP, an existing BookShelfActivity in the task is brought forward and the
        // activities above it are closed, rather than a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and ONE_SHOT mean the intent can fire once. FLAG_IMMUTABLE is required by
        // Android 12 and later for pending intents.
        PendingIntent pendingIntent =  PendingIntent.getActivity(this,0, intent, PendingIntent.FLAG_ONE_SHOT| PendingIntent.FLAG_IMMUTABLE);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(message.getNotification().getTitle())
                .setContentText(message.getNotification().getBody())
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications posted on O or later without a channel are not shown. Creating a
            // channel whose id already exists does not add a duplicate.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(0, builder.build());
    }
}
