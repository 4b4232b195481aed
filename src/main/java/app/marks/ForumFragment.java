/*
 * Shows an element's feed from the local database as a list, which can be narrowed to one thread
 * and to a search text, and keeps its read state in step with the server. onStart asks the service
 * for fresh data, and message 3 for this element then triggers reload. reload rebuilds items from
 * the database, links each message to its parent, filters the rows and scrolls. markSeen runs
 * after each reload, on resume, when a scroll stops and on user interaction, and acts only when
 * the last reload saw an unread row.
 */
package app.marks;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import app.access.ClientUtils;
import app.access.ScheduleUtils;
import app.animation.BundleUtils;
import app.animation.ContextMenuBuilder;
import app.animation.LinkMovementProvider;
import app.animation.Logger;
import app.config.AppConfig;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.favorites.FavoritesRepository;
import app.ui.adapter.ElementMarksArgs;
import app.ui.adapter.ForumMessage;
import app.ui.adapter.ForumMessageAdapter;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The feed of a channel (or user): its messages oldest first with their authors, day headers,
 * quoted messages and unread tint (ForumMessageAdapter). A tap on a message opens its thread
 * (the message and the answers to it); "← Лента" goes back. Opening the feed marks it read,
 * unless read tracking is on (then what is scrolled past is marked read).
 */
public class ForumFragment extends BaseFragment {
    /**
     * -1 means no element. load returns at once for it, and getCurrentElement gives null, which
     * stops markSeen.
     */
    private int elementType = -1, elementId = -1;
    /**
     * msgSer/NumId name the message to highlight and scroll to, and rootSer/NumId the thread root.
     * The thread filter applies only when rootNumId is above zero.
     */
    private int msgSerId = -1, msgNumId = -1, rootSerId = -1, rootNumId = -1;
    /**
     * Empty shows every message; otherwise only those whose plain text contains it.
     */
    private String search = "";
    /**
     * Backs the adapter. reload clears and refills this same list, so the adapter keeps its
     * reference.
     */
    private final ArrayList<ForumMessage> items = new ArrayList<>();
    /**
     * Keys "forumId:messageId" of every row seen unread since the page was created. The tint comes
     * from this set, so a message keeps it after the database marks it read.
     */
    private final HashSet<String> seenUnread = new HashSet<>();
    private ForumMessageAdapter adapter;
    private ListView listView;
    private TextView emptyText, titleText, backText;
    /**
     * True while the last row is on screen or the list is empty; reload then scrolls to the newest
     * message.
     */
    private boolean autoScroll = true;
    /**
     * Set by each reload from the database's unread flags, not from the tint.
     */
    private boolean hasUnreadRows = false;
    /** Messages 3 still to come from this page's own requests; any other one for the element fetches again. */
    private int pendingSelf = 0;

