/*
 * Turns incoming Firebase messages into system notifications that open MainActivity with the
 * message's data payload as intent extras. onMessageReceived copies the data map into a Bundle and
 * passes it, with the notification part, to showNotification. showNotification creates the channel
 * on Android O and later, builds the tap intent and posts the notification. A message is shown
 * only when it has both a notification part and at least one data entry.
 */
package com.evlavio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evlavio.ui.activities.MainActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOGTAG = "android-fcm";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Data-only messages with no notification part are dropped, and so are notification
        // messages whose data map is empty.
        if (remoteMessage.getNotification() != null) {

            Map<String, String> data = remoteMessage.getData();

            if (data.size() > 0) {
                Log.d(LOGTAG, "Message data payload: " + data);

                Bundle bundle = new Bundle();

                // Every data value is a String, so putString keeps all keys, and the Bundle later
                // becomes MainActivity's extras.
                for(String key: data.keySet())
                bundle.putString(key,data.get(key));


                showNotification(remoteMessage.getNotification(), bundle);
            }
        }
    }

    private void showNotification(RemoteMessage.Notification notification, Bundle msgbundle) {

        Log.d("PUSHDATA", msgbundle.toString());

        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are finished, so a tap
        // returns to that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtras(msgbundle);
        // Request code 0 is shared by every message, so FLAG_UPDATE_CURRENT reuses a pending
        // intent that is still waiting and replaces its extras with the newest ones; FLAG_ONE_SHOT
        // lets it fire only once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


        Uri notifUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String notificationTitle = notification.getTitle();
        String notificationBody = notification.getBody();
        String channelName = getString(R.string.app_name);
        String channelDescription = getString(R.string.app_name);

        // Channels exist only from API 26. Creating a channel with an existing ID only updates its
        // name and description, so repeating this on every message does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            channel.setShowBadge(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // This channel ID must match the one created above, or on API 26 and later the
        // notification is not shown; older versions ignore it.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "my_channel_01")
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationBody)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notificationBody))
                        .setAutoCancel(true)
                        .setSound(notifUri)
                        .setNumber(1)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // ID 0 is fixed, so each new message replaces the notification already shown instead of
        // adding another one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Renders a drawable into a new ARGB_8888 bitmap at its intrinsic size; a drawable with no
     * intrinsic size reports -1, and createBitmap then throws.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable)
    {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        drawable.draw(canvas);

        return bitmap;
    }
}
