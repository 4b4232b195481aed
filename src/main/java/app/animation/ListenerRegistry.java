package app.animation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import model.Element;

/**
 * Which elements the visible screens are watching: a marks registration says that instance id
 * shows the marks of an element, a filter registration that it shows the element through a
 * filter tag. Fragments register in onStart and unregister in onPause; when the whole app goes
 * to the background every registration left over is dropped.
 */
public class ListenerRegistry {

    /**
     * One screen instance watching the marks of an element, from a time (0 = all) and in a
     * folder (-1 = all folders).
     */
    public static class MarksRegistration {
        public final Element element;
        public final int id;
        public final long since;
        public final int folderId;

        public MarksRegistration(Element element, int id, long since, int folderId) {
            this.element = element;
            this.id = id;
            this.since = since;
            this.folderId = folderId;
        }
    }

    /**
     * One screen instance watching an element through a filter, named by its tag.
     */
    public static class FilterRegistration {
        private final Element element;
        public final int id;
        public final String tag;

        public FilterRegistration(Element element, int id, String tag) {
            this.element = element;
            this.id = id;
            this.tag = tag;
        }

        public Element getElement() {
            return element;
        }
    }

    private static final ArrayList<MarksRegistration> marks = new ArrayList<>();
    private static final ArrayList<FilterRegistration> filters = new ArrayList<>();

    /**
     * Registering the same element and instance twice keeps one entry.
     */
    public static void register(Element element, int id) {
        synchronized (marks) {
            for (MarksRegistration reg : marks) {
                if (reg.id == id && Objects.equals(reg.element, element)) {
                    return;
                }
            }
            marks.add(new MarksRegistration(element, id, 0L, -1));
        }
    }

    /**
     * Removes the instance's registration for the element; folderId -1 removes it whatever its
     * folder.
     */
    public static void unregister(Element element, int id, int folderId) {
        synchronized (marks) {
            Iterator<MarksRegistration> it = marks.iterator();
            while (it.hasNext()) {
                MarksRegistration reg = it.next();
                if (reg.id == id && Objects.equals(reg.element, element) && (folderId == -1 || reg.folderId == folderId)) {
                    it.remove();
                }
            }
        }
    }

    public static void registerFilter(Element element, int id, String tag) {
        synchronized (filters) {
            for (FilterRegistration reg : filters) {
                if (reg.id == id && Objects.equals(reg.element, element) && Objects.equals(reg.tag, tag)) {
                    return;
                }
            }
            filters.add(new FilterRegistration(element, id, tag));
        }
    }

    public static void unregisterFilter(Element element, int id, String tag) {
        synchronized (filters) {
            Iterator<FilterRegistration> it = filters.iterator();
            while (it.hasNext()) {
                FilterRegistration reg = it.next();
                if (reg.id == id && Objects.equals(reg.element, element) && Objects.equals(reg.tag, tag)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Announces an app-wide event. "app->bg" (no activity started any more) drops every
     * registration still held, since no screen is watching.
     */
    public static void dispatch(String event) {
        int marksCount;
        int filtersCount;
        synchronized (marks) {
            marksCount = marks.size();
            if ("app->bg".equals(event)) {
                marks.clear();
            }
        }
        synchronized (filters) {
            filtersCount = filters.size();
            if ("app->bg".equals(event)) {
                filters.clear();
            }
        }
        Logger.record("LR", String.format("%s marks=%d filters=%d", event, marksCount, filtersCount));
    }

    private static final String[] KINDS = {"", "messages", "forum", "marks", "notifications", "app_event", "", "notes",
            "periodic_reminder"};
    private static final java.util.HashMap<Integer, Long> deleted = new java.util.HashMap<>();
    private static int depth = 0;

    /** A notification object type for the log: "3:marks". */
    public static String describe(int type) {
        return type + ":" + (type > 0 && type < KINDS.length ? KINDS[type] : "unknown");
    }

    /** Starts a batch of records; close() stores them when the outermost batch ends. */
    public static synchronized void open() {
        depth++;
    }

    /**
     * The user dismissed the notifications of this type up to maxDate (Unix seconds): a later
     * push of the type no newer than that is not shown again.
     */
    public static synchronized void recordDeletion(int type, String reason, long maxDate, boolean byUser) {
        Long known = deleted.get(type);
        if (known == null || known < maxDate) deleted.put(type, maxDate);
        Logger.record("LR", String.format("%s %s until %d user=%b", reason, describe(type), maxDate, byUser));
    }

    public static synchronized void close() {
        if (depth > 0 && --depth > 0) return;
        for (java.util.Map.Entry<Integer, Long> e : deleted.entrySet()) {
            if (e.getValue() > deletedUntil(e.getKey())) AppSettings.putString("nrr_deleted_" + e.getKey(), String.valueOf(e.getValue()));
        }
        deleted.clear();
    }

    /** Up to when (Unix seconds) the user dismissed notifications of this type; 0 for never. */
    public static long deletedUntil(int type) {
        try {
            return Long.parseLong(AppSettings.getString("nrr_deleted_" + type, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
