/*
 * Converts backend JSON responses into model objects for promotions, notifications and agencies.
 * The paged parsers read count, next and previous, then run the single-item parser on each element
 * of results. parseNotification reads fields from both the outer record and its nested
 * notification object and parses the creation time with parseDate. On failure the parsers return
 * null instead of throwing, and optString maps JSON null and missing keys to Java null.
 */
package com.evlavio.io;

import android.util.Log;

import com.evlavio.model.Agency;
import com.evlavio.model.Notification;
import com.evlavio.model.NotificationResult;
import com.evlavio.model.Promotion;
import com.evlavio.model.PromotionSearchResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    public static PromotionSearchResult parsePromotionResult(JSONObject json) {
        try {

            PromotionSearchResult result = new PromotionSearchResult();

            // optInt gives 0 for a missing or non-numeric value, such as a string or null.
            result.count = json.optInt("count", 0);
            result.next = json.optInt("next", 0);
            result.previous = json.optInt("previous", 0);
            result.results = new ArrayList<>();

            // results is required: if it is absent, a JSONException makes the whole page null. An
            // element that parsePromotion rejects is added as null, so the list can hold null
            // entries.
            JSONArray rs = json.getJSONArray("results");
            for (int i = 0; i < rs.length(); i++)
                result.results.add(parsePromotion(rs.getJSONObject(i)));

            return result;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static NotificationResult parseNotificationResult(JSONObject json) {
        try {

            NotificationResult result = new NotificationResult();

            result.count = json.optInt("count", 0);
            result.next = json.optInt("next", 0);
            result.previous = json.optInt("previous", 0);
            result.results = new ArrayList<>();

            // Same rules as the promotion page: a missing results array gives null, and a rejected
            // item is stored as a null entry.
            JSONArray rs = json.getJSONArray("results");
            for (int i = 0; i < rs.length(); i++)
                result.results.add(parseNotification(rs.getJSONObject(i)));

            return result;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Notification parseNotification(JSONObject json) {
        try {

            Notification result = new Notification();
            // The outer object holds id, viewed and deleted, and the nested one holds created and
            // the display fields. A missing nested object, id or created, or an unparseable date,
            // makes the method return null.
            JSONObject notification = json.getJSONObject("notification");


            result.id = json.getString("id");
            result.created = parseDate(notification.getString("created"));
            result.deleted = json.optBoolean("deleted", false);
            result.viewed = json.optBoolean("viewed", false);

            result.text = optString(notification, "text");
            result.title = optString(notification, "title");
            result.attached = optString(notification, "attached");
            result.thumbnail = optString(notification, "thumbnail");

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Agency parseAgency(JSONObject json) {
        try {

            Agency result = new Agency();

            result.name = json.getString("name");
            result.id = json.getString("id");

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Promotion parsePromotion(JSONObject json) {
        try {

            Promotion promotion = new Promotion();

            promotion.address = optString(json, "address");
            promotion.availables = json.optInt("availables", 0);
            promotion.blueprintsUrl = optString(json, "blueprintsUrl");
            // id is the only required field; every other key falls back to null, 0 or 0.0 when
            // missing.
            promotion.id = json.getString("id");
            promotion.name = optString(json, "name");
            promotion.phone = optString(json, "phone");
            promotion.priceFrom = json.optDouble("priceFrom", 0.0);
            promotion.urlMaps = optString(json, "urlMaps");
            promotion.town = optString(json, "town");
            promotion.taxesUrl = optString(json, "taxesUrl");
            promotion.picture = optString(json, "picture");
            // Coordinates stay as strings, and a numeric JSON value comes back as its text from
            // optString.
            promotion.latitude = optString(json, "latitude");
            promotion.longitude = optString(json, "longitude");

            return promotion;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String optString(JSONObject jsonObject, String key) {
        // isNull is true both for an explicit JSON null and for an absent key, so either case
        // returns null rather than the text "null".
        if (jsonObject.isNull(key))
            return null;
        else
            return jsonObject.optString(key, null);
    }

    public static Date parseDate(String s) throws ParseException {
        return parseDate(s, true);
    }

    public static Date parseDate(String s, boolean forceGMT) throws ParseException {
        if (s == null)
            return null;

        SimpleDateFormat df;
        // The format is chosen by length. Exactly 29 characters means milliseconds plus an offset
        // such as +01:00 (10+1+8+4+6), and any other length above 19 means milliseconds with a
        // literal Z. Length 10 is a bare date, and the rest are split on whether index 10 is T.
        if (s.length() == 29) {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            // forceGMT affects only the two millisecond forms; the shorter forms are read in the
            // device's default time zone.
            if (forceGMT) {
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        } else if (s.length() > 19) {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            if (forceGMT) {
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        } else if (s.length() == 10) {
            df = new SimpleDateFormat("yyyy-MM-dd");
        } else if (s.charAt(10) == 'T') {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        } else {
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }

        Log.i("PARSE DATE", s);

        return df.parse(s);
    }


    /**
     * Returns the count field of the unread-notifications response, or 0 when it is missing or not
     * an integer.
     */
    public static int parseUnreadNotifications(JSONObject json) {
        try {
            return json.getInt("count");

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
