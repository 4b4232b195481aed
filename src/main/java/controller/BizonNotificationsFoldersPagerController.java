/*
 * Drives a ViewPager2 whose pages are RecyclerView holders, one per NotificationCategory value,
 * each binding a ListView to a fresh database read of that folder. Selecting a page pushes its
 * position onto history and calls NotificationResponseActivity.handleNotification with the
 * folder's type key. handleBackPressed pops the stack and sets walkingBack so the selection it
 * causes is not pushed again. refresh rebinds every page and is called by start, message 78,
 * configuration changes and marking a notification read. init must run before start, which uses
 * the pager.
 */
package controller;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import app.animation.BundleUtils;
import app.animation.Logger;
import app.animation.ViewUtils;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.text.StringUtils;
import core.ServiceManager;
import fragments.NotificationTypes;
import listener.CloseListener;
import model.Element;
import notifications.NotificationCategory;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.NotificationResponseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The service-notifications screen: one pager page per folder (important, needs an answer, all),
 * each listing the account's notifications from the database. A tap marks the notification seen
 * (here and on the server) and opens the element it is about. Back walks the pages visited.
 */
public class BizonNotificationsFoldersPagerController {
    public interface FragmentManagerProvider {
        FragmentManager get();
    }

    public interface ScreenWidthProvider {
        int getWidth();
    }

    private static final String HISTORY_KEY = "TALVOVAN_NOTIFICATION_PAGER_HISTORY";
    /**
     * Pages follow the enum's order, so a page position is the folder's ordinal; start relies on
     * this.
     */
    private static final NotificationCategory[] FOLDERS = NotificationCategory.values();

    private final BaseActivity activity;
    /**
     * The folder name to open, replaced by onNewIntent and written by saveState.
     */
    private String type;
    /**
     * Positions of pages visited, newest on top; the same page is never pushed twice in a row.
     */
    private final Stack<Integer> history = new Stack<>();
    private final CloseListener closer;
    private ViewPager2 pager;
    private final PageAdapter adapter = new PageAdapter();
    /**
     * Id of the notification to highlight and scroll to; -1 when the intent names none.
     */
    private int highlightId = -1;
    /**
     * Set just before a back step so that onPageSelected does not push the page being returned to.
     */
    private boolean walkingBack = false;

    public BizonNotificationsFoldersPagerController(BaseActivity activity, String type, String pagerHistory,
                                                    int containerId, CloseListener closer,
                                                    FragmentManagerProvider fragments, ScreenWidthProvider width) {
        this.activity = activity;
        this.type = type;
        this.closer = closer;
        history.addAll(StringUtils.parseStack(pagerHistory));
        highlightId = BundleUtils.getInt(activity.getIntent(), "talvovan_notification_id", -1);
    }

