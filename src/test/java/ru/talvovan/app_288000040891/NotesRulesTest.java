package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;

import app.animation.ReminderUtils;
import j7.TextCodec;

/**
 * The rules the notes rest on: the stored form of note texts and the periodic reminder string.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesRulesTest {

    /** Any text survives encrypt and decrypt; the stored form is ASCII; a non-Base64 form stays. */
    @Test
    public void textCodecRoundTrip() {
        String text = "Заметка: [b]жирно[/b]\nhttps://example.org/a?b=c&d=е 😀";
        String stored = TextCodec.encrypt(text);
        assertTrue(stored.matches("[A-Za-z0-9+/=]+"));
        assertEquals(text, TextCodec.decrypt(stored));
        assertEquals("0JrQvtGC", TextCodec.encrypt("Кот"));
        assertEquals("", TextCodec.decrypt(TextCodec.encrypt("")));
        assertEquals("не base64!", TextCodec.decrypt("не base64!"));
    }

    private static HashMap<String, String> params(long beginMs, String... pairs) {
        HashMap<String, String> p = new HashMap<>();
        p.put("date_begin", String.valueOf(beginMs));
        p.put("hours_start", "9");
        p.put("minutes_start", "30");
        for (int i = 0; i < pairs.length; i += 2) p.put(pairs[i], pairs[i + 1]);
        return p;
    }

    private static long day(int year, int month, int dayOfMonth, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth, hour, minute);
        return c.getTimeInMillis();
    }

    /** A built reminder parses back to its parameters and type; bad parameters build nothing. */
    @Test
    public void reminderStringBuildsAndParses() {
        long begin = day(2031, Calendar.MARCH, 3, 0, 0);
        String weekly = ReminderUtils.buildReminder(1, params(begin, "week_index", "2", "days", "m;th;"));
        HashMap<String, String> back = ReminderUtils.parseReminderData(weekly);
        assertEquals("1", back.get("type"));
        assertEquals("m;th;", back.get("days"));
        assertEquals("2", back.get("week_index"));
        assertEquals(String.valueOf(begin), back.get("date_begin"));
        assertTrue(ReminderUtils.hasReminderData(back));
        assertFalse(ReminderUtils.hasReminderData(ReminderUtils.parseReminderData(null)));

        assertNull(ReminderUtils.buildReminder(1, params(begin, "week_index", "0", "days", "m;")));
        assertNull(ReminderUtils.buildReminder(3, params(begin, "month_index", "1", "month_day", "31")));
        assertNull(ReminderUtils.buildReminder(0, params(begin, "day", "sometimes")));
        assertNull(ReminderUtils.buildReminder(4, params(begin, "day", "1")));
        assertEquals(9, ReminderUtils.weekdayCodeToIndex("su"));
        assertEquals(-1, ReminderUtils.weekdayCodeToIndex("xx"));
    }

    /** The first moment of each kind of rule, from its begin date at its time of day. */
    @Test
    public void reminderNextOccurrence() {
        long begin = day(2031, Calendar.MARCH, 3, 0, 0); // a Monday
        // every second week on Thursday: 6 March
        String weekly = ReminderUtils.buildReminder(1, params(begin, "week_index", "2", "days", "th;"));
        assertEquals(day(2031, Calendar.MARCH, 6, 9, 30), ReminderUtils.computeNextOccurrence(weekly, begin));
        // after that Thursday the next one is two weeks later
        assertEquals(day(2031, Calendar.MARCH, 20, 9, 30),
                ReminderUtils.computeNextOccurrence(weekly, day(2031, Calendar.MARCH, 6, 10, 0)));
        // working days: Saturday 8 March at 10:00 gives Monday 10 March
        String workdays = ReminderUtils.buildReminder(0, params(begin, "day", "workday"));
        assertEquals(day(2031, Calendar.MARCH, 10, 9, 30),
                ReminderUtils.computeNextOccurrence(workdays, day(2031, Calendar.MARCH, 8, 10, 0)));
        // monthly on the last Friday: 28 March
        String lastFriday = ReminderUtils.buildReminder(2, params(begin, "month_index", "1", "weekday_index", "4", "weekday", "f"));
        assertEquals(day(2031, Calendar.MARCH, 28, 9, 30), ReminderUtils.computeNextOccurrence(lastFriday, begin));
        // monthly on the 31st: April has 30 days
        String day31 = ReminderUtils.buildReminder(2, params(begin, "month_index", "1", "month_day_index", "31"));
        assertEquals(day(2031, Calendar.APRIL, 30, 9, 30),
                ReminderUtils.computeNextOccurrence(day31, day(2031, Calendar.APRIL, 1, 0, 0)));
        // yearly on 29 February, from March 2031: 2032 is a leap year
        String leap = ReminderUtils.buildReminder(3, params(begin, "month_index", "1", "month_day", "29"));
        assertEquals(day(2032, Calendar.FEBRUARY, 29, 9, 30), ReminderUtils.computeNextOccurrence(leap, begin));
        assertEquals(-1L, ReminderUtils.computeNextOccurrence("type=9", begin));
    }
}
