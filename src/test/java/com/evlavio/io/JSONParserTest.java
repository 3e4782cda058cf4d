/*
 * Checks JSONParser's date parsing in offset, Z and zone-less forms, and that incomplete records
 * give null, or 0 for the unread count, without throwing.
 */
package com.evlavio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    @Test
    public void datesAreParsedByTheirLength() throws Exception {
        // clear zeroes every field so only those set below count; month 11 is December because
        // Calendar months start at 0.
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        utc.clear();
        utc.set(2026, 11, 17, 10, 30, 5);
        utc.set(GregorianCalendar.MILLISECOND, 123);
        // Both strings name one instant: 11:30:05.123 at +01:00 equals 10:30:05.123 at Z, so the
        // offset is applied rather than the local zone.
        assertEquals(utc.getTime(), JSONParser.parseDate("2026-12-17T11:30:05.123+01:00"));
        assertEquals(utc.getTime(), JSONParser.parseDate("2026-12-17T10:30:05.123Z"));

        // Without an offset the text is read in the default time zone, the same zone the expected
        // GregorianCalendar values are built in.
        assertEquals(new GregorianCalendar(2026, 11, 17).getTime(), JSONParser.parseDate("2026-12-17"));
        assertEquals(new GregorianCalendar(2026, 11, 17, 10, 30, 5).getTime(), JSONParser.parseDate("2026-12-17T10:30:05"));
        assertEquals(new GregorianCalendar(2026, 11, 17, 10, 30).getTime(), JSONParser.parseDate("2026-12-17 10:30"));
        assertNull(JSONParser.parseDate(null));
    }

    @Test
    public void malformedRecordsGiveNull() throws Exception {
        // Each record lacks fields the parser needs, and each call is expected to return null
        // rather than throw.
        assertNull(JSONParser.parseNotification(new JSONObject("{\"id\": 1}")));
        assertNull(JSONParser.parseAgency(new JSONObject("{\"name\": \"Sol\"}")));
        assertNull(JSONParser.parsePromotionResult(new JSONObject("{\"count\": 1}")));
        assertEquals(0, JSONParser.parseUnreadNotifications(new JSONObject("{}")));
    }
}