    /**
     * Only the pager and its tab strip are used on this screen.
     */
    public void init(View unused1, View unused2, View unused3, View unused4, View unused5, ViewPager2 pager, TabLayout tabs) {
        this.pager = pager;
        pager.setAdapter(adapter);
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(FOLDERS[position].caption)).attach();
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // peek() returns an Integer that is unboxed against the int, so this compares
                // values. Example: visiting 0, 2, 1 gives [0, 2, 1]; back pops 1 and shows 2 with
                // walkingBack set, leaving [0, 2].
                if (!walkingBack && (history.isEmpty() || history.peek() != position)) history.push(position);
                // Cleared on each selection, so only the one change started by handleBackPressed
                // is skipped.
                walkingBack = false;
                NotificationResponseActivity.handleNotification(NotificationTypes.getTypeKey(FOLDERS[position]), true);
            }
        });
    }

    /**
     * Shows the folder the screen was opened with.
     */
    public void start() {
        refresh();
        // The folder is found by name; when this changes the page, onPageSelected records it in
        // history.
        pager.setCurrentItem(NotificationCategory.fromName(type).ordinal(), false);
    }

    /**
     * Reads every folder again from the database.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public boolean handleMessage(Message msg) {
        // 78: the notifications changed
        if (msg.what == 78) {
            refresh();
            return true;
        }
        return false;
    }

    public void onNewIntent(Intent intent) {
        // Keeps the current type when the new intent has none, but resets the highlight to -1.
        type = BundleUtils.getString(intent, "talvovan_notification_type", type);
        highlightId = BundleUtils.getInt(intent, "talvovan_notification_id", -1);
        start();
    }

    public void saveState(Bundle bundle) {
        BundleUtils.putString(bundle, "talvovan_notification_type", type);
        Stack<String> pages = new Stack<>();
        // Converted to strings for StringUtils.stackToString; the constructor reads the result
        // back through parseStack.
        for (Integer page : history) pages.push(String.valueOf(page));
        BundleUtils.putString(bundle, HISTORY_KEY, StringUtils.stackToString(pages));
    }

    /**
     * Goes back to the folder shown before; false when there is none.
     */
    public boolean handleBackPressed() {
        // A single entry is the page shown now, so false leaves back to the caller.
        if (history.size() < 2) return false;
        // Drops the current page, then peeks the previous one so it stays as the new top.
        history.pop();
        walkingBack = true;
        pager.setCurrentItem(history.peek(), false);
        return true;
    }

    public void onConfigurationChanged() {
        refresh();
    }

    public String getDebugInfo() {
        return String.format("type=%s page=%d", type, pager == null ? -1 : pager.getCurrentItem());
    }

    private List<Element.NotificationElement> load(NotificationCategory folder) {
        ArrayList<Element.NotificationElement> list = new ArrayList<>();
        Cursor c = null;
        try {
            // Reads the signed-in account's rows of this folder; an error is logged and the rows
            // read so far, possibly none, are returned.
            c = DataUtils.query(ElementStore.NotificationQuery.folder(ElementStore.AccountHolder.get(), folder.key));
            while (c.moveToNext()) list.add(Element.NotificationElement.fromRow(c));
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    private void open(Element.NotificationElement n) {
        // Only unread (state 0) notifications are marked: the local row first, then the server
        // request is posted off this thread.
        if (n.state == 0) {
            DataUtils.execute("UPDATE notifications SET state = 1 WHERE id = ?", n.getId());
            final int id = n.getId();
            ServiceManager.post(() -> ServiceManager.request("notification_read", "id", String.valueOf(id)));
            // Rebinding every page drops the bold style of the row just read.
            refresh();
        }
        // A notification without a target (id 0 or less) is only marked read; otherwise closer
        // receives the target element with code 0.
        if (n.targetId > 0) closer.onClose(ElementFactory.create(n.targetId, n.targetType), 0);
    }

    private class PageAdapter extends RecyclerView.Adapter<PageAdapter.Page> {
        class Page extends RecyclerView.ViewHolder {
            final ListView list;
            final TextView empty;

            Page(View v) {
                super(v);
                list = v.findViewById(R.id.talvovanNotificationsList);
                empty = v.findViewById(R.id.talvovanNotificationsEmpty);
            }
        }

        @NonNull
        @Override
        public Page onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = BaseActivity.getInflater(activity).inflate(R.layout.talvovan_notifications_page, parent, false);
            return new Page(v);
        }

        @Override
        public void onBindViewHolder(@NonNull Page page, int position) {
            // Loaded on every bind, so after refresh each page shows the current rows; the row
            // adapter and click listener below share this list.
            final List<Element.NotificationElement> items = load(FOLDERS[position]);
            page.empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            page.list.setAdapter(new ArrayAdapter<Element.NotificationElement>(activity, R.layout.talvovan_notification_item, items) {
                @NonNull
                @Override
                public View getView(int i, View convertView, @NonNull ViewGroup parent) {
                    View row = convertView != null ? convertView
                            : BaseActivity.getInflater(activity).inflate(R.layout.talvovan_notification_item, parent, false);
                    Element.NotificationElement n = items.get(i);
                    TextView caption = row.findViewById(R.id.talvovanNotificationItemCaption);
                    TextView text = row.findViewById(R.id.talvovanNotificationItemText);
                    caption.setText(String.format("%s  %s", n.category, StringUtils.formatDate(n.date, true)));
                    text.setText(n.getName());
                    ViewUtils.applyTextStyle(text);
                    // Bold marks unread; both cases are set because rows are recycled.
                    text.setTypeface(null, n.state == 0 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
                    // The background is reset to transparent for other rows, since a recycled row
                    // may have been the highlighted one.
                    row.setBackgroundColor(n.getId() == highlightId ? Color.parseColor("#FFF8E1") : Color.TRANSPARENT);
                    return row;
                }
            });
            page.list.setOnItemClickListener((parent, view, i, id) -> open(items.get(i)));
            // Scrolls to the highlighted notification; if several rows match, the last one wins.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId() == highlightId) page.list.setSelection(i);
            }
        }

        @Override
        public int getItemCount() {
            // One page per folder, whatever the folders contain.
            return FOLDERS.length;
        }
    }
}
