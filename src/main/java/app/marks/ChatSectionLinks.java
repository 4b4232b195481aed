/*
 * Shows the conversation with one user: message bubbles, the favourite messages pinned above them,
 * a search, an optional panel of attention marks and reminders, and a field for writing.
 * onCreateView reads the user and an optional message to scroll to from the arguments, wires the
 * views and the adapter's click handlers, restores the saved draft and calls reload(). reload()
 * rebuilds the shared messages list from the database and works out the date headers, sender
 * groups and mark states, then the pinned rows. After that it applies any search again and
 * scrolls. send() stores an outgoing row under a negative local number and passes the text to the
 * service thread. A message of kind 67, which FavoritesRepository.put sends, and the other listed
 * kinds make the screen reload.
 */
package app.marks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.about.FontSettings;
import app.access.ClientUtils;
import app.access.CounterUtils;
import app.animation.BundleUtils;
import app.animation.ContextMenuBuilder;
import app.animation.Logger;
import app.animation.PreferencesStore;
import app.animation.ViewUtils;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.favorites.FavoritesRepository;
import app.ui.adapter.ElementMarksArgs;
import app.ui.adapter.ForumMessage;
import app.ui.adapter.MessageListAdapter;
import core.ServiceManager;
import h7.CoreUtils;
import i7.FavoriteStore;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The conversation with one user (the messages tab of OtherUserActivity): the bubbles
 * (MessageListAdapter), the favourite messages pinned above them, a search in the conversation,
 * the attention mark and reminder panel (OtherUserMessagesFragment), and the field to write.
 */
public class ChatSectionLinks extends BaseFragment implements View.OnClickListener {
    /**
     * The same preferences section BlacklistUser.hasDraft reads, keyed by the user id as a string.
     */
    private static final String DRAFTS = "chat_drafts";

    /** The user the conversation is with. */
    public int userId = -1;
    /** The favourite messages of the conversation, in their order. */
    public final ArrayList<CoreUtils.ElementTag> items = new ArrayList<>();

    /**
     * Refilled in place by reload(); positions in it are the list view's positions, which scrollTo
     * and search rely on.
     */
    private final ArrayList<ForumMessage> messages = new ArrayList<>();
    /**
     * Ids (ser, num) of the messages that match the current search, rebuilt by search() and handed
     * to the adapter.
     */
    private final Logger.ElementId.FilterSet found = new Logger.ElementId.FilterSet();
    private MessageListAdapter adapter;
    private ListView listView;
    private EditText input, searchField;
    private TextView searchCount, emptyText, quoteText;
    private LinearLayout favoritesLayout, quoteLayout;
    private View remindersPanel;
    /**
     * Kept by the scroll listener: true while the last row is visible, so a reload jumps to the
     * newest message only when the user was already at the bottom.
     */
    private boolean autoScroll = true;
    private boolean remindersShown = false;
    /**
     * A quote block built by the reply menu and put before the next text sent; "" when no quote is
     * picked.
     */
    private String pendingQuote = "";
    /**
     * A message to scroll to once loaded; reset to -1 only after scrollTo finds it, so a later
     * reload tries again.
     */
    private int scrollSer = -1, scrollNum = -1;
    /**
     * Shared by every instance; local numbers count down from -1 so they stay apart from the
     * server's numbers.
     */
    private static int lastLocalNum = 0;

