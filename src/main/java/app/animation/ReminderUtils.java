package app.animation;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The periodic reminder as a string, written by ReminderDialog and read back by it and by the
 * alarms: "type=N&key=value&..." with the values URL-encoded. Type 0 is daily (day: "workday" or
 * every N days), 1 weekly (week_index, days "m;tu;...;" or "all;"), 2 monthly (month_index months
 * apart, on month_day_index or on the weekday_index-th weekday), 3 yearly (month_index 0..11, on
 * month_day or on the weekday_index-th weekday). Every type also carries date_begin (and
 * optionally date_end), epoch milliseconds of the local day, and hours_start, minutes_start.
 * weekday_index 0..3 is the first to fourth, 4 the last; weekday is everyday, workday, weekend or
 * one of m, tu, w, th, f, sa, su.
 */
public class ReminderUtils {

    /** Days in each month (February counted as 29), index = Calendar.MONTH. */
    public static int[] monthLengths = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** Weekday codes at their index in ReminderDialog.weekdayNames. */
    private static final String[] WEEKDAY_CODES = {"everyday", "workday", "weekend", "m", "tu", "w", "th", "f", "sa", "su"};

    /** Calendar.DAY_OF_WEEK of the codes m..su. */
    private static final int[] CALENDAR_DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /** The keys written, in this order, after "type". */
    private static final String[] KEYS = {"day", "week_index", "days", "month_day_index", "month_day", "month_index",
            "weekday_index", "weekday", "date_begin", "date_end", "hours_start", "minutes_start"};

    public static boolean isValidType(int type) {
        return type >= 0 && type <= 3;
    }

    /**
     * The index of the code in ReminderDialog.weekdayNames, or -1 for an unknown code.
     */
    public static int weekdayCodeToIndex(String code) {
        for (int i = 0; code != null && i < WEEKDAY_CODES.length; i++) {
            if (WEEKDAY_CODES[i].equals(code)) return i;
        }
        return -1;
    }

    /**
     * True when the parsed data hold a reminder of a valid type.
     */
    public static boolean hasReminderData(HashMap<String, String> params) {
        return params != null && isValidType(parseInt(params.get("type"), -1));
    }

    /**
     * The reminder string of the type and its parameters, or null when a parameter the type needs
     * is missing or out of range.
     */
    public static String buildReminder(int type, HashMap<String, String> params) {
        if (params == null) return null;
        HashMap<String, String> data = new HashMap<>(params);
        data.put("type", String.valueOf(type));
        if (new Rule(data).type < 0) return null;
        StringBuilder sb = new StringBuilder("type=").append(type);
        for (String key : KEYS) {
            String value = params.get(key);
            if (value != null) sb.append('&').append(key).append('=').append(encode(value));
        }
        return sb.toString();
    }

