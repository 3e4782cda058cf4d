/*
 * Drives NotificationsActivity under Robolectric against the local HTTP backend and checks what
 * the list shows and which requests the app sends. Each test first creates an agency and stores
 * its id in preferences, then opens the activity. It then waits with await until the adapter or
 * its view holders reach the expected state, because rows appear only after the backend answers.
 * Paging is checked by scrolling to the last loaded row and looking for the next limit/offset
 * request in backend.requests. Views and deletions are checked in backend.records, the server's
 * own per-agency notification records.
 */
package com.evlavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavio.AppTest;
import com.evlavio.R;
import com.evlavio.ui.activities.MainActivity;
import com.evlavio.ui.activities.NotificationsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class NotificationsActivityTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views exist and it can begin loading.
     */
    private NotificationsActivity open() {
        return Robolectric.buildActivity(NotificationsActivity.class).setup().get();
    }

    /**
     * createAgency numbers agencies from one, so on a backend with no agencies yet the id "1"
     * written here belongs to the agency just made. The request paths checked below contain that
     * id.
     */
    private void agency() throws Exception {
        backend.createAgency("Sol Homes");
        prefs().edit().putString("agency_id", "1").commit();
    }

    private static RecyclerView list(NotificationsActivity activity) {
        return activity.findViewById(R.id.rv_notifications);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers await
     * a holder before using it.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void bellOpensNotificationsAndBackArrowReturns() throws Exception {
        agency();
        // Robolectric records started intents instead of launching them, so the test builds
        // NotificationsActivity itself from the intent the bell click produced.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.bt_tb_notifications).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), intent.getComponent().getClassName());

        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        // Ten rows is one page: the backend's page() uses a limit of 10 when the query names none.
        await(() -> list(activity).getAdapter().getItemCount() == 10);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((View) ReflectionHelpers.getField(toolbar, "mNavButtonView")).performClick();
        assertTrue(activity.isFinishing());

        // Clearing the log, then pausing and resuming MainActivity, shows that the unread count is
        // fetched again on resume and not only on create.
        backend.requests.clear();
        main.pause().resume();
        await(() -> backend.requests.contains("GET /api/v1/agency/agency/1/unread-notifications"));
    }

    @Test
    public void notificationsArePagedWithTheirAge() throws Exception {
        agency();
        RecyclerView list = list(open());
        await(() -> list.findViewHolderForAdapterPosition(2) != null);

        assertEquals("New promotion 1", text(row(list, 0), R.id.tv_item_notification_title));
        assertEquals("Units are now available in promotion 1.", text(row(list, 0), R.id.tv_item_notification_text));
        // Rows 0 to 2 are shown as relative ages of growing units, while row 3, an older one, is
        // shown as a calendar date.
        assertTrue(text(row(list, 0), R.id.tv_item_notification_time).matches("\\d+ seconds ago"));
        assertEquals("4 minutes ago", text(row(list, 1), R.id.tv_item_notification_time));
        assertEquals("2 hours ago", text(row(list, 2), R.id.tv_item_notification_time));
        list.scrollToPosition(3);
        await(() -> list.findViewHolderForAdapterPosition(3) != null);
        assertTrue(text(row(list, 3), R.id.tv_item_notification_time).matches("\\d\\d/\\d\\d/\\d{4}"));

        // Scrolling to row 9, the last one loaded, requests offset 10. The backend then returns
        // records 10 and 11 of the twelve, giving 12 rows and no further next link, since 10 + 10
        // is not below 12.
        list.scrollToPosition(9);
        await(() -> list.getAdapter().getItemCount() == 12);
        assertTrue(backend.requests.contains("GET /api/v1/agency/agency/1/notifications/?limit=10&offset=10"));
    }

    @Test
    public void deletingARowLetsTheNextPageStartAfterTheRowsLeft() throws Exception {
        agency();
        RecyclerView list = list(open());
        await(() -> list.getAdapter().getItemCount() == 10);

        // After one deletion the backend holds 11 undeleted records and the list shows 9 rows. The
        // next page must start at offset 9, which returns items 9 and 10 for 11 rows. Offset 10
        // would skip the record that moved into position 9.
        row(list, 0).findViewById(R.id.ibt_item_notification_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == 9);
        list.scrollToPosition(8);
        await(() -> list.getAdapter().getItemCount() == 11);
        assertTrue(backend.requests.contains("GET /api/v1/agency/agency/1/notifications/?limit=10&offset=9"));
    }

    @Test
    public void expandingUnviewedRowMarksItViewedAndThumbnailOpensAttachment() throws Exception {
        agency();
        NotificationsActivity activity = open();
        RecyclerView list = list(activity);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ibt_item_notification_tick).getVisibility());

        // Row 0 is record "1": createAgency gives record ids in the order of the notifications,
        // and the list keeps that order.
        row(list, 0).findViewById(R.id.ibt_item_notification_collapse).performClick();
        await(() -> row(list, 0).findViewById(R.id.ibt_item_notification_tick).getVisibility() == View.VISIBLE);
        assertTrue(backend.records.get("1").getBoolean("viewed"));

        View preview = row(list, 0).findViewById(R.id.iv_item_notification_attached_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The attachment opens through a started intent that carries the file's URL on the backend
        // host and its MIME type.
        assertEquals("http://backend.example:8000/files/brochure.pdf", intent.getDataString());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void deleteAsksThenRemovesRowAndShowsEmptyLabel() throws Exception {
        agency();
        // With records 2 to 12 marked deleted, record 1 is the only row, because the backend
        // leaves deleted records out of its notifications answer.
        for (int i = 2; i <= 12; i++) {
            backend.records.get(String.valueOf(i)).put("deleted", true);
        }
        NotificationsActivity activity = open();
        RecyclerView list = list(activity);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);

        row(list, 0).findViewById(R.id.ibt_item_notification_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work that the cancel click queued, so a wrongly removed
        // row would show before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());

        row(list, 0).findViewById(R.id.ibt_item_notification_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_notifications).getVisibility());
        assertTrue(backend.records.get("1").getBoolean("deleted"));

        // A fresh activity whose agency has no undeleted records shows the empty label and hides
        // the list.
        NotificationsActivity empty = open();
        await(() -> empty.findViewById(R.id.tv_no_notifications).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(empty).getVisibility());
    }
}
