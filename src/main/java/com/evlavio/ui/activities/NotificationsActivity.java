/*
 * Shows the stored agency's notifications in a paged list, fetching pages of mLimit rows from the
 * server and appending them as the user scrolls. requestNotifications asks for a page at mOffset;
 * on success it either replaces the adapter's list (offset zero) or appends to it, then moves
 * mOffset to the adapter's item count. The adapter reports row events through
 * OnNotificationAction. Binding the last row asks for the next page, and expanding an unviewed row
 * marks it viewed on the server. A confirmed delete removes the row on the server and then from
 * the list, and a thumbnail tap opens the attachment in another app. mPageLoading and the progress
 * bar's visibility together decide whether another page may be requested.
 */
package com.evlavio.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavio.PreferenceKeys;
import com.evlavio.R;
import com.evlavio.io.HttpClient;
import com.evlavio.io.JSONParser;
import com.evlavio.model.Notification;
import com.evlavio.model.NotificationResult;
import com.evlavio.ui.adapter.NotificationAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {

    /**
     * Filled in onCreate; hidden whenever a parsed page reports a server total of zero.
     */
    RecyclerView mRecyclerView;

    /**
     * Start position of the next page request; set from the adapter's item count after each parsed
     * page and each delete, so it counts rows actually held rather than rows asked for.
     */
    int mOffset = 0;
    /**
     * Page size sent with every request; with 10, the first request asks from offset 0, and once
     * ten rows are held the next asks from offset 10.
     */
    int mLimit = 10;

    /**
     * Last parsed page; its count is the server total that onLastItemReached compares mOffset
     * against, and it is only assigned when a page response parses.
     */
    private NotificationResult mResult;
    /**
     * True from the start of a page request until its success or failure callback; the tick and
     * delete requests never touch it.
     */
    private boolean mPageLoading;
    private Toolbar mToolbar;
    private View mProgressBar;
    private NotificationAdapter mNotificationAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Default preferences, read on every page request for the agency id.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        mProgressBar = findViewById(R.id.vg_progress_layout);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.icon_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow runs the normal back handling, closing this screen like the
                // system back key.
                onBackPressed();
            }
        });
        mRecyclerView = findViewById(R.id.rv_notifications);
        // Starts empty; the first page fills it through setList, and the callbacks below turn row
        // actions into server calls.
        mNotificationAdapter = new NotificationAdapter(new ArrayList<Notification>(), new NotificationAdapter.OnNotificationAction() {
            @Override
            public void onTickClick(final Notification n) {
                // Tells the server this notification was viewed; only on success is the local flag
                // set and the row rebound, which makes its tick visible.
                new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {

                    }

                    @Override
                    public void requestDidFinishOK(String response) {
                        mProgressBar.setVisibility(View.GONE);
                        n.viewed = true;
                        mNotificationAdapter.refreshItem(n);
                    }

                    @Override
                    public void requestDidFailed(String errorMessage) {
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                }).notificationsSentViewed(n.id);
            }

            @Override
            public void onDeleteClick(final Notification n) {
                // Deletes on the server first; the row leaves the list only after the server
                // confirms, so a failed request keeps it shown.
                new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void requestDidFinishOK(String response) {
                        mProgressBar.setVisibility(View.GONE);
                        // With deleted set, refreshItem removes the row instead of rebinding it.
                        n.deleted = true;
                        mNotificationAdapter.refreshItem(n);
                        // The server leaves the deleted record out, so the next page starts one earlier
                        mOffset = mNotificationAdapter.getItemCount();
                        // Once the last row is removed the empty message is shown; the list view
                        // itself is left visible.
                        if (mNotificationAdapter.getItemCount() == 0) {
                            NotificationsActivity.this.findViewById(R.id.tv_no_notifications).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void requestDidFailed(String errorMessage) {
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                }).notificationsSentDelete(n.id);
            }

            @Override
            public void onLastItemReached() {
                // Fetches another page only while fewer items are held than the server total and
                // isLoading is false. With count 25, an offset of 20 fetches
                // more; an offset of 30 does not.
                if (mOffset < mResult.count && !isLoading()) {
                    requestNotifications();
                }
            }

            @Override
            public void onThumbnailClick(final Notification notification) {
                // Resolve the attachment's content type first, then open it with a viewer
                try {
                    // The content-type lookup runs in doInBackground off the main thread; the
                    // progress bar is shown before it and the viewer started after it.
                    new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            mProgressBar.setVisibility(View.VISIBLE);

                        }

                        @Override
                        protected void onPostExecute(Object contentType) {
                            super.onPostExecute(contentType);
                            mProgressBar.setVisibility(View.GONE);
                            // If starting the typed intent throws, the fallback retries with the
                            // URI alone; only if that also throws is the unsupported-file message
                            // shown. A null type from a failed lookup takes the same path.
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(notification.attached), (String) contentType);
                                NotificationsActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(notification.attached));
                                    NotificationsActivity.this.startActivity(intent);
                                } catch (Exception e2) {
                                    Toast.makeText(NotificationsActivity.this, getString(R.string.unsuported_file), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            try {
                                // Any exception, including a malformed attached URL, yields null.
                                return HttpClient.contentType(notification.attached);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }.execute();
                } catch (Exception ignored) {

                }
            }
        });
        mRecyclerView.setAdapter(mNotificationAdapter);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Preferences must be ready before the first requestNotifications, which reads the agency
        // id from them.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // First page at offset 0, so its response replaces the adapter's empty list.
        requestNotifications();
    }

    /**
     * Requests one page for the stored agency id at the current mOffset with mLimit rows and
     * applies the result to the adapter; the offset is read when the call is made, so it must
     * already point past the rows held.
     */
    private void requestNotifications() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                // Set in the start callback rather than before the call; isLoading also checks the
                // progress bar.
                mPageLoading = true;
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void requestDidFinishOK(String response) {
                mPageLoading = false;
                mProgressBar.setVisibility(View.GONE);
                try {
                    // Any parse or adapter error lands in the catch below and only shows a toast;
                    // if parsing fails, mResult and mOffset keep their earlier values.
                    JSONObject result = new JSONObject(response);
                    mResult = JSONParser.parseNotificationResult(result);
                    // Offset zero means a first page, so the list is replaced; otherwise rows are
                    // appended, e.g. with 10 held the next page's rows become positions 10 onward.
                    if (mOffset == 0) {
                        mNotificationAdapter.setList(mResult.results);
                    } else {
                        mNotificationAdapter.addList(mResult.results);
                    }
                    // The offset follows what the adapter now holds: 10 rows plus a page of 7
                    // gives 17.
                    mOffset = mNotificationAdapter.getItemCount();

                    // Visibility follows the server total, not the size of this page.
                    if (mResult.count > 0) {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_no_notifications).setVisibility(View.GONE);
                    } else {
                        mRecyclerView.setVisibility(View.GONE);
                        findViewById(R.id.tv_no_notifications).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Toast.makeText(NotificationsActivity.this, getString(R.string.operation_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                // mOffset is unchanged here, so the next time the last row is bound the same page
                // is requested again.
                mPageLoading = false;
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(NotificationsActivity.this, getString(R.string.operation_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).agencyNotifications(mSharedPreferences.getString(PreferenceKeys.AGENCY_ID, ""), mOffset, mLimit);
    }

    /**
     * A page request in flight blocks paging, even after another request has hidden the progress
     * bar. Any request that shows the bar blocks it too, including delete and the attachment lookup.
     */
    private boolean isLoading() {
        return mPageLoading || mProgressBar.getVisibility() == View.VISIBLE;
    }

}
