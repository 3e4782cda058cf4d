/*
 * Sends REST calls to the backend on a background AsyncTask and reports each outcome through an
 * HttpClientListener. Each public endpoint method builds a URL from the format constants and an
 * optional JSON body, then calls doRestRequest. doRestRequest signals the start, checks
 * connectivity, launches RestWebServiceInvocationTask and arms a timeout handler that cancels it.
 * The task runs doRestServiceInvocation off the main thread and maps its string or null result to
 * requestDidFinishOK or requestDidFailed. shouldAbort is checked before every callback, so a
 * caller can silence results without stopping the request.
 */
package com.evlavio.io;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evlavio.AppContext;
import com.evlavio.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente REST del backend
 */
public class HttpClient {

    /**
     * Every endpoint constant below starts with this base, and its http scheme sends
     * doRestServiceInvocation down the plain HttpURLConnection branch.
     */
    public static final String HOST = "http://backend.example:8000";

    public static final String CREATE_AGENCY = HOST + "/api/v1/agency/agency/";
    /**
     * The endpoint methods fill the %s with String.format; for example agency "a1" gives HOST +
     * "/api/v1/agency/agency/a1/device/".
     */
    public static final String AGENCY_DEVICE = HOST + "/api/v1/agency/agency/%s/device/";
    /**
     * Arguments are taken limit first, then offset, to match the query order, while the calling
     * methods take (offset, limit) and swap them.
     */
    public static final String AGENCY_NOTIFICATIONS = HOST + "/api/v1/agency/agency/%s/notifications/?limit=%d&offset=%d";
    public static final String AGENCY_UNREAD_NOTIFICATIONS = HOST + "/api/v1/agency/agency/%s/unread-notifications";
    public static final String PROMOTION_IMAGES = HOST + "/api/v1/promotion/promotion/%s/images/";
    public static final String PROMOTIONS = HOST + "/api/v1/promotion/promotion/?limit=%d&offset=%d";
    public static final String NOTIFICATIONS_SENT = HOST + "/api/v1/notification/notification-sent/%s/";


    private static final String UTF_8 = "utf-8";

    /**
     * Listener del resultado de cada request, con posible abort
     */
    public interface HttpClientListener {
        /**
         * Returning true suppresses the start, success and failure callbacks, but the network work
         * still runs to completion or timeout.
         */
        boolean shouldAbort();
        void requestDidStart();
        /**
         * Gets any non-null body, including the error objects built in doRestServiceInvocation, so
         * implementations must check the payload for an error key.
         */
        void requestDidFinishOK(String data);
        void requestDidFailed(String error);
    }

    /**
     * Timeout para las operaciones
     */
    static int WS_OPERATION_TIMEOUT = 45000;

    // The parameter to fill the request listener
    private HttpClientListener mListener;

    /**
     * Used for the connectivity check and for the localized messages passed to requestDidFailed.
     */
    private AppContext mApp = AppContext.getInstance();

    /**
     * Cancels its task when any message arrives, and doRestRequest posts one after
     * WS_OPERATION_TIMEOUT. Cancelling a task that has already finished has no effect, so a
     * completed request is not reported twice.
     */
    static class AsyncTaskTimeoutHandler extends Handler {
        AsyncTask<?, ?, ?> task;

        public AsyncTaskTimeoutHandler(AsyncTask<?, ?, ?> task) {
            this.task = task;
        }

        @Override
        public void handleMessage(Message msg) {
            // Passing true interrupts a blocked connection read, and AsyncTask then calls
            // onCancelled instead of onPostExecute.
            task.cancel(true);
        }
    }

    /**
     * Constructor principal
     * @param listener
     */
    public HttpClient(HttpClientListener listener) {
        mListener = listener;
    }

    /**
     * Dispara el proceso de REST mediante Android AsyncTask verificando que existe una conexion
     * disponible, para ello abstraemos en método http que ha de invocar (GET, POST, PUT...), la URL
     * lo datos JSON si procede y un listener (HttpClientListener) para comunicar
     * el resultado ERROR u OK.
     *
     * @param method
     * @param url
     * @param postData
     */
    void doRestRequest(String method, String url, String accessToken, JSONObject postData) {
        doRestRequest(method, url, accessToken, postData, null, null);
    }

    void doRestRequest(String method, String url, String accessToken, JSONObject postData, byte[] rawData) {
        doRestRequest(method, url, accessToken, postData, rawData, null);
    }

