package com.evlavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evlavio.AppTest;
import com.evlavio.R;
import com.evlavio.ui.activities.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

    private ActivityController<MainActivity> controller;

    private MainActivity start(boolean agency) throws Exception {
        if (agency) {
            backend.createAgency("Sol Homes");
            prefs().edit().putString("agency_id", "1").commit();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.rv_promotions);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startWithoutAgencyShowsSignUpForm() throws Exception {
        MainActivity activity = start(false);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.la_search).getVisibility());
        assertFalse(activity.findViewById(R.id.bt_filter).isEnabled());
    }

    @Test
    public void startWithAgencyRequestsBadgeTokenAndFirstPage() throws Exception {
        MainActivity activity = start(true);

        await(() -> list(activity).getAdapter().getItemCount() == 10);
        await(() -> prefs().contains("push_token"));
        assertTrue(backend.requests.contains("GET /api/v1/agency/agency/1/unread-notifications"));
        assertTrue(backend.requests.contains("GET /api/v1/promotion/promotion/?limit=10&offset=0"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.devices.get("1"));
        assertEquals(View.GONE, activity.findViewById(R.id.la_search).getVisibility());
    }

    @Test
    public void signUpSavesAgencyThenLoadsTokenBadgeAndPromotions() throws Exception {
        MainActivity activity = start(false);
        EditText name = activity.findViewById(R.id.et_filter);
        View button = activity.findViewById(R.id.bt_filter);

        name.setText("Sol Homes");
        assertTrue(button.isEnabled());
        name.setText("");
        assertFalse(button.isEnabled());
        name.setText("Sol Homes");
        button.performClick();

        await(() -> list(activity).getAdapter().getItemCount() == 10);
        await(() -> "9+".equals(((TextView) activity.findViewById(R.id.tv_badge)).getText().toString()));
        assertEquals("1", prefs().getString("agency_id", null));
        assertEquals("SOL HOMES", backend.agencies.get("1").getString("name").toUpperCase());
        assertEquals("Sol Homes", prefs().getString("agency_name", null));
        await(() -> backend.devices.containsKey("1"));
    }

    @Test
    public void signUpFailuresShowToasts() throws Exception {
        MainActivity activity = start(false);
        EditText name = activity.findViewById(R.id.et_filter);

        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.operation_error), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.agencies.isEmpty());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        name.setText("Sol Homes");
        activity.findViewById(R.id.bt_filter).performClick();
        assertEquals(activity.getString(R.string.internet_connection_required), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("agency_id"));
    }

    @Test
    public void promotionsPageOnLastRowAndReloadOnSwipe() throws Exception {
        MainActivity activity = start(true);
        RecyclerView list = list(activity);
        await(() -> list.getAdapter().getItemCount() == 10);

        list.scrollToPosition(9);
        await(() -> list.getAdapter().getItemCount() == 12);
        assertTrue(backend.requests.contains("GET /api/v1/promotion/promotion/?limit=10&offset=10"));

        backend.requests.clear();
        SwipeRefreshLayout srl = activity.findViewById(R.id.srl);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        await(() -> backend.requests.contains("GET /api/v1/promotion/promotion/?limit=10&offset=0"));
        await(() -> list.getAdapter().getItemCount() == 10);
    }

    @Test
    public void promotionRowShowsNameTownPriceAndAvailables() throws Exception {
        MainActivity activity = start(true);
        RecyclerView list = list(activity);
        await(() -> list.findViewHolderForAdapterPosition(1) != null);

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Residencial Los Olivos", text(row, R.id.tv_promotion_item_name));
        assertEquals("Madrid", text(row, R.id.tv_promotion_item_town));
        assertEquals("3 units available", text(row, R.id.tv_promotion_item_available));

        row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, row.findViewById(R.id.tv_promotion_item_available).getVisibility());
        Spanned price = (Spanned) ((TextView) row.findViewById(R.id.tv_promotion_item_price_from)).getText();
        assertEquals("From 189,500.5 €", price.toString());
        StyleSpan bold = price.getSpans(0, price.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(4, price.getSpanStart(bold));
    }

    @Test
    public void badgeShowsUnreadCountAndIsAskedAgainOnResume() throws Exception {
        MainActivity activity = start(true);
        TextView badge = activity.findViewById(R.id.tv_badge);
        await(() -> "9+".equals(badge.getText().toString()));
        assertTrue(activity.findViewById(R.id.bt_tb_notifications).isSelected());

        for (int i = 1; i <= 10; i++) {
            backend.records.get(String.valueOf(i)).put("viewed", true);
        }
        controller.pause().resume();
        await(() -> "2".equals(badge.getText().toString()));

        backend.records.get("11").put("deleted", true);
        backend.records.get("12").put("viewed", true);
        controller.pause().resume();
        await(() -> badge.getVisibility() == View.GONE);
        assertFalse(activity.findViewById(R.id.bt_tb_notifications).isSelected());
    }

    @Test
    public void savedPushTokenIsPatched() throws Exception {
        prefs().edit().putString("push_token", "old").commit();
        start(true);

        await(() -> backend.devices.containsKey("1"));
        assertTrue(backend.requests.contains("PATCH /api/v1/agency/agency/1/device/"));
        assertFalse(backend.requests.contains("POST /api/v1/agency/agency/1/device/"));
    }
}
