/*
 * Lists the account's conversations as rows built from the local database and opens one through
 * the hosting activity when it is tapped. Each row shows the partner's picture, name, last
 * message, time and unread count. onCreateView binds an adapter to the shared rows list and fills
 * it once. After that, onResume and any message 3 about users call reload to rebuild the list.
 * onStart only posts a dialog sync to ServiceManager; the rows change only when reload runs later.
 */
package app.marks;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.access.CounterUtils;
import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.text.StringUtils;
import app.ui.adapter.ForumMessage;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.ContactsMainMenuActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The launcher's messages tab: the account's conversations, newest first, each with the user,
 * the last message and the unread count; a tap opens the conversation.
 */
public class DialogsLinks extends BaseFragment {
    /**
     * The adapter's only data; reload clears and refills this same list, so the adapter created in
     * onCreateView stays bound to it.
     */
    private final ArrayList<ForumMessage> rows = new ArrayList<>();
    private ListView listView;
    private TextView emptyText;
    private BaseAdapter adapter;

    public static DialogsLinks newInstance() {
        return new DialogsLinks();
    }

    /**
     * The screen key of the launcher's messages tab (NotificationResponseActivity).
     */
    public static String getMainTag() {
        return "main:messages";
    }

    @Override
    public String getScreenTag() {
        return getMainTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.main_list_layout, container, false);
        listView = layout.findViewById(R.id.mainListView);
        emptyText = layout.findViewById(R.id.mainListEmptyText);
        emptyText.setText("Переписок пока нет");
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The id is the conversation partner's user id, the same value a tap passes to
                // openMessages.
                return rows.get(position).targetId;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are reused without clearing, which is safe because bindRow sets
                // every field, including the badge visibility, so nothing from an earlier row
                // remains.
                View view = convertView != null ? convertView
                        : BaseActivity.getInflater(getContext()).inflate(R.layout.main_list_item_layout, parent, false);
                bindRow(view, rows.get(position));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the host is another activity or the fragment is detached (getActivity null
                // fails instanceof), a tap does nothing.
                if (getActivity() instanceof ContactsMainMenuActivity) {
                    ((ContactsMainMenuActivity) getActivity()).openMessages(rows.get(position).targetId, false);
                }
            }
        });
        // listView and adapter were just assigned, so reload passes its null guard and fills the
        // list before the first draw.
        reload();
        cacheView(layout);
        return layout;
    }

    private void bindRow(View view, ForumMessage last) {
        // The partner is rebuilt as a user element from targetId; its icon, name and unread count
        // all come from this element.
        Element user = ElementFactory.create(last.targetId, Element.TYPE_USER);
        ((ImageView) view.findViewById(R.id.mainListItemImg)).setImageDrawable(Element.getIcon(user));
        ((TextView) view.findViewById(R.id.mainListItemTitle)).setText(user.displayName());
        String text = last.plainText().replace('\n', ' ');
        // A message carrying only the files marker has empty plain text, so the row would be
        // blank; it is labelled "Файл" unless attachments are already set.
        if (last.attachments == null && last.body.contains("[files_json]") && text.length() == 0) text = "Файл";
        ((TextView) view.findViewById(R.id.mainListItemText)).setText((last.isOutgoing ? "Вы: " : "") + text);
        ((TextView) view.findViewById(R.id.mainListItemDate)).setText(new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
                .format(new Date(last.date * 1000L)));
        TextView count = view.findViewById(R.id.mainListItemCount);
        int unread = CounterUtils.getUnreadCount(user);
        count.setText(StringUtils.formatCount(unread));
        // A zero count hides the badge completely instead of showing 0.
        count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the conversations from the database and redraws the list.
     */
    public void reload() {
        // Before onCreateView there are no views or adapter, so early calls from handleMessage are
        // ignored.
        if (listView == null) return;
        rows.clear();
        Cursor c = null;
        try {
            // If the query or a row parse throws, the error is only logged and the list keeps the
            // rows read so far; the cursor is still closed in finally.
            c = DataUtils.query(ElementStore.ChatQuery.lastMessages());
            while (c.moveToNext()) rows.add(ForumMessage.fromChat(c));
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        // The adapter is notified even after a failure, so it matches the cleared or partial list.
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The sync is posted rather than run here; its results reach the screen only through a
        // later reload.
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.syncDialogs();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
        // Reports the resume to the host activity under this tab's screen key.
        if (getActivity() instanceof ContactsMainMenuActivity) ((ContactsMainMenuActivity) getActivity()).onTabEvent(getMainTag(), "resume");
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        // Only message 3 with a user type in arg1 reloads; false is still returned, so the message
        // is not marked as handled.
        if (msg.what == 3 && msg.arg1 == Element.TYPE_USER) reload();
        return false;
    }
}