    /**
     * Values accepted in files:
     *    - byte array: sent as a file part named after its key
     *    - Uri: its content is sent as a file part named after its key
     *    - Map with "file" (byte array or Uri) and "fileName" (used for byte arrays;
     *      for a Uri the file name is composed from the Uri)
     *    - any other value: sent as a form field
     *
     * @param method
     * @param url
     * @param postData
     * @param data
     * @param files
     */
    void doRestRequest(String method, String url, String accessToken, JSONObject postData, byte[] data, Map<String, ?> files) {

        // requestDidStart fires on the caller's thread before the connectivity check, so an
        // offline request still sees a start followed by a failure.
        if (mListener != null && !mListener.shouldAbort()) {
            mListener.requestDidStart();
        }


        if (AppContext.isOnline(mApp.getApplicationContext())) {

            RestWebServiceInvocationTask rwsi = new RestWebServiceInvocationTask(method, url, accessToken, postData, data, files);
            // execute runs tasks one after another on AsyncTask's serial executor. The timeout
            // below starts now, so time spent waiting behind other requests counts toward it.
            rwsi.execute();

            // The handler binds to the calling thread's Looper, so doRestRequest must be called on
            // a thread that has one, such as the main thread.
            AsyncTaskTimeoutHandler timeoutHandler = new AsyncTaskTimeoutHandler(rwsi);
            // Cancela la tarea si no ha terminado tras el timeout
            timeoutHandler.sendMessageDelayed(new Message(), HttpClient.WS_OPERATION_TIMEOUT);
        } else {
            if (mListener != null && !mListener.shouldAbort()) {
                // When offline, no task is started and the failure is reported at once with the
                // connection-required string.
                mListener.requestDidFailed(mApp.getString(R.string.internet_connection_required));
            }
        }
    }

