/*
 * Checks the two push services. A message with a promotion id in its data posts one notification
 * on my_channel_01 whose tap opens MainActivity with that id, and a message without data posts
 * nothing. A token refresh sends one PATCH for the saved agency, and nothing before an agency id
 * is saved.
 */
package com.evlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evlavio.ui.activities.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FirebaseServicesTest extends AppTest {

    @Test
    public void pushWithNotificationAndDataPostsNotificationThatOpensMain() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("promotion", "3"), new RemoteMessage.Notification("New units", "Torre Mirador has new units")));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("my_channel_01", notification.getChannelId());
        assertEquals("New units", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Torre Mirador has new units", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("promotion"));

        // After a second message, the notification at index 0 carries promotion 5, so the extra
        // comes from the new message's data.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("promotion", "5"), new RemoteMessage.Notification("New units", "Casa Azul has new units")));
        assertEquals("5", shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent().getStringExtra("promotion"));

        // Cancelling first means the empty check below sees only what the data-less message posts.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap(), new RemoteMessage.Notification("Title", "Body")));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void tokenRefreshPatchesTheSavedAgencysDevice() throws Exception {
        MyFirebaseInstanceIDService service = Robolectric.setupService(MyFirebaseInstanceIDService.class);
        // With no agency_id saved yet this refresh must send nothing; the request list at the end
        // holds exactly one PATCH.
        service.onTokenRefresh();

        backend.createAgency("Sol Homes");
        // commit writes synchronously, unlike apply, so the next refresh already reads the id.
        prefs().edit().putString("agency_id", "1").commit();
        service.onTokenRefresh();

        // The PATCH completes asynchronously, so the test polls until the backend records agency
        // 1's device.
        await(() -> backend.devices.containsKey("1"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.devices.get("1"));
        assertEquals(Arrays.asList("PATCH /api/v1/agency/agency/1/device/"), backend.requests);
    }
}
