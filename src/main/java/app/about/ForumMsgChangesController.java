/*
 * Shows the version history of one forum message in a ListView. attachListView builds the adapter
 * over versions and starts the first load. load runs the request on ServiceManager's worker and
 * builds a fresh row list there. It then swaps that list into versions on the UI thread, notifies
 * the adapter and asks the activity to refresh its title from the loaded subject. handleMessage
 * reloads only after the adapter exists, and only on message 3 carrying this channel's type and
 * id.
 */
package app.about;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.animation.ViewUtils;
import app.text.StringUtils;
import core.ServiceManager;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The change history of one forum message (ForumOneMsgChangesActivity): its current version, then
 * the earlier ones, newest first, each with the time it was written. changesFilter -1 shows every
 * earlier version, n >= 0 only the n newest. The history is asked for again when the message's
 * channel changes (message 3, arg1 = its type, arg2 = its id).
 */
public class ForumMsgChangesController {
    /**
     * One row: which version and when, its subject and text.
     */
    public static class Version {
        /**
         * The label joins the version name, the formatted date and the author (see version);
         * subject and text are never null when built from optString.
         */
        public final String label, subject, text;

        Version(String label, String subject, String text) {
            this.label = label;
            this.subject = subject;
            this.text = text;
        }
    }

    private final BaseActivity activity;
    /**
     * elementType only matches incoming messages; the request sends forum_id with the message's
     * ids.
     */
    private final int elementId, elementType, msgSerId, msgNumId, changesFilter;
    /**
     * Read by the adapter and replaced only on the UI thread, in load's callback.
     */
    private final ArrayList<Version> versions = new ArrayList<>();
    private BaseAdapter adapter;
    /**
     * Empty until a load succeeds, so getTitle shows the plain heading.
     */
    private String subject = "";

    public ForumMsgChangesController(BaseActivity activity, int elementIndex, int elementGroup, int msgSerId, int msgNumId,
                                     int changesFilter) {
        this.activity = activity;
        this.elementId = elementIndex;
        this.elementType = elementGroup;
        this.msgSerId = msgSerId;
        this.msgNumId = msgNumId;
        this.changesFilter = changesFilter;
    }

    public void attachListView(ListView list) {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return versions.size();
            }

            @Override
            public Object getItem(int position) {
                return versions.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                // A recycled row is only refilled; inflating and styling happen once per new row.
                if (row == null) {
                    row = BaseActivity.getInflater(activity).inflate(R.layout.forum_msg_change_item_layout, parent, false);
                    ViewUtils.applyTextStyle(row, activity);
                }
                Version v = versions.get(position);
                ((TextView) row.findViewById(R.id.forumMsgChangeItemDate)).setText(v.label);
                TextView subjectView = row.findViewById(R.id.forumMsgChangeItemSubject);
                subjectView.setText(v.subject);
                // Hides the subject line when it is empty, as in the "not changed" placeholder
                // row.
                subjectView.setVisibility(v.subject.length() > 0 ? View.VISIBLE : View.GONE);
                ((TextView) row.findViewById(R.id.forumMsgChangeItemText)).setText(v.text);
                return row;
            }
        };
        list.setAdapter(adapter);
        load();
    }

    public String getTitle() {
        return subject.length() > 0 ? "История изменений: " + subject : "История изменений";
    }

    public boolean handleMessage(Message msg) {
        // The adapter check keeps a message that arrives before attachListView from starting a
        // load whose callback would need the adapter. It returns false even after reloading.
        if (msg.what == 3 && msg.arg1 == elementType && msg.arg2 == elementId && adapter != null) load();
        return false;
    }

    private void load() {
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = ServiceManager.request("forum_message_history", "forum_id", String.valueOf(elementId),
                        "ser_id", String.valueOf(msgSerId), "num_id", String.valueOf(msgNumId));
                final String error = ServiceManager.getLastError();
                // Rows are built on the worker and swapped in whole on the UI thread, so the
                // adapter never sees a half-filled list.
                final ArrayList<Version> rows = new ArrayList<>();
                final JSONObject current = answer == null ? null : answer.optJSONObject("message");
                if (current != null) {
                    rows.add(version("Текущая версия", current));
                    JSONArray changes = answer.optJSONArray("changes");
                    int count = changes == null ? 0 : changes.length();
                    // Example: 5 changes with filter 2 add 2 rows, filter 0 adds none, filter -1
                    // adds all 5.
                    if (changesFilter >= 0) count = Math.min(count, changesFilter);
                    for (int i = 0; i < count; i++) rows.add(version("Версия", changes.optJSONObject(i)));
                    // The placeholder appears only when the server reports no changes at all, not
                    // when the filter cut the count to zero.
                    if (changes == null || changes.length() == 0) {
                        rows.add(new Version("Сообщение не изменялось", "", ""));
                    }
                }
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // On failure rows is empty, so the list is cleared and subject keeps its
                        // earlier value.
                        if (current == null) {
                            Toast.makeText(activity, "Не удалось получить историю сообщения: " + error, Toast.LENGTH_LONG).show();
                        } else {
                            subject = current.optString("subject");
                        }
                        versions.clear();
                        versions.addAll(rows);
                        adapter.notifyDataSetChanged();
                        activity.updateTitle();
                    }
                });
            }
        });
    }

    /**
     * Builds a label such as "Версия · <date> · <author>"; a missing date or author falls back to
     * optLong's 0 and optString's empty string.
     */
    private static Version version(String label, JSONObject o) {
        String when = StringUtils.formatDate(o.optLong("date"), true);
        String author = o.optString("author_name");
        return new Version(String.format("%s · %s · %s", label, when, author), o.optString("subject"), o.optString("text"));
    }
}