    /**
     * Runs the http(s) request synchronously and returns the response body,
     * an error JSON string, or null.
     *
     * @param accessToken
     * @param postData
     * @return
     */
    private String doRestServiceInvocation(String method, String url, String accessToken, JSONObject postData, byte[] data, Map<String, ?> files) {

        // Declared outside the try so the catch can read the error stream and finally can
        // disconnect.
        HttpURLConnection urlConnection = null;

        // doing the http request
        try {
            URL targeturl = new URL(url);

            // Debug flow
            Log.d("WS REQUEST", url + " " +
                    (postData != null ? postData.toString().replace("\\n", "\\\\n") :
                    (data != null ? "Raw bytes: " + data.length : "")));

            // Both branches assign the same HttpURLConnection variable; the https cast only
            // asserts the subtype.
            if (url.startsWith("https")) {
                urlConnection = (HttpsURLConnection) targeturl.openConnection();
            } else {
                urlConnection = (HttpURLConnection) targeturl.openConnection();
            }

            // Auth token is added to header
            if (accessToken != null) {
                // The header value is the word Token followed by the token in double quotes.
                urlConnection.setRequestProperty("Authorization",
                        String.format("Token \"%s\"", accessToken));
            }

            urlConnection.setRequestMethod(method);
            urlConnection.setConnectTimeout(WS_OPERATION_TIMEOUT);
            urlConnection.setReadTimeout(WS_OPERATION_TIMEOUT);

            // Only these methods send a body; GET and other methods go straight to reading the
            // response.
            if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {

                // A non-null files map selects the multipart path, and postData and data are then
                // ignored.
                if (files != null) {

                    // POST, PUT or PATCH request using multipart to send file.
                    // It can receive byte array, Uri, a Map object or plain form fields.
                    MultipartUtility multipart = new MultipartUtility(urlConnection);

                    // Each value is dispatched by type: a byte[] or Uri becomes a file part whose
                    // file name is the key itself, a Map is unwrapped, and anything else becomes a
                    // text field. For example {"photo": byte[], "title": "x"} yields one file part
                    // and one form field.
                    for (String key : files.keySet()) {

                        // Add byte array to multipart
                        if (files.get(key) instanceof byte[]) {

                            multipart.addFilePart(key, key, (byte[])files.get(key));
                        }
                        // Add Uri to multipart
                        else if (files.get(key) instanceof Uri) {

                            ContentResolver contentResolver = AppContext.getInstance().getContentResolver();
                            // Opening the Uri through the ContentResolver reads content, file and
                            // resource Uris alike.
                            InputStream inputStream = contentResolver.openInputStream ((Uri)files.get(key));

                            multipart.addFilePart(key, key, inputStream);
                        }
                        // Add byte array or Uri to multipart
                        else if (files.get(key) instanceof Map) {

                            // The nested map must hold the payload under "file". "fileName" is
                            // used only for byte arrays, and a "file" of any other type adds
                            // nothing for this key.
                            Map<String, Object> fileMap = (Map<String, Object>)files.get(key);
                            InputStream inputStream;

                            // Add byte array to multipart
                            if (fileMap.get("file") instanceof byte[]) {

                                multipart.addFilePart(key, (String) fileMap.get("fileName"), (byte[]) fileMap.get("file"));
                            }
                            // Add Uri to multipart
                            else if (fileMap.get("file") instanceof Uri) {

                                ContentResolver contentResolver = AppContext.getInstance().getContentResolver();
                                inputStream = contentResolver.openInputStream ((Uri)fileMap.get("file"));
                                String fileName = UriHelper.composeFileNameFromUri(AppContext.getInstance(), (Uri)fileMap.get("file"));

                                multipart.addFilePart(key, fileName, inputStream);
                            }

                        }
                        // Add form field to multipart
                        else {
                            // String.valueOf turns numbers and booleans into their text, and a
                            // null value into the text "null".
                            multipart.addFormField(key, String.valueOf(files.get(key)));
                        }
                    }

                    multipart.finish();

                } else {

                    // POST, PUT or PATCH request.
                    // It can receive JSON object or byte array.

                    urlConnection.setDoOutput(true);
                    // JSON bodies are labelled UTF-8, and raw byte bodies are sent as
                    // application/octet-stream.
                    String contentType = postData != null ? "application/json; charset=utf-8" : "application/octet-stream";
                    urlConnection.setRequestProperty("content-type", contentType);

                    if (postData != null) {
                        // postData takes precedence: when both are given, the raw bytes are
                        // replaced by the JSON text.
                        data = postData.toString().getBytes(Charset.defaultCharset());
                    }

                    if (data != null) {

                        // copy closes the output stream after writing, which ends the request body
                        // before the response code is read.
                        IOUtils.copy(new ByteArrayInputStream(data), urlConnection.getOutputStream());
                    }
                }
            }

            int responseCode = urlConnection.getResponseCode();

            // Integer division groups status codes by hundreds, so 200, 201 and 204 all give 2. A
            // 204 with an empty body fails the JSON check below and is replaced by the error
            // object.
            if (responseCode / 100 == 2) {

                String responseData = IOUtils.writeToString(urlConnection.getInputStream());

                try {
                    // The body is parsed only to check that it is a JSON object; a JSON array or
                    // plain text is swapped for a generic error object, which is still returned as
                    // a success string.
                    new JSONObject(responseData);
                } catch (Exception e) {
                    Log.e("WS RESPONSE", responseData);
                    responseData =
                            "{error:\"1\", mensaje:\"error inesperado\" }";
                }

                Log.d("WS RESPONSE", responseData);

                return responseData;
            }

            // Process unauthorized
            else if (responseCode == 401) {

                // A 401 becomes a session-expired error object, delivered through
                // requestDidFinishOK like the other error strings.
                return "{error:\"1\", mensaje:\"Sesión caducada\" }";

            } else {

                // Any other status, such as 404 or 500, yields null, which onPostExecute reports
                // through requestDidFailed with operation_error.
                return null;
            }
        } catch (Exception e) {

            try {
                // After an exception, the server's error body is quoted into the mensaje field. If
                // the connection was never opened or the error stream cannot be read, the nested
                // catch returns null instead.
                String errorData = IOUtils.writeToString(urlConnection.getErrorStream());
                Log.e("WS RESPONSE", errorData);

                return "{error:\"1\", mensaje:" + JSONObject.quote(errorData) + " }";
            }
            catch (Exception e2) {
                e2.printStackTrace();
                Log.e("ERROR", e.toString());
                return null;
            }

        } finally {
            // Disconnect runs on every path, including after an exception and after the body has
            // been read into a string.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Generic AsyncTask for REST request
     */
    private class RestWebServiceInvocationTask extends AsyncTask<Void, Void, String> {

        private String mMethod;
        private String mAccessToken;
        private String mUrl;
        private JSONObject mData;
        private byte[] mRawData;
        private Map<String, ?> mMultiParts;
        private int mError;

        /**
         * Holds the request parameters so doInBackground can pass them unchanged to
         * doRestServiceInvocation.
         */
        public RestWebServiceInvocationTask(String method, String url, String accessToken, JSONObject data, byte[] rawData, Map<String, ?> multiParts) {
            this.mAccessToken = accessToken;
            this.mMethod = method;
            this.mUrl = url;
            this.mData = data;
            this.mRawData = rawData;
            this.mMultiParts = multiParts;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a background thread, and its result goes to onPostExecute unless the task
            // was cancelled first.
            return doRestServiceInvocation(mMethod, mUrl, mAccessToken, mData, mRawData, mMultiParts);
        }

        /**
         * Runs on the main thread after the timeout handler cancels the task, reporting the same
         * operation_error as a server failure; no success callback follows.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (mListener != null && !mListener.shouldAbort()) {
                mListener.requestDidFailed(mApp.getString(R.string.operation_error));
            }
        }

        /**
         * Any non-null result counts as success, even one carrying an error object; only null
         * becomes requestDidFailed.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null)
            {
                // Data received
                if (mListener != null && !mListener.shouldAbort()) {
                    mListener.requestDidFinishOK(result);
                }
            }
            else
            {
                // Error in the server
                if (mListener != null && !mListener.shouldAbort()) {
                    mListener.requestDidFailed(mApp.getString(R.string.operation_error));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }


    /**
     * Asks the server for a resource's Content-Type header, following redirects; only the header is read
     */
    public static String contentType(String url) throws IOException {
        // Makes a GET but reads only the headers, returning null when the server sends no
        // Content-Type. Unlike doRestRequest it runs on the calling thread, so it cannot be called
        // from the main thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);
        connection.connect();
        String contentType = connection.getHeaderField("Content-Type");
        connection.disconnect();
        return contentType;
    }

    /**
     * Always returns null, so every endpoint below is sent without an Authorization header.
     */
    private String getAuthToken ()
    {
        return null;
    }

    /*** AGENCIES ***/

    public void registerToken(String agencyId, String token) {

        String accessToken = getAuthToken();

        JSONObject js = new JSONObject();
        try {
            // The body is {"os": 1, "registration_id": token}, sent with POST to the agency's
            // device endpoint.
            js.put("os", 1); //Android
            js.put("registration_id", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        doRestRequest("POST", String.format(AGENCY_DEVICE, agencyId), accessToken, js);
    }

    public void updateToken(String agencyId, String token) {

        String accessToken = getAuthToken();

        JSONObject js = new JSONObject();
        try {
            js.put("os", 1); //Android
            js.put("registration_id", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same body and endpoint as registerToken, but sent with PATCH.
        doRestRequest("PATCH", String.format(AGENCY_DEVICE, agencyId), accessToken, js);
    }

    public void agencyUnreadNotifications(String agencyId) {

        String accessToken = getAuthToken();

        doRestRequest("GET", String.format(AGENCY_UNREAD_NOTIFICATIONS, agencyId), accessToken, null);
    }

    public void agencyNotifications(String agencyId, int offset, int limit) {

        String accessToken = getAuthToken();

        // For offset 20 and limit 10 the query becomes ?limit=10&offset=20, because the arguments
        // are swapped to match the format string.
        doRestRequest("GET", String.format(AGENCY_NOTIFICATIONS, agencyId, limit, offset), accessToken, null);
    }

    public void createAgency(String agencyName) {

        JSONObject js = new JSONObject();
        try {
            js.put("name", agencyName);

        } catch (Exception e) {
        }
        // No token is passed here; if put fails, the exception is ignored and an empty object is
        // still sent.
        doRestRequest("POST", CREATE_AGENCY, null, js);
    }

    /*** PROMOCIONES ***/

    public void promotionImages(String id) {

        final String accessToken = getAuthToken();

        doRestRequest("GET", String.format(PROMOTION_IMAGES, id), accessToken, null);
    }

    public void promotions(int offset, int limit) {

        final String accessToken = getAuthToken();

        // Same limit-then-offset ordering as agencyNotifications.
        doRestRequest("GET", String.format(PROMOTIONS, limit, offset), accessToken, null);
    }


    /*** NOTIFICATIONS ***/
    public void notificationsSentViewed(String id)
    {

        final String accessToken = getAuthToken();

        JSONObject js = new JSONObject();
        try {
            js.put("viewed", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Marks one sent notification as viewed by PATCHing {"viewed": true}.
        doRestRequest("PATCH", String.format(NOTIFICATIONS_SENT, id), accessToken, js);
    }

        public void notificationsSentDelete(String id)
    {

        final String accessToken = getAuthToken();

        JSONObject js = new JSONObject();
        try {
            js.put("deleted", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Deletion is a PATCH of {"deleted": true}, not an HTTP DELETE request.
        doRestRequest("PATCH", String.format(NOTIFICATIONS_SENT, id), accessToken, js);
    }

}