    /**
     * The page of the messages tab, with its start arguments (search, message to scroll to).
     */
    public static ChatSectionLinks newInstance(ElementMarksArgs.ElementMarksState state) {
        Bundle args = new Bundle();
        args.putString("bundle_param_element", state.elementInfo);
        args.putString("messages_start_search_string", state.messagesSearchString);
        args.putBoolean("need_to_scroll_type_msg", state.needToScrollTypeMsg);
        // The scroll target is put in only when one of its two ids is positive.
        if (state.scrollToMsgSerId > 0 || state.scrollToMsgNumId > 0) {
            args.putString("msg_to_scroll_to_on_start", Element.formatParam(state.scrollToMsgSerId, state.scrollToMsgNumId));
        }
        args.putBoolean("scroll_to_msg_from_mark", state.scrollToMsgFromMark);
        args.putBoolean("bundle_param_from_push", state.fromPush);
        ChatSectionLinks fragment = new ChatSectionLinks();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The screen key of the conversation with a user (NotificationResponseActivity).
     */
    public static String buildUserKey(int userId) {
        return "chat=" + Element.formatParam(Element.TYPE_USER, userId);
    }

    @Override
    public String getScreenTag() {
        return buildUserKey(userId);
    }

    @Override
    public String getDescription() {
        return "ChatSectionLinks>" + Element.formatParam(Element.TYPE_USER, userId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.chat_section_layout, container, false);
        Bundle args = getArguments();
        // Without arguments an empty string is parsed; userId stays -1 unless the parsed element
        // is a user.
        Logger.ElementId id = Element.parseId(args == null ? "" : BundleUtils.getString(args, "bundle_param_element", ""));
        userId = id.type == Element.TYPE_USER ? id.id : -1;
        if (args != null) {
            Element.MessageRef ref = Element.parseRef(BundleUtils.getString(args, "msg_to_scroll_to_on_start", ""));
            scrollSer = ref.elementType;
            scrollNum = ref.elementId;
        }

        listView = layout.findViewById(R.id.chatMessagesListView);
        input = layout.findViewById(R.id.chatInputText);
        searchField = layout.findViewById(R.id.chatSearchText);
        searchCount = layout.findViewById(R.id.chatSearchCount);
        emptyText = layout.findViewById(R.id.chatEmptyText);
        favoritesLayout = layout.findViewById(R.id.chatFavoritesLayout);
        quoteLayout = layout.findViewById(R.id.chatQuoteLayout);
        quoteText = layout.findViewById(R.id.chatQuoteText);
        remindersPanel = layout.findViewById(R.id.chatRemindersPanel);
        layout.findViewById(R.id.chatSendBtn).setOnClickListener(this);
        layout.findViewById(R.id.chatMarksToggle).setOnClickListener(this);
        layout.findViewById(R.id.chatQuoteCancel).setOnClickListener(this);
        ViewUtils.setTextSize(input, FontSettings.getMessageSize());
        // The draft saved by onPause for this user is restored into the input.
        input.setText(PreferencesStore.getString(DRAFTS, String.valueOf(userId), "", false));

        final BaseActivity activity = (BaseActivity) getActivity();
        View.OnClickListener onStar = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFavoriteMenu(v);
            }
        };
        View.OnClickListener onFlag = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForumMessage m = messageOf(v);
                FavoriteStore.MarkRecord rec = markOf(m);
                // A flag tap does something only for a message that has an existing mark with a
                // target.
                if (rec != null) new FlagClickListener(new ItemMenuClickListener(ChatSectionLinks.this, activity), rec, v).onClick(v);
            }
        };
        View.OnClickListener onReminder = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForumMessage m = messageOf(v);
                FavoriteStore.MarkRecord rec = markOf(m);
                if (rec != null) new RemindClickListener(new ItemMenuClickListener(ChatSectionLinks.this, activity), rec).onClick(v);
            }
        };
        View.OnClickListener onQuote = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v == null ? null : v.getTag();
                // A quote inside a bubble carries the quoted message's ids as its tag; a tap
                // scrolls to that message if it is loaded.
                if (tag instanceof Logger.MessageTag) scrollTo(((Logger.MessageTag) tag).type, ((Logger.MessageTag) tag).id);
            }
        };
        View.OnClickListener onMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageMenu(v);
            }
        };
        View.OnLongClickListener onLong = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v == null) return false;
                // Returning true consumes the long press, so no normal click follows it.
                showMessageMenu(v);
                return true;
            }
        };
        adapter = new MessageListAdapter(activity, listView, messages, found, onLong, onMenu, null, userId, onQuote,
                onStar, onFlag, onReminder);
        adapter.viewWidth = getScreenSize().x;
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Example: first 40, visible 10, total 50 gives 50 >= 50, so autoScroll is on;
                // scrolling up to first 30 turns it off.
                autoScroll = total == 0 || first + visible >= total;
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reruns the whole search over the loaded messages.
                search(s.toString());
            }
        });
        reload();
        String search = args == null ? "" : BundleUtils.getString(args, "messages_start_search_string", "");
        // Setting the text fires the watcher and so search(); this has to come after reload() so
        // there are messages to match.
        if (search.length() > 0) searchField.setText(search);
        cacheView(layout);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        final int user = userId;
        // Without a valid user nothing is loaded from the server.
        if (user <= 0) return;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                // On the service thread, the chat is marked read only when loading succeeded,
                // unread messages remain and the page is still resumed.
                if (ServiceManager.loadMessages(user) && CounterUtils.getUnreadCount(ElementFactory.create(user, Element.TYPE_USER)) > 0
                        && isResumed()) {
                    ServiceManager.markChatRead(user);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // create() makes an in-memory user element when the user is unknown, so the unread check
        // always has an element.
        if (userId > 0 && CounterUtils.getUnreadCount(ElementFactory.create(userId, Element.TYPE_USER)) > 0) {
            ClientUtils.markAllRead(ElementFactory.create(userId, Element.TYPE_USER));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (input != null && userId > 0) {
            // The draft is saved trimmed; an empty input saves "", which hasDraft treats as no
            // draft.
            PreferencesStore.putString(DRAFTS, String.valueOf(userId), input.getText().toString().trim(), false);
        }
    }

    /**
     * Reads the conversation and its favourites from the database and redraws the list.
     */
    public void reload() {
        if (listView == null) return;
        messages.clear();
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.ChatQuery.conversation(userId));
            ForumMessage previous = null;
            String lastDay = "";
            while (c.moveToNext()) {
                ForumMessage m = ForumMessage.fromChat(c);
                // The date is in seconds; 1000L makes the product a long. The day key uses the
                // device's time zone, so headers split at local midnight.
                String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(m.date * 1000L));
                // A date header is shown on the first message of each calendar day.
                m.showDateHeader = !day.equals(lastDay);
                // A new bubble group starts at the first message, at a new day or when the sender
                // changes; for example A, A, B gives start, not start, start.
                m.isGroupStart = previous == null || m.showDateHeader || previous.senderId != m.senderId;
                lastDay = day;
                readMarks(m);
                messages.add(m);
                previous = m;
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        loadFavorites();
        // found holds ids from the old list, so the search is redone over the fresh messages.
        if (searchField != null && searchField.getText().length() > 0) search(searchField.getText().toString());
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        // A pending scroll target wins over the auto-scroll to the end; if the target is not
        // loaded yet it is kept for the next reload.
        if (scrollSer > 0 || scrollNum > 0) {
            if (scrollTo(scrollSer, scrollNum)) scrollSer = scrollNum = -1;
        } else if (autoScroll && !messages.isEmpty()) {
            listView.setSelection(messages.size() - 1);
        }
    }

    /** The favourite, attention and reminder state of a message's mark, for its panel. */
    private void readMarks(ForumMessage m) {
        m.favorite = FavoritesRepository.contains(FavoritesRepository.USER_MESSAGES, m.forumId, m.messageId);
        // Attention and reminder state is read only for favourite messages; others keep the
        // defaults ForumMessage gives them.
        if (!m.favorite) return;
        FavoriteStore.MarkRecord rec = FavoriteStore.findMark(new FavoriteStore.MarkQuery(m.forumId, m.messageId,
                FavoriteStore.USER_MESSAGES));
        if (rec == null || !rec.exists || rec.target == null) return;
        int flag = FavoriteStore.getFlag(rec.target);
        // Any flag above 0 counts as attention; the level is also cached in
        // Element.attentionLevels for the mark's target.
        m.attention = flag > 0;
        Element.attentionLevels.put(rec.target, flag);
        Cursor c = DataUtils.query(ElementStore.MarkQuery.byKey(rec.target.type, rec.target.id));
        try {
            // Column 12 of the mark row is the reminder time; a missing row or 0 means no
            // reminder.
            int at = c.moveToFirst() ? c.getInt(12) : 0;
            m.reminder = at > 0;
            Element.reminderTimes.put(rec.target, at);
        } finally {
            c.close();
        }
    }

    /** The pinned (favourite) messages of this conversation, in their order. */
    private void loadFavorites() {
        items.clear();
        favoritesLayout.removeAllViews();
        // Only this conversation's favourites, in their stored sort_order; FavoritesRepository.put
        // with a null position adds new ones at the end.
        Cursor c = DataUtils.query(new ElementStore.Query("SELECT msg_ser_id, msg_num_id FROM favorites WHERE category = ? "
                + "AND el_type = ? AND el_id = ? ORDER BY sort_order", FavoritesRepository.USER_MESSAGES, Element.TYPE_USER, userId));
        try {
            while (c.moveToNext()) items.add(new CoreUtils.ElementTag(c.getInt(0), c.getInt(1)));
        } finally {
            c.close();
        }
        final BaseActivity activity = (BaseActivity) getActivity();
        for (CoreUtils.ElementTag tag : items) {
            TextView row = new TextView(getContext());
            ForumMessage m = find(tag.type, tag.id);
            // A pinned message that is not among the loaded ones shows its ids ("сообщение
            // ser:num") instead of its text.
            row.setText("★ " + (m == null ? "сообщение " + tag.type + ":" + tag.id : snippet(m)));
            row.setSingleLine(true);
            // 6 dp on the sides and half that above and below.
            int pad = ViewUtils.dpToPx(6f, getContext());
            row.setPadding(pad, pad / 2, pad, pad / 2);
            // The tag (ser, num) is what openFavoriteMenu matches against, so each row gets one.
            row.setTag(tag);
            row.setOnClickListener(new ItemMenuClickListener(this, activity));
            favoritesLayout.addView(row);
        }
        favoritesLayout.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static String snippet(ForumMessage m) {
        // Newlines become spaces so the snippet fits one line; a 75-character text becomes its
        // first 60 characters plus "…".
        String t = m.plainText().replace('\n', ' ');
        return t.length() > 60 ? t.substring(0, 60) + "…" : t;
    }

    private ForumMessage find(int ser, int num) {
        for (ForumMessage m : messages) {
            // A linear scan over the loaded messages; null when the message is not loaded.
            if (m.forumId == ser && m.messageId == num) return m;
        }
        return null;
    }

    private static ForumMessage messageOf(View v) {
        Object tag = v == null ? null : v.getTag();
        return tag instanceof ForumMessage ? (ForumMessage) tag : null;
    }

    private static FavoriteStore.MarkRecord markOf(ForumMessage m) {
        if (m == null) return null;
        FavoriteStore.MarkRecord rec = FavoriteStore.findMark(new FavoriteStore.MarkQuery(m.forumId, m.messageId,
                FavoriteStore.USER_MESSAGES));
        // Only a mark that exists and has a target is returned, so the flag and reminder handlers
        // never get a half-made record.
        return rec != null && rec.exists && rec.target != null ? rec : null;
    }

    /**
     * The position of a favourite message among the pinned ones, -1 when it is not pinned.
     */
    public int findItemPosition(int type, int id) {
        // The position follows the sort_order in which loadFavorites read the rows.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == type && items.get(i).id == id) return i;
        }
        return -1;
    }

    /** The star beside a bubble opens the menu of that pinned message. */
    private void openFavoriteMenu(View v) {
        ForumMessage m = messageOf(v);
        if (m == null) return;
        // The star reuses the pinned row's own click handler; nothing happens when the message has
        // no pinned row.
        for (int i = 0; i < favoritesLayout.getChildCount(); i++) {
            View row = favoritesLayout.getChildAt(i);
            CoreUtils.ElementTag tag = (CoreUtils.ElementTag) row.getTag();
            if (tag.type == m.forumId && tag.id == m.messageId) {
                row.performClick();
                return;
            }
        }
    }

    /** The menu of one message: quote it in the answer, copy it, pin or unpin it. */
    private void showMessageMenu(View v) {
        final ForumMessage m = messageOf(v);
        final BaseActivity activity = getMainActivity();
        if (m == null || activity == null) return;
        ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_menu_message_blue", "Ответить с цитатой",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Element author = ElementFactory.create(m.senderId, Element.TYPE_USER);
                        // The quote block holds the message ids, the sender, the date and the
                        // plain text; the box above the input shows only the sender's name and a
                        // snippet.
                        pendingQuote = String.format(Locale.US, "[quote msgid=%d:%d;sender=2:%d;date=%d]%s[/quote]",
                                m.forumId, m.messageId, m.senderId, m.date, m.plainText());
                        quoteText.setText(author.displayName() + ": " + snippet(m));
                        quoteLayout.setVisibility(View.VISIBLE);
                        input.requestFocus();
                    }
                }));
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_menu_message_yellow", "Копировать текст",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clip != null) clip.setPrimaryClip(ClipData.newPlainText("message", m.plainText()));
                        Toast.makeText(activity, "Текст скопирован", Toast.LENGTH_SHORT).show();
                    }
                }));
        // Pinning is not offered while the message is still being sent.
        if (!m.isSending()) {
            // The state is captured when the menu opens; the entry sets the opposite value.
            final boolean pinned = m.favorite;
            entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_favorites_star",
                    pinned ? "Убрать из избранного" : "В избранное", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // put stores the change and sends message 67, which makes handleMessage reload
                    // the screen and its pinned rows.
                    FavoritesRepository.put(FavoritesRepository.USER_MESSAGES, m.forumId, m.messageId,
                            ElementFactory.create(userId, Element.TYPE_USER), null, !pinned);
                }
            }));
        }
        ContextMenuBuilder.show(entries, activity, v, 0, 0, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    private void search(String text) {
        found.clear();
        // The match is on trimmed text without case; an empty needle clears the results and the
        // counter.
        String needle = text.trim().toLowerCase(Locale.getDefault());
        int last = -1;
        if (needle.length() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                ForumMessage m = messages.get(i);
                if (m.plainText().toLowerCase(Locale.getDefault()).contains(needle)) {
                    found.add(new Logger.ElementId(m.forumId, m.messageId));
                    last = i;
                }
            }
        }
        searchCount.setText(needle.length() == 0 ? "" : "Найдено: " + found.size());
        adapter.notifyDataSetChanged();
        // The view jumps to the last match, the latest one in the conversation.
        if (last >= 0) listView.setSelection(last);
    }

    /**
     * Returns false when the message is not loaded, which lets reload() keep the target.
     */
    private boolean scrollTo(int ser, int num) {
        for (int i = 0; i < messages.size(); i++) {
            ForumMessage m = messages.get(i);
            if (m.forumId == ser && m.messageId == num) {
                listView.setSelection(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the text written (with the quote picked); an empty text is not sent.
     */
    private void send() {
        String text = input.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(getContext(), "Введите текст сообщения", Toast.LENGTH_SHORT).show();
            return;
        }
        // The quote, if any, goes directly in front of the text.
        final String body = pendingQuote + text;
        final int localNum = nextLocalNum();
        // The row is stored as sending with ser_id 0 and the negative local number, so it shows at
        // once, before the server confirms it.
        DataUtils.execute("INSERT INTO chat_messages (ser_id, num_id, peer_id, sender_id, date, body, state) VALUES (0, ?, ?, ?, ?, ?, ?)",
                localNum, userId, app.config.AppConfig.getMyUserId(), System.currentTimeMillis() / 1000, body,
                ElementStore.CHAT_SENDING);
        input.setText("");
        pendingQuote = "";
        quoteLayout.setVisibility(View.GONE);
        PreferencesStore.putString(DRAFTS, String.valueOf(userId), "", false);
        // The user's own new message is always scrolled into view, even if they had scrolled up.
        autoScroll = true;
        reload();
        final int user = userId;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                // The service gets the same local number as the stored row, along with the user
                // and the body.
                ServiceManager.sendMessage(user, localNum, body);
            }
        });
    }

    private static synchronized int nextLocalNum() {
        Cursor c = DataUtils.query(new ElementStore.Query("SELECT COALESCE(MIN(num_id), 0) FROM chat_messages WHERE ser_id = 0"));
        try {
            // Takes the lower of the counter and the smallest stored local number (0 when none)
            // and subtracts 1; with no local rows and a counter of 0 this gives -1, and the next
            // call gives -2.
            lastLocalNum = Math.min(lastLocalNum, c.moveToFirst() ? c.getInt(0) : 0) - 1;
        } finally {
            c.close();
        }
        return lastLocalNum;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chatSendBtn) {
            send();
        } else if (id == R.id.chatMarksToggle) {
            onToolbarAction();
        } else if (id == R.id.chatQuoteCancel) {
            pendingQuote = "";
            quoteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the attention mark and reminder panel of this user.
     */
    public void onToolbarAction() {
        if (remindersPanel == null || userId <= 0) return;
        remindersShown = !remindersShown;
        // The panel fragment is made only once, on the first show; commitNow attaches it before
        // the panel becomes visible.
        if (remindersShown && getChildFragmentManager().findFragmentById(R.id.chatRemindersPanel) == null) {
            OtherUserMessagesFragment panel = new OtherUserMessagesFragment();
            Bundle args = new Bundle();
            args.putString("bundle_param_element", Element.formatParam(Element.TYPE_USER, userId));
            panel.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(R.id.chatRemindersPanel, panel).commitNow();
        }
        remindersPanel.setVisibility(remindersShown ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        switch (msg.what) {
            case 3:
                // An update of kind 3 for users reloads only when it names this user or no
                // particular user (0).
                if (msg.arg1 == Element.TYPE_USER && (msg.arg2 == userId || msg.arg2 == 0)) reload();
                break;
            case 64:
            case 65:
            case 67:
                // Kinds 64, 65 and 67 always reload; 67 is what FavoritesRepository.put sends
                // after a pin change.
                reload();
                break;
            default:
                break;
        }
        // Always false, so other handlers still get the message.
        return false;
    }

    public void setAutoScroll(boolean enabled) {
        autoScroll = enabled;
    }

    public void scrollToTop() {
        if (listView != null) listView.setSelection(0);
    }

    /**
     * Scrolls to the first message of the user that is not read yet (else to the end).
     */
    public void scrollToFirstUnread() {
        for (int i = 0; i < messages.size(); i++) {
            ForumMessage m = messages.get(i);
            // An incoming message below the read state counts as unread; outgoing ones are skipped
            // whatever their state.
            if (!m.isOutgoing && m.sendStatus < ElementStore.CHAT_READ) {
                listView.setSelection(i);
                return;
            }
        }
        if (!messages.isEmpty()) listView.setSelection(messages.size() - 1);
    }

    /**
     * The text of a message of this conversation (ser, num), for a notification about it; null
     * when it is not here.
     */
    public String describeElement(Logger.ElementId messageId) {
        if (messageId == null) return null;
        ForumMessage m = find(messageId.type, messageId.id);
        // Only loaded messages can be described; an unknown id gives null.
        return m == null ? null : snippet(m);
    }

    /**
     * The user touched the screen while the conversation is shown: new messages count as read.
     */
    public void onUserInteraction(String source) {
        Element user = ElementFactory.create(userId, Element.TYPE_USER);
        // Messages are marked read only for a valid user, while the page is resumed and only when
        // unread messages remain.
        if (userId > 0 && isResumed() && CounterUtils.getUnreadCount(user) > 0) ClientUtils.markAllRead(user);
    }
}
