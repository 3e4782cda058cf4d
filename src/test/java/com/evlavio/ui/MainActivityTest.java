/*
 * Drives MainActivity through Robolectric against BackendStub. Tests start with or without a saved
 * agency, then check the sign-up form, the paged promotion list with swipe reload, the unread
 * badge refreshed on resume, push token registration, row overlays and the row actions that dial,
 * locate, open files and show the gallery, the fallback when no viewer exists, and the info panel.
 * Helpers find rows by adapter position, click views inside them and wait for started activities.
 */
package com.evlavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

    /**
     * Kept so lifecycle steps such as pause and resume can be driven after start.
     */
    private ActivityController<MainActivity> controller;

    /**
     * With agency true the backend gets one agency and its id 1 is saved before the activity is
     * built, so creation already sees a registered agency.
     */
    private MainActivity start(boolean agency) throws Exception {
        if (agency) {
            backend.createAgency("Sol Homes");
            prefs().edit().putString("agency_id", "1").commit();
        }
        // setup runs create, start and resume, so requests made in those callbacks are already
        // under way when start returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.rv_promotions);
    }

    private static View row(RecyclerView list, int position) {
        // Returns the view of a laid-out row; callers first await that the holder exists, as rows
        // not yet laid out have none.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(RecyclerView list, int position, int id) {
        row(list, position).findViewById(id).performClick();
    }

    private static Intent started(MainActivity activity) throws Exception {
        // Activities may start only after an async answer, so this polls; getNextStartedActivity
        // then consumes the intent, so the next call sees the next one.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Records whether remote debugging of web contents was switched on */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Static because the shadowed method is static; it is set only when the activity calls
         * that method.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void startWithoutAgencyShowsSignUpForm() throws Exception {
        MainActivity activity = start(false);

        // Without an agency the sign-up form is visible, its button is disabled while the name is
        // empty, and web contents debugging stays off.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.la_search).getVisibility());
        assertFalse(activity.findViewById(R.id.bt_filter).isEnabled());
        assertFalse(DebuggingWebView.debugging);
    }

    @Test
    public void startWithAgencyRequestsBadgeTokenAndFirstPage() throws Exception {
        MainActivity activity = start(true);

        // The first page holds 10 rows, matching the limit=10&offset=0 request checked below.
        await(() -> list(activity).getAdapter().getItemCount() == 10);
        // A saved push_token marks the token step as done; the backend then holds that token as
        // agency 1's device.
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

        // The button follows the text: enabled when non-empty, disabled again once cleared.
        name.setText("Sol Homes");
        assertTrue(button.isEnabled());
        name.setText("");
        assertFalse(button.isEnabled());
        name.setText("Sol Homes");
        button.performClick();

        await(() -> list(activity).getAdapter().getItemCount() == 10);
        await(() -> "9+".equals(((TextView) activity.findViewById(R.id.tv_badge)).getText().toString()));
        // Sign-up stores both the new agency's id and the typed name in preferences.
        assertEquals("1", prefs().getString("agency_id", null));
        assertEquals("Sol Homes", backend.agencies.get("1").getString("name"));
        assertEquals("Sol Homes", prefs().getString("agency_name", null));
        await(() -> backend.devices.containsKey("1"));
    }

    @Test
    public void signUpFailuresShowToasts() throws Exception {
        MainActivity activity = start(false);
        EditText name = activity.findViewById(R.id.et_filter);

        // Done with an empty name ends in the operation_error toast once the async attempt
        // finishes, and no agency is created.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.operation_error), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.agencies.isEmpty());

        ShadowToast.reset();
        backend.requests.clear();
        // With no active network the click toasts at once, before any request is sent, and no
        // agency_id is saved.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        name.setText("Sol Homes");
        activity.findViewById(R.id.bt_filter).performClick();
        assertEquals(activity.getString(R.string.operation_error), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests.isEmpty());
        assertFalse(prefs().contains("agency_id"));
    }

    @Test
    public void promotionsPageOnLastRowAndReloadOnSwipe() throws Exception {
        MainActivity activity = start(true);
        RecyclerView list = list(activity);
        await(() -> list.getAdapter().getItemCount() == 10);

        // Showing row 9, the last of the first page, asks for offset=10, which adds two rows for
        // 12 in all.
        list.scrollToPosition(9);
        await(() -> list.getAdapter().getItemCount() == 12);
        assertTrue(backend.requests.contains("GET /api/v1/promotion/promotion/?limit=10&offset=10"));

        backend.requests.clear();
        // The refresh listener sits in the private mListener field and is called directly in place
        // of a swipe; the reload starts again at offset 0 and brings the list back to 10 rows.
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
        // The bold span starts at index 4, just after From and its space, so the bold begins at
        // the amount.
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
        // The notifications toolbar button is selected while there are unread notifications.
        assertTrue(activity.findViewById(R.id.bt_tb_notifications).isSelected());

        // The badge starts at 9+; with records 1 to 10 viewed it shows 2, from 11 and 12, and
        // after 11 is deleted and 12 viewed none are counted, so the badge hides and the button is
        // unselected.
        for (int i = 1; i <= 10; i++) {
            backend.records.get(String.valueOf(i)).put("viewed", true);
        }
        // Pausing and resuming asks for the unread count again, so backend changes show without
        // restarting the activity.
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
        // With a token already saved, start updates the device by PATCH and sends no POST.
        prefs().edit().putString("push_token", "old").commit();
        start(true);

        await(() -> backend.devices.containsKey("1"));
        assertTrue(backend.requests.contains("PATCH /api/v1/agency/agency/1/device/"));
        assertFalse(backend.requests.contains("POST /api/v1/agency/agency/1/device/"));
    }

    @Test
    public void rowOverlayOpensOnlyWhenNoneIsOpenAndBigButtonsForward() throws Exception {
        MainActivity activity = start(true);
        RecyclerView list = list(activity);
        await(() -> list.findViewHolderForAdapterPosition(1) != null);
        int overlay = R.id.vg_promotion_item_button_overlay;

        click(list, 0, R.id.vg_promition_item_info_layout);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(overlay).getVisibility());
        // While row 0's overlay is open, a tap on row 1's phone button starts nothing and only
        // closes that overlay.
        click(list, 1, R.id.ibt_promotion_item_phone);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        await(() -> row(list, 0).findViewById(overlay).getVisibility() == View.GONE);

        // Tapping row 1 while row 0's overlay is open closes row 0 and leaves row 1 closed.
        click(list, 0, R.id.vg_promition_item_info_layout);
        click(list, 1, R.id.vg_promition_item_info_layout);
        await(() -> row(list, 0).findViewById(overlay).getVisibility() == View.GONE);
        assertEquals(View.GONE, row(list, 1).findViewById(overlay).getVisibility());

        // With no overlay open, row 1 opens, and its big contact button dials row 1's own phone
        // and closes the overlay.
        click(list, 1, R.id.vg_promition_item_info_layout);
        click(list, 1, R.id.vg_promotion_item_contact_big);
        assertEquals("tel:+34 91 000 0002", shadowOf(activity).getNextStartedActivity().getDataString());
        await(() -> row(list, 1).findViewById(overlay).getVisibility() == View.GONE);
    }

    @Test
    public void rowActionsDialLocateOpenFilesAndShowGallery() throws Exception {
        MainActivity activity = start(true);
        RecyclerView list = list(activity);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);

        // Each action starts one intent: phone is ACTION_DIAL with tel:, location a geo query on
        // the coordinates with the name form-encoded and aimed at the maps package, blueprint the
        // PDF with application/pdf, taxes a text/plain file.
        click(list, 0, R.id.ibt_promotion_item_phone);
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:+34 91 000 0001", intent.getDataString());
        click(list, 0, R.id.ibt_promotion_item_location);
        intent = started(activity);
        assertEquals("geo:40.4168,-3.7038?q=40.4168,-3.7038(Residencial+Los+Olivos)", intent.getDataString());
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        click(list, 0, R.id.ibt_promotion_item_blueprint);
        intent = started(activity);
        assertEquals("http://backend.example:8000/files/blueprints.pdf", intent.getDataString());
        assertEquals("application/pdf", intent.getType());
        click(list, 0, R.id.ibt_promotion_item_taxes);
        assertEquals("text/plain", started(activity).getType());

        WebView webView = activity.findViewById(R.id.webview);
        // Gallery shows the WebView with the promotion's slider page; the close button and Back
        // both hide it, and Back also hides the close button.
        click(list, 0, R.id.ibt_promotion_item_gallery);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("http://api.example:8000/promotion/promotion/1/slider/", shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.ibt_close).performClick();
        assertEquals(View.GONE, webView.getVisibility());
        click(list, 0, R.id.ibt_promotion_item_gallery);
        activity.onBackPressed();
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ibt_close).getVisibility());
    }

    @Test
    public void filesWithoutViewerOpenStoreForPdfElseToast() throws Exception {
        MainActivity activity = start(true);
        RecyclerView list = list(activity);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        // checkActivities makes startActivity fail for intents no installed activity resolves, so
        // only the store intent registered below can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        Uri storePage = Uri.parse("market://details?id=com.google.android.apps.pdfviewer");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, storePage), store);

        // With no PDF viewer, blueprint opens the store page of a PDF viewer, while taxes has no
        // such fallback and shows the unsupported-file toast.
        click(list, 0, R.id.ibt_promotion_item_blueprint);
        assertEquals(storePage, started(activity).getData());
        click(list, 0, R.id.ibt_promotion_item_taxes);
        await(() -> activity.getString(R.string.unsuported_file).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void infoPanelDialsPhoneOpensAddressAndCloses() throws Exception {
        MainActivity activity = start(false);
        View info = activity.findViewById(R.id.vg_info);

        activity.findViewById(R.id.bt_tb_info).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        // The phone text and icon both dial, the address text and icon both open a geo search, and
        // the close button and Back both hide the panel; Back with the panel open must not finish
        // the activity.
        for (int id : new int[]{R.id.tv_phone, R.id.ibt_phone}) {
            activity.findViewById(id).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, intent.getAction());
            assertEquals("tel:+34 910 000 000", intent.getDataString());
        }
        for (int id : new int[]{R.id.tv_address, R.id.ibt_address}) {
            activity.findViewById(id).performClick();
            assertEquals("geo:0,0?q=Calle Mayor 1, Madrid", shadowOf(activity).getNextStartedActivity().getDataString());
        }
        activity.findViewById(R.id.ibt_info_close).performClick();
        assertEquals(View.GONE, info.getVisibility());
        activity.findViewById(R.id.bt_tb_info).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, info.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