    /**
     * The page of the feed tab, with its start arguments (message to show, thread, search).
     */
    public static ForumFragment newInstance(ElementMarksArgs.ElementMarksState state) {
        // These keys are the ones onCreateView reads back; a missing key falls back there to -1 or
        // an empty string.
        Bundle args = new Bundle();
        args.putString("bundle_param_element", state.elementInfo);
        args.putInt("forum_msg_ser_id", state.forumMsgSerId);
        args.putInt("forum_msg_num_id", state.forumMsgNumId);
        args.putInt("forum_msg_root_ser_id", state.forumMsgRootSerId);
        args.putInt("forum_msg_root_num_id", state.forumMsgRootNumId);
        args.putString("forums_start_search_string", state.forumSearchString);
        ForumFragment fragment = new ForumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The screen key of an element's feed (NotificationResponseActivity).
     */
    public static String buildKey(int type, int id) {
        // getScreenTag uses this too, so a page's tag equals buildKey of the same type and id.
        return "feed=" + Element.formatParam(type, id);
    }

    @Override
    public String getScreenTag() {
        return buildKey(elementType, elementId);
    }

    @Override
    public String getDescription() {
        return "ForumFragment>" + Element.formatParam(elementType, elementId);
    }

    public int getElementType() {
        return elementType;
    }

    public int getElementSerId() {
        return elementId;
    }

    public int getMsgSerId() {
        return msgSerId;
    }

    public int getMsgNumId() {
        return msgNumId;
    }

    public int getRootSerId() {
        return rootSerId;
    }

    public int getRootNumId() {
        return rootNumId;
    }

    public Element getCurrentElement() {
        // ElementFactory.create takes the id first, then the type.
        return elementId >= 0 ? ElementFactory.create(elementId, elementType) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.forum_fragment_layout, container, false);
        Bundle args = getArguments();
        // Without arguments every id stays -1, so load and markSeen return at once.
        if (args != null) {
            Logger.ElementId id = Element.parseId(BundleUtils.getString(args, "bundle_param_element", ""));
            elementType = id.type;
            elementId = id.id;
            msgSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
            msgNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
            rootSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
            rootNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
            search = BundleUtils.getString(args, "forums_start_search_string", "");
        }
        listView = layout.findViewById(R.id.forumMessagesListView);
        emptyText = layout.findViewById(R.id.forumEmptyText);
        titleText = layout.findViewById(R.id.forumTitleText);
        backText = layout.findViewById(R.id.forumThreadBack);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        layout.findViewById(R.id.forumWriteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolbarAction();
            }
        });
        final BaseActivity activity = (BaseActivity) getActivity();
        View.OnClickListener onMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener acts only when the view's tag holds the expected type; a null view
                // or another tag is ignored.
                Object tag = v == null ? null : v.getTag();
                if (tag instanceof ForumMessage) showMenu((ForumMessage) tag, v);
            }
        };
        View.OnClickListener onThread = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v == null ? null : v.getTag();
                if (tag instanceof ForumMessage) openThread((ForumMessage) tag);
            }
        };
        View.OnClickListener onAuthor = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v == null ? null : v.getTag();
                if (tag instanceof Element) BaseActivity.openElement(activity, ((Element) tag).getId(), ((Element) tag).getType());
            }
        };
        View.OnLongClickListener onLong = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press first looks for the message under the content-view tag key, then
                // under the plain tag. Returning false leaves the press unhandled when neither
                // holds a message.
                Object tag = v == null ? null : v.getTag(R.id.oneForumMsgContentTotalView);
                if (tag == null && v != null) tag = v.getTag();
                if (!(tag instanceof ForumMessage)) return false;
                showMenu((ForumMessage) tag, v);
                return true;
            }
        };
        // The author listener fills four slots and the thread listener two.
        adapter = new ForumMessageAdapter(activity, items, onAuthor, onAuthor, onMenu, onThread, onThread, onAuthor, null, null,
                new Logger.ElementId.FilterSet(), new HashMap<Logger.ElementId, Logger.ElementId.FilterSet>(), null,
                onAuthor, onLong, LinkMovementProvider.getMovementMethod(activity), this);
        adapter.availableWidth = getScreenSize().x;
        adapter.listView = listView;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap opens that message's thread; positions outside items are ignored.
                if (position >= 0 && position < items.size()) openThread(items.get(position));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // Scrolled-past messages are marked read once the list stops, not at each scroll
                // step.
                if (state == SCROLL_STATE_IDLE) markSeen();
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Example: first 10 and visible 5 with total 15 gives true; with total 16 it gives
                // false, and new rows no longer pull the list down.
                autoScroll = total == 0 || first + visible >= total;
            }
        });
        // The first draw uses what the database already holds, before onStart's fetch answers.
        reload();
        cacheView(layout);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        load();
    }

    /** Fetches the feed (and a channel's details, which the page's menu shows). */
    private void load() {
        final int type = elementType;
        final int id = elementId;
        if (id < 0) return;
        // A channel makes two requests, feed and channel details, so two answers are counted as
        // the page's own; a user makes one.
        pendingSelf += type == Element.TYPE_CHANNEL ? 2 : 1;
        // The service calls run through ServiceManager.post with type and id read into finals, so
        // later field changes do not reach them.
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.loadFeed(type, id);
                if (type == Element.TYPE_CHANNEL) ServiceManager.loadChannel(id);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        markSeen();
    }

    /**
     * Marks the feed read: all of it when read tracking is off, else up to the last message shown.
     */
    private void markSeen() {
        Element element = getCurrentElement();
        // Nothing is marked without an element, while the page is not resumed, or when the last
        // reload found no unread row.
        if (element == null || !isResumed() || !hasUnreadRows) return;
        if (!ScheduleUtils.isReadTracked(element)) {
            // The coming change for this element is counted as the page's own, so handleMessage
            // does not fetch again for it.
            pendingSelf++;
            ClientUtils.markAllRead(element);
            return;
        }
        // With tracking, read goes up to the message id of the last visible row. Example: row 14
        // last on screen marks up to items[14].messageId. A position of -1 or past items skips the
        // call.
        int last = listView.getLastVisiblePosition();
        if (last < 0 || last >= items.size()) return;
        pendingSelf++;
        final int upTo = items.get(last).messageId;
        final int type = elementType;
        final int id = elementId;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.markFeedRead(type, id, upTo);
            }
        });
    }

    /**
     * Reads the feed (or the open thread) from the database and redraws it.
     */
    public void reload() {
        // Before onCreateView there is no list or adapter to fill.
        if (listView == null) return;
        HashMap<String, ForumMessage> byKey = new HashMap<>();
        ArrayList<ForumMessage> all = new ArrayList<>();
        hasUnreadRows = false;
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.ForumQuery.feed(elementType, elementId));
            while (c.moveToNext()) {
                ForumMessage m = ForumMessage.fromFeed(c);
                String key = m.forumId + ":" + m.messageId;
                // A row unread in the database adds its key to seenUnread. Its tint is then taken
                // from the set, while hasUnreadRows follows only the database.
                if (m.unread) seenUnread.add(key);
                hasUnreadRows |= m.unread;
                m.unread = seenUnread.contains(key);
                // byKey lets the second pass find a parent by the same "ser:num" key.
                byKey.put(key, m);
                all.add(m);
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        // Parents are linked in a second pass, so a parent that comes later in the cursor is still
        // found. Each linked child adds one to its parent's answer count, and a parent missing
        // from this feed leaves null.
        for (ForumMessage m : all) {
            m.parent = byKey.get(m.parentSer + ":" + m.parentNum);
            if (m.parent != null) m.parent.answers++;
        }
        items.clear();
        String lastDay = "";
        for (ForumMessage m : all) {
            // In a thread only the root and the messages whose parent chain reaches it are kept.
            if (rootNumId > 0 && !inThread(m)) continue;
            // Case-insensitive match in the default locale.
            if (search != null && search.length() > 0
                    && !m.plainText().toLowerCase(Locale.getDefault()).contains(search.toLowerCase(Locale.getDefault()))) continue;
            // A day header marks the first kept message of each calendar day. date is in seconds
            // and is formatted in the default time zone, so messages at 23:50 and 00:10 both get a
            // header.
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(m.date * 1000L));
            m.showDate = !day.equals(lastDay);
            lastDay = day;
            // Highlights only the requested message; its key stays set after handleBack.
            if (m.forumId == msgSerId && m.messageId == msgNumId) m.setHighlighted(true);
            items.add(m);
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        Element element = getCurrentElement();
        backText.setVisibility(rootNumId > 0 ? View.VISIBLE : View.GONE);
        titleText.setText(rootNumId > 0 ? "Обсуждение" : element == null ? "" : element.displayName());
        // The requested message wins over autoScroll: if it is among the rows the list jumps to
        // it, taking the last match if repeated. Otherwise it jumps to the newest row when
        // autoScroll holds.
        int target = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).forumId == msgSerId && items.get(i).messageId == msgNumId) target = i;
        }
        if (target >= 0) listView.setSelection(target);
        else if (autoScroll && !items.isEmpty()) listView.setSelection(items.size() - 1);
        // Marks read right after drawing, so a feed opened with unread rows is handled at once.
        markSeen();
    }

    /**
     * Walks up from m through parent links; true if m or any ancestor is the thread root.
     */
    private boolean inThread(ForumMessage m) {
        for (ForumMessage p = m; p != null; p = p.parent) {
            if (p.forumId == rootSerId && p.messageId == rootNumId) return true;
        }
        return false;
    }

    /** Shows one message with the answers to it. */
    private void openThread(ForumMessage m) {
        if (m == null) return;
        // The tapped message becomes both root and target, so the thread view scrolls to it.
        rootSerId = m.forumId;
        rootNumId = m.messageId;
        msgSerId = m.forumId;
        msgNumId = m.messageId;
        reload();
    }

    /**
     * Leaves the thread shown for the whole feed.
     */
    public void handleBack() {
        // Clearing the root shows the whole feed again; the message keys stay, so the list returns
        // to that message.
        rootSerId = rootNumId = -1;
        reload();
    }

    /** The menu of a message: answer, edit (own), its changes, the thread, favourites. */
    private void showMenu(final ForumMessage m, View anchor) {
        final BaseActivity activity = getMainActivity();
        if (activity == null) return;
        ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
        entries.add(entry("vmg_menu_message_blue", "Ответить", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(2, m);
            }
        }));
        // Java binds && before ||, so edit shows for the user's own messages and for reposts whose
        // repost info has the user's id.
        if (m.senderType == Element.TYPE_USER && m.senderId == AppConfig.getMyUserId() || m.isRepost()
                && m.repostInfo.id == AppConfig.getMyUserId()) {
            entries.add(entry("vmg_pencil", "Редактировать", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditor(1, m);
                }
            }));
        }
        if (m.changed > 0) {
            entries.add(entry("vmg_clock_color", "История изменений", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opened by class name in the app package, with the same element and message
                    // keys the editor gets.
                    Intent intent = new Intent().setClassName(activity, activity.getPackageName() + ".ForumOneMsgChangesActivity");
                    intent.putExtra("bundle_param_element", Element.formatParam(elementType, elementId));
                    intent.putExtra("forum_msg_ser_id", m.forumId);
                    intent.putExtra("forum_msg_num_id", m.messageId);
                    BaseActivity.launchActivity(activity, intent, "feed:changes");
                }
            }));
        }
        entries.add(entry("vmg_forums_blue", "Открыть обсуждение", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openThread(m);
            }
        }));
        // The pinned state is read when the menu opens; the entry writes its opposite and redraws.
        final boolean pinned = FavoritesRepository.contains(FavoritesRepository.FEED_MESSAGES, m.forumId, m.messageId);
        entries.add(entry("vmg_favorites_star", pinned ? "Убрать из избранного" : "В избранное", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoritesRepository.put(FavoritesRepository.FEED_MESSAGES, m.forumId, m.messageId, getCurrentElement(), null, !pinned);
                adapter.notifyDataSetChanged();
            }
        }));
        ContextMenuBuilder.show(entries, activity, anchor, 0, 0, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    private static ContextMenuBuilder.ContextMenuEntry entry(String icon, String title, View.OnClickListener listener) {
        return new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;" + icon, title, listener);
    }

    /** The message editor: 0 a new message, 1 edit this one, 2 answer this one. */
    private void openEditor(int action, ForumMessage m) {
        BaseActivity activity = getMainActivity();
        if (activity == null) return;
        // With no message, the editor gets only the action and the element.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + ".OneForumMessageActivity");
        intent.putExtra("forum_action_type", action);
        intent.putExtra("bundle_param_element", Element.formatParam(elementType, elementId));
        if (m != null) {
            intent.putExtra("forum_msg_ser_id", m.forumId);
            intent.putExtra("forum_msg_num_id", m.messageId);
        }
        BaseActivity.launchActivity(activity, intent, "feed:editor");
    }

    /**
     * Writes a new message into the feed.
     */
    public void onToolbarAction() {
        openEditor(0, null);
    }

    /**
     * The text of a message of this feed (ser, num), for a notification about it.
     */
    public String describeElement(Logger.ElementId messageId) {
        // The message key is read as a pair (ser in type, num in id). Only rows currently shown
        // are searched, so a message left out by the thread or search filter gives null.
        if (messageId == null) return null;
        for (ForumMessage m : items) {
            if (m.forumId == messageId.type && m.messageId == messageId.id) return m.plainText();
        }
        return null;
    }

    /**
     * The user touched the screen while the feed is shown: it counts as seen.
     */
    public void onUserInteraction(String source) {
        // source is not used; every touch goes through markSeen and its checks.
        markSeen();
    }

    public void scrollToTop() {
        if (listView != null) listView.setSelection(0);
    }

    public void setAutoScroll(boolean enabled) {
        autoScroll = enabled;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        // An answer for this element uses up one pendingSelf count; any other starts a fresh fetch
        // when resumed, and both reload. Message 3 with the same type and id 0 reloads without
        // fetching, and message 67 for feed favourites only redraws.
        if (msg.what == 3 && msg.arg1 == elementType && msg.arg2 == elementId) {
            if (pendingSelf > 0) pendingSelf--;
            else if (isResumed()) load();
            reload();
        } else if (msg.what == 3 && msg.arg1 == elementType && msg.arg2 == 0) reload();
        else if (msg.what == 67 && msg.arg1 == FavoritesRepository.FEED_MESSAGES && adapter != null) adapter.notifyDataSetChanged();
        return false;
    }
}
