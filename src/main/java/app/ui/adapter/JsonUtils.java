package app.ui.adapter;

/**
 * One row of the history of a user's attention mark and reminder (OtherUserMessagesFragment):
 * its kind (0 reminder, 1 attention mark), when, what happened, the flag set (-1 none) and
 * whether it was a removal.
 */
public class JsonUtils {
    public final int type;
    public final String date;
    public final String text;
    public final int flag;
    public final boolean removed;

    public JsonUtils(int type, String date, String text, int flag, boolean removed) {
        this.type = type;
        this.date = date;
        this.text = text;
        this.flag = flag;
        this.removed = removed;
    }
}
