/*
 * Shows an agency's promotion list, and first registers the agency from an onboarding form when no
 * agency id is stored. After a two-second fade-in of the city image, startup either sends three
 * requests (unread notifications, the push token sync and the first page of promotions) or reveals
 * the search form. A successful registerAgency stores the agency id and name in the default shared
 * preferences and then sends the same three requests. Promotions are paged with mOffset and
 * mLimit, and each HttpClient callback toggles the progress views, the toolbar and the adapter. A
 * full-screen WebView with a close button covers the list for galleries, and the back key
 * dismisses it or the info panel before leaving the screen.
 */
package com.evlavio.ui.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evlavio.PreferenceKeys;
import com.evlavio.R;
import com.evlavio.io.HttpClient;
import com.evlavio.io.JSONParser;
import com.evlavio.model.Agency;
import com.evlavio.model.Promotion;
import com.evlavio.model.PromotionSearchResult;
import com.evlavio.ui.adapter.PromotionAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    /**
     * Pull-to-refresh container around the list; requestPromotions makes it visible and hides the
     * search form.
     */
    private SwipeRefreshLayout mSrl = null;
    private EditText mEtFilter;
    private RecyclerView mRecyclerView;
    /**
     * Last parsed page of promotions. Its count is the server total that onLastItemReached
     * compares with the adapter size to decide whether another page exists; it stays null until
     * the first page is parsed.
     */
    private PromotionSearchResult mResult;
    private PromotionAdapter mPromotionAdapter;
    /**
     * Full-screen progress overlay shown during agency registration, the first promotions request
     * and WebView page loads.
     */
    private ViewGroup mRegisterAgencyProgressBar;
    private ImageButton mIbtNotification;
    /**
     * Smaller progress indicator for later pages and content-type lookups; isLoading reads its
     * visibility as the in-flight flag for paging.
     */
    private View mSearchProgress;
    private SharedPreferences mSharedPreferences;
    private WebView mWebView;
    private ImageButton mIbtClose;
    private Toolbar mToolbar = null;
    private TextView mTvBadge = null;

    /**
     * Index of the next promotion to request. It is reset to 0 on refresh so that the response
     * replaces the list, and after each page it is set to the adapter's item count, so after two
     * pages of 10 it is 20.
     */
    private int mOffset = 0;
    private int mLimit = 10;
    /**
     * True until the first promotions response succeeds; it decides which progress view
     * requestDidStart shows.
     */
    private boolean mFirstSearch = true;

    /**
     * Skips the notification refresh on the resume that follows onCreate, because the end of the
     * startup animation already requests it.
     */
    private boolean mFirstResume = true;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked here; only the gallery WebView releases the lock, and closeWebView
        // restores it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        mSrl = findViewById(R.id.srl);
        mRegisterAgencyProgressBar = findViewById(R.id.vg_progress);
        mSearchProgress = findViewById(R.id.vg_search_progress_layout);
        mWebView = findViewById(R.id.webview);
        // The WebView client toggles mRegisterAgencyProgressBar, which is assigned just above.
        configureWebView();

        mSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once, and the request's own progress views show the
                // reload instead. Clearing the adapter and zeroing mOffset makes the next response
                // replace the list from the first page.
                mSrl.setRefreshing(false);
                mPromotionAdapter.setList(new ArrayList<Promotion>());
                mOffset = 0;
                requestPromotions();
            }
        });


        mIbtClose = findViewById(R.id.ibt_close);

        mIbtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWebView();
            }
        });

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The toolbar stays hidden until a promotions response succeeds.
        mToolbar.setVisibility(View.GONE);


        mToolbar.findViewById(R.id.bt_tb_info).setOnClickListener(v-> findViewById(R.id.vg_info).setVisibility(View.VISIBLE));

        mIbtNotification = mToolbar.findViewById(R.id.bt_tb_notifications);
        mIbtNotification.setSelected(false);
        mIbtNotification.setOnClickListener((v) -> {
            Intent intent = new Intent(MainActivity.this, NotificationsActivity.class);
            // When the user returns from the notifications screen, onResume refreshes the unread
            // badge, because mFirstResume is false by then.
            startActivityForResult(intent, 1000);
        });

        mTvBadge = findViewById(R.id.tv_badge);

        findViewById(R.id.la_search).setVisibility(View.GONE);
        View vCity = findViewById(R.id.iv_city);

        // Fades the city image in over 2000 ms with a decelerating curve; startup only continues
        // in onAnimationEnd, so no request goes out before the fade finishes.
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // mSharedPreferences is assigned further down in onCreate; it is ready here
                // because this callback runs after onCreate has returned.
                if (mSharedPreferences.contains(PreferenceKeys.AGENCY_ID)) {
                    requestUnreadNotifications();
                    sendToken();
                    requestPromotions();
                } else {
                    findViewById(R.id.la_search).setVisibility(View.VISIBLE);
                }
                // Leaves the image dimmed to 45% opacity as a backdrop for whichever view was just
                // shown.
                vCity.setAlpha(0.45f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(2000);
        vCity.setAnimation(animation);


        mEtFilter = findViewById(R.id.et_filter);
        // The keyboard's Done action submits the same way as the Continue button; other actions
        // return false so that default handling runs.
        mEtFilter.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                closeKeyboard();
                registerAgency();
                handled = true;
            }
            return handled;
        });

        Button btContinue = findViewById(R.id.bt_filter);
        btContinue.setOnClickListener((v) -> {
            closeKeyboard();
            registerAgency();
        });

        // Capitalises every character as the agency code is typed.
        mEtFilter.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        mEtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Continue stays enabled only while the field holds at least one character.
                btContinue.setEnabled(s.length() > 0);
            }
        });


        mRecyclerView = findViewById(R.id.rv_promotions);
        mPromotionAdapter = new PromotionAdapter(new ArrayList<>(), new PromotionAdapter.OnPromotionAction() {
            @Override
            public void onCallClick(Promotion promotion) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + promotion.phone));
                startActivity(intent);
            }

            @Override
            public void onLocationClick(Promotion promotion) {
                // When no maps URL is given but coordinates are, a geo URI is built and cached on
                // the promotion. For latitude 40.4, longitude -3.7 and name "Casa Sol" it becomes
                // geo:40.4,-3.7?q=40.4,-3.7(Casa+Sol). The name is URL-encoded so spaces and
                // brackets cannot break the query.
                if (promotion.urlMaps == null && promotion.latitude != null && promotion.longitude != null) {
                    promotion.urlMaps = String.format(Locale.ENGLISH, "geo:%s,%s?q=%s,%s(%s)", promotion.latitude, promotion.longitude, promotion.latitude, promotion.longitude, URLEncoder.encode(promotion.name));
                }

                if (promotion.urlMaps != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(promotion.urlMaps));
                    // Limits the intent to one maps package, so no app chooser is shown.
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                }
            }

            @Override
            public void onBluePrintClick(Promotion promotion) {
                if (promotion.blueprintsUrl != null) {
                    showURLContent(promotion.blueprintsUrl);
                }
            }

            @Override
            public void onGalleryClick(Promotion promotion) {
                // The gallery lifts the portrait lock while the WebView covers the list; the page
                // URL is built from a fixed base and the promotion id.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                String url = String.format("%s/promotion/promotion/%s/slider/", "http://api.example:8000", promotion.id);
                mWebView.setVisibility(View.VISIBLE);
                mIbtClose.setVisibility(View.VISIBLE);
                mWebView.loadUrl(url);
            }

            @Override
            public void onTaxesClick(Promotion promotion) {
                if (promotion.taxesUrl != null) {
                    showURLContent(promotion.taxesUrl);
                }
            }

            @Override
            public void onLastItemReached() {
                // Another page is requested only while the list holds fewer items than the server
                // total and the smaller progress indicator is hidden.
                if (mPromotionAdapter.getItemCount() < mResult.count && !isLoading()) {
                    requestPromotions();
                }
            }
        });
        mRecyclerView.setAdapter(mPromotionAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Must be assigned before any listener or the animation end reads preferences.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        TextView tvPhone = findViewById(R.id.tv_phone);
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Dials whatever text the phone view shows; the phone image button below does the
                // same.
                intent.setData(Uri.parse("tel:" + tvPhone.getText()));
                startActivity(intent);
            }
        });

        findViewById(R.id.ibt_info_close).setOnClickListener(v -> findViewById(R.id.vg_info).setVisibility(View.GONE));
        findViewById(R.id.ibt_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + tvPhone.getText()));
                startActivity(intent);
            }
        });

        TextView tvAddress = findViewById(R.id.tv_address);
        tvAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A geo:0,0 URI with a q parameter asks the map app to search for the address text
                // rather than open fixed coordinates.
                intent.setData(Uri.parse("geo:0,0?q=" + tvAddress.getText()));
                startActivity(intent);
            }
        });
        findViewById(R.id.ibt_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("geo:0,0?q=" + tvAddress.getText()));
                startActivity(intent);
            }
        });

    }

    /**
     * Hides the soft keyboard through the window token of the focused view. The fallback View is
     * never attached to a window, so its token is null.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Registers or updates the token depending on whether a push token was stored before. Both
     * paths store the new token on success, so every later call takes the update path.
     */
    private void sendToken() {
        if (mSharedPreferences.getString(PreferenceKeys.PUSH_TOKEN, null) == null) {
            registerToken();
        } else {
            refreshToken();
        }
    }

    private void registerToken() {
        // getToken returns null while Firebase has not yet generated a token. Then nothing is sent
        // and the preference stays unset, so a later start tries registration again.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        String agencyId = mSharedPreferences.getString(PreferenceKeys.AGENCY_ID, null);

        if (agencyId != null && refreshedToken != null) {
            try {
                new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {

                    }

                    @Override
                    public void requestDidFinishOK(String response) {
                        Log.d("MainActivity", "Token registrado");
                        // commit writes the preference synchronously before returning.
                        mSharedPreferences.edit().putString(PreferenceKeys.PUSH_TOKEN, refreshedToken).commit();
                    }

                    @Override
                    public void requestDidFailed(String response) {
                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                }).registerToken(agencyId, refreshedToken);
            } catch (Exception e) {
                // Failures while creating or sending the request are only printed, and no retry is
                // scheduled.
                e.printStackTrace();
            }
        }

    }


    /**
     * Same flow as registerToken but calls updateToken. It runs on every start that has an agency
     * once a token has been stored, and overwrites the stored token on success.
     */
    private void refreshToken() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        String agencyId = mSharedPreferences.getString(PreferenceKeys.AGENCY_ID, null);

        if (agencyId != null && refreshedToken != null) {
            try {
                new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {

                    }

                    @Override
                    public void requestDidFinishOK(String response) {
                        Log.d("MainActivity", "Token registrado");
                        mSharedPreferences.edit().putString(PreferenceKeys.PUSH_TOKEN, refreshedToken).commit();
                    }

                    @Override
                    public void requestDidFailed(String response) {
                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                }).updateToken(agencyId, refreshedToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the URL's content type off the main thread, then asks the system to open the URL
     * with that MIME type. If no app handles it, a PDF sends the user to a PDF viewer's store
     * listing, while any other type shows a toast. If the lookup fails, the content type is null
     * and the intent is sent with the URI alone.
     */
    private void showURLContent(String urlStr) {

        AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The smaller indicator also makes isLoading true, so paging waits while the
                // lookup runs.
                mSearchProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    return HttpClient.contentType(urlStr);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Object contentType) {
                super.onPostExecute(contentType);
                mSearchProgress.setVisibility(View.GONE);
                String content = (String) contentType;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(urlStr), content);
                    startActivity(intent);
                } catch (Exception exception) {
                    if ("application/pdf".equals(content)) {
                        Intent intentPdf = null;
                        try {
                            // The market scheme needs a store app. If none is installed,
                            // ActivityNotFoundException falls through to the same listing over
                            // https.
                            intentPdf = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.pdfviewer"));
                            startActivity(intentPdf);
                        } catch (ActivityNotFoundException a) {
                            intentPdf = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.pdfviewer"));
                            startActivity(intentPdf);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.unsuported_file), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        asyncTask.execute();
    }


    /**
     * Enables JavaScript, DOM storage and databases for the gallery page and turns file-URL access
     * off. Zoom is disabled and text zoom is fixed at 100 so the system font scale does not
     * enlarge page text; that scale is only logged.
     */
    private void configureWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);


        webSettings.setUseWideViewPort(true);
        Log.d("FONT-SCALE", "" + getResources().getConfiguration().fontScale);
        webSettings.setSupportZoom(false);
        webSettings.setTextZoom(100);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Page loads reuse the full-screen overlay, which onPageFinished hides again.
                mRegisterAgencyProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("URL", url);
                // Returning false lets the WebView handle javascript: URLs itself.
                if (url.startsWith("javascript:")) {
                    return false;
                }

                // A URL containing closeWindow hides the WebView through onBackPressed, which
                // closes the WebView while it is visible; returning false still lets the WebView
                // load that URL.
                if (url.contains("closeWindow")) {
                    onBackPressed();
                    return false;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mRegisterAgencyProgressBar.setVisibility(View.GONE);
            }
        });

        // Remote WebView debugging is turned on only for debuggable builds on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }


    /**
     * Sends the typed code to create the agency. On success it stores the agency's id and name,
     * then starts the same three requests as a returning start. The overlay shown here stays up
     * until the first promotions response hides it, because mFirstSearch is still true at that
     * point.
     */
    private void registerAgency() {

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                mRegisterAgencyProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    Agency agency = JSONParser.parseAgency(new JSONObject(response));
                    // The id and name are written in two separate edits, each committed
                    // synchronously before the requests read AGENCY_ID.
                    mSharedPreferences.edit().putString(PreferenceKeys.AGENCY_ID, agency.id).commit();
                    mSharedPreferences.edit().putString(PreferenceKeys.AGENCY_NAME, agency.name).commit();
                    sendToken();
                    requestUnreadNotifications();
                    requestPromotions();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    mRegisterAgencyProgressBar.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, getString(R.string.operation_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                mRegisterAgencyProgressBar.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, getString(R.string.operation_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        httpClient.createAgency(mEtFilter.getText().toString());
    }

    /**
     * Requests mLimit promotions starting at mOffset. The response replaces the list when mOffset
     * is 0 and is appended otherwise, and mOffset then becomes the adapter count. For example, the
     * first page of 10 sets it to 10, and the next call appends items 10 to 19 and sets it to 20.
     */
    private void requestPromotions() {

        findViewById(R.id.la_search).setVisibility(View.GONE);
        mSrl.setVisibility(View.VISIBLE);

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                // The first request shows the full overlay and later ones the smaller indicator,
                // which is the view that isLoading checks.
                if (mFirstSearch) {
                    mRegisterAgencyProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mSearchProgress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void requestDidFinishOK(String response) {
                mFirstSearch = false;
                mRegisterAgencyProgressBar.setVisibility(View.GONE);
                mSearchProgress.setVisibility(View.GONE);

                try {
                    // The toolbar is revealed on the first successful response and stays visible.
                    mToolbar.setVisibility(View.VISIBLE);
                    JSONObject jsonObject = new JSONObject(response);
                    mResult = JSONParser.parsePromotionResult(jsonObject);

                    if (mOffset == 0) {
                        mPromotionAdapter.setList(mResult.results);
                    } else {
                        mPromotionAdapter.addList(mResult.results);
                    }

                    mOffset = mPromotionAdapter.getItemCount();
                    mRecyclerView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // On a parse failure mOffset is unchanged, so the next request asks for the
                    // same page again.
                    Toast.makeText(MainActivity.this, getString(R.string.operation_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                // Hides both progress views; mFirstSearch keeps its value, so a retry after a
                // failed first search still uses the overlay.
                mSearchProgress.setVisibility(View.GONE);
                mRegisterAgencyProgressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        httpClient.promotions(mOffset, mLimit);
    }

    /**
     * Back first closes the WebView, then the info panel, and only leaves the screen when neither
     * is showing.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.getVisibility() == View.VISIBLE) {
            closeWebView();
        } else if (findViewById(R.id.vg_info).getVisibility() == View.VISIBLE) {
            findViewById(R.id.vg_info).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void closeWebView() {
        mWebView.setVisibility(View.GONE);
        mIbtClose.setVisibility(View.GONE);
        // Restores the portrait lock that the gallery released.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Fetches the unread count for the stored agency id, or an empty string if none is stored, and
     * updates the badge and the selected state of the bell button.
     */
    private void requestUnreadNotifications() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    mRecyclerView.setVisibility(View.VISIBLE);

                    int unread = JSONParser.parseUnreadNotifications(jsonObject);

                    if (unread > 0) {
                        mTvBadge.setVisibility(View.VISIBLE);
                        // Counts above 9 are shown as "9+", so 12 displays "9+" and 3 displays
                        // "3".
                        mTvBadge.setText(unread > 9 ? "9+" : String.valueOf(unread));
                        mIbtNotification.setSelected(true);
                    } else {
                        mTvBadge.setVisibility(View.GONE);
                        mTvBadge.setText("0");
                        mIbtNotification.setSelected(false);
                    }
                } catch (Exception e) {
                    // A response that cannot be parsed hides the badge, while a failed request
                    // leaves it as it was.
                    mTvBadge.setVisibility(View.GONE);
                    mIbtNotification.setSelected(false);
                }
            }

            @Override
            public void requestDidFailed(String response) {

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        httpClient.agencyUnreadNotifications(mSharedPreferences.getString(PreferenceKeys.AGENCY_ID, ""));
    }

    /**
     * True only while mSearchProgress is visible, that is during a later page request or a
     * content-type lookup.
     */
    private boolean isLoading() {
        return mSearchProgress.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From the second resume onward the badge is refreshed, but only once an agency id has
        // been stored.
        if (!mFirstResume) {
            if (mSharedPreferences.getString(PreferenceKeys.AGENCY_ID, null) != null) {
                requestUnreadNotifications();
            }
        }
        mFirstResume = false;
    }
}
