package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.talvovan.app_288000040891.ApplicationCustom;

/**
 * The app's one local database: the elements, marks, messages and notes the server sent, and the
 * user's changes waiting to be sent. Tables and queries are in ElementStore.
 */
public class DataUtils {
    public static final String DATABASE_NAME = "talvovan.db";
    /** Raised whenever ElementStore's tables change; an older database is rebuilt. */
    public static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper helper = null;
    private static Context openedFor = null;
    private static int generation = 0;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : ElementStore.tables()) db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropAll(db);
            onCreate(db);
        }
    }

    /**
     * The database of the running application object (opened on first use).
     */
    public static synchronized SQLiteDatabase getDatabase() {
        Context context = ApplicationCustom.getContext();
        if (helper == null || openedFor != context) {
            helper = new Helper(context);
            openedFor = context;
            generation++;
        }
        return helper.getWritableDatabase();
    }

    /**
     * Changes whenever another database file is opened, so caches of its rows know they are stale.
     */
    public static synchronized int getGeneration() {
        getDatabase();
        return generation;
    }

    public static Cursor query(String sql) {
        return getDatabase().rawQuery(sql, null);
    }

    public static Cursor query(ElementStore.Query query) {
        return getDatabase().rawQuery(query.sql, query.args);
    }

    /**
     * Runs an INSERT, UPDATE or DELETE with its values as parameters.
     */
    public static void execute(String sql, Object... values) {
        getDatabase().execSQL(sql, values);
    }

    public static long count(String table) {
        return DatabaseUtils.queryNumEntries(getDatabase(), table);
    }

    /**
     * One line for the log: the size of each main table.
     */
    public static String getSummary() {
        try {
            return String.format("db %s: elements=%d marks=%d", DATABASE_NAME, count(ElementStore.ELEMENTS),
                    count(ElementStore.MARKS));
        } catch (Exception e) {
            return "db " + DATABASE_NAME + ": " + e;
        }
    }

    /**
     * Empties every table (the account's data is fetched again at the next sign-in).
     */
    public static synchronized void clearDatabase() {
        SQLiteDatabase db = getDatabase();
        dropAll(db);
        for (String sql : ElementStore.tables()) db.execSQL(sql);
        generation++;
    }

    private static void dropAll(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' "
                + "AND name <> 'android_metadata'", null);
        try {
            while (c.moveToNext()) db.execSQL("DROP TABLE IF EXISTS \"" + c.getString(0) + "\"");
        } finally {
            c.close();
        }
    }

    /**
     * The account's unread service notifications, or only the important ones.
     */
    public static int countNotifications(boolean importantOnly) {
        Cursor c = null;
        try {
            c = query(new ElementStore.Query("SELECT COUNT(*) FROM notifications WHERE account = ? AND state = 0 AND important >= ?",
                    ElementStore.AccountHolder.get(), importantOnly ? 1 : 0));
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Keeps a note change to be sent, and puts its text (in j7.TextCodec form) into the note, so
     * the note shows it until the server answers.
     */
    public static void saveChange(ElementStore.Change change) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            execute("INSERT INTO changes (note_id, date, change_type, state, length, text, plain) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    change.noteId, change.date, change.changeType, change.state, change.length, change.text, change.plain);
            execute("UPDATE notes SET text = ?, date_modify = ? WHERE id = ?", j7.TextCodec.encrypt(change.text),
                    app.animation.Logger.toUnixSeconds(change.date), change.noteId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The account's unread important notifications, newest first: column 0 id, 1 text.
     */
    public static Cursor queryImportantNotifications(int account) {
        return query(new ElementStore.Query("SELECT id, text FROM notifications WHERE account = ? AND important = 1 "
                + "AND state = 0 ORDER BY date DESC, id DESC", account));
    }
}