    /**
     * The parameters of a reminder string, "type" included; empty for null or empty text.
     */
    public static HashMap<String, String> parseReminderData(String reminder) {
        HashMap<String, String> params = new HashMap<>();
        if (reminder == null || reminder.length() == 0) return params;
        for (String pair : reminder.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    /**
     * The first moment (epoch ms) of the reminder at or after startMs, and not before its begin
     * date (its end date is the caller's to check); -1 when the string is not a valid reminder.
     */
    public static long computeNextOccurrence(String reminder, long startMs) {
        Rule rule = new Rule(parseReminderData(reminder));
        if (rule.type < 0) return -1L;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(Math.max(startMs, rule.begin));
        toMidnight(day);
        // every rule repeats within its interval plus a year (a yearly 29 February: within 8)
        int limit = 366 * 8 + 31 * Math.max(rule.interval, 1) + 7 * Math.max(rule.interval, 1);
        for (int i = 0; i < limit; i++) {
            Calendar at = (Calendar) day.clone();
            at.set(Calendar.HOUR_OF_DAY, rule.hour);
            at.set(Calendar.MINUTE, rule.minute);
            long moment = at.getTimeInMillis();
            if (moment >= startMs && rule.matches(day)) return moment;
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return -1L;
    }

    private static void toMidnight(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * A parsed, checked reminder; type is -1 when the data do not make a reminder.
     */
    private static class Rule {
        int type = -1;
        int interval = 1;
        boolean workdays;
        boolean[] weekdays = new boolean[7];
        int monthDay = -1;
        int month = -1;
        int weekdayIndex = -1;
        int weekdayCode = -1;
        long begin, end;
        int hour, minute;
        final Calendar origin = Calendar.getInstance();

        Rule(HashMap<String, String> p) {
            int t = parseInt(p.get("type"), -1);
            begin = parseLong(p.get("date_begin"), 0L);
            end = parseLong(p.get("date_end"), 0L);
            hour = parseInt(p.get("hours_start"), -1);
            minute = parseInt(p.get("minutes_start"), -1);
            if (begin <= 0 || end < 0 || hour < 0 || hour > 23 || minute < 0 || minute > 59) return;
            origin.setTimeInMillis(begin);
            toMidnight(origin);
            if (read(t, p)) type = t;
        }

        private boolean read(int t, HashMap<String, String> p) {
            switch (t) {
                case 0: {
                    String day = p.get("day");
                    workdays = "workday".equals(day);
                    interval = parseInt(day, -1);
                    return workdays || interval > 0;
                }
                case 1: {
                    interval = parseInt(p.get("week_index"), -1);
                    String days = p.get("days");
                    if (interval <= 0 || days == null) return false;
                    boolean any = false;
                    for (String code : days.split(";")) {
                        if (code.equals("all")) {
                            java.util.Arrays.fill(weekdays, true);
                            any = true;
                        } else if (code.length() > 0) {
                            int index = weekdayCodeToIndex(code) - 3;
                            if (index < 0) return false;
                            weekdays[index] = true;
                            any = true;
                        }
                    }
                    return any;
                }
                case 2: {
                    interval = parseInt(p.get("month_index"), -1);
                    monthDay = parseInt(p.get("month_day_index"), -1);
                    return interval > 0 && ((monthDay >= 1 && monthDay <= 31) || readWeekday(p));
                }
                case 3: {
                    month = parseInt(p.get("month_index"), -1);
                    if (month < 0 || month > 11) return false;
                    monthDay = parseInt(p.get("month_day"), -1);
                    return (monthDay >= 1 && monthDay <= monthLengths[month]) || readWeekday(p);
                }
                default:
                    return false;
            }
        }

        private boolean readWeekday(HashMap<String, String> p) {
            monthDay = -1;
            weekdayIndex = parseInt(p.get("weekday_index"), -1);
            weekdayCode = weekdayCodeToIndex(p.get("weekday"));
            return weekdayIndex >= 0 && weekdayIndex <= 4 && weekdayCode >= 0;
        }

        boolean matches(Calendar day) {
            int dow = day.get(Calendar.DAY_OF_WEEK);
            switch (type) {
                case 0:
                    if (workdays) return dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
                    return daysBetween(origin, day) % interval == 0;
                case 1: {
                    int weeks = (daysBetween(weekStart(origin), weekStart(day)) / 7);
                    return weeks % interval == 0 && weekdays[(dow + 5) % 7];
                }
                case 2: {
                    int months = (day.get(Calendar.YEAR) - origin.get(Calendar.YEAR)) * 12
                            + day.get(Calendar.MONTH) - origin.get(Calendar.MONTH);
                    return months % interval == 0 && dayOfMonthMatches(day);
                }
                default:
                    return day.get(Calendar.MONTH) == month && dayOfMonthMatches(day);
            }
        }

        /** The day number, cut to the month's length, or the weekday_index-th matching weekday. */
        private boolean dayOfMonthMatches(Calendar day) {
            int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
            int dom = day.get(Calendar.DAY_OF_MONTH);
            if (monthDay > 0) return dom == Math.min(monthDay, last);
            int found = -1, count = 0;
            Calendar c = (Calendar) day.clone();
            for (int d = 1; d <= last; d++) {
                c.set(Calendar.DAY_OF_MONTH, d);
                if (!weekdayMatches(c.get(Calendar.DAY_OF_WEEK))) continue;
                if (weekdayIndex == 4 || count == weekdayIndex) found = d;
                if (weekdayIndex != 4 && count == weekdayIndex) break;
                count++;
            }
            return dom == found;
        }

        private boolean weekdayMatches(int dow) {
            boolean weekend = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
            switch (weekdayCode) {
                case 0:
                    return true;
                case 1:
                    return !weekend;
                case 2:
                    return weekend;
                default:
                    return CALENDAR_DAYS[weekdayCode - 3] == dow;
            }
        }

        private static Calendar weekStart(Calendar c) {
            Calendar s = (Calendar) c.clone();
            s.add(Calendar.DAY_OF_YEAR, -((s.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            return s;
        }

        private static int daysBetween(Calendar a, Calendar b) {
            long utcA = a.getTimeInMillis() + a.get(Calendar.ZONE_OFFSET) + a.get(Calendar.DST_OFFSET);
            long utcB = b.getTimeInMillis() + b.get(Calendar.ZONE_OFFSET) + b.get(Calendar.DST_OFFSET);
            return (int) Math.round((utcB - utcA) / 86400000.0);
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
