package app.ui.adapter;

import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.about.FontSettings;
import app.animation.Logger;
import app.animation.ViewUtils;
import app.config.AppConfig;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.marks.BaseFragment;
import app.text.StringUtils;
import model.Element;

/**
 * One message as the lists show it: a chat message (MessageListAdapter: bubbles, quote, files,
 * delivery state, collapse state) or a feed message (ForumMessageAdapter: author avatar, repost,
 * date header, quote, unread tint; bind fills the row). The key is (forumId = ser_id,
 * messageId = num_id).
 */
public class ForumMessage {
    /** Outer paddings of a feed row, taken from the list width before the text width is computed. */
    public static int outerPaddingLeft = 0;
    public static int outerPaddingRight = 0;

    /** A file attached to a message ([files_json] of its text). */
    public static class Attachment {
        public String name = "", url = "", infoUrl = "", ext = "", deleteUrl = "";
        public int size = 0;
    }

    /** Who reposted a feed message (here: the author of a message published in a channel's name). */
    public static class RepostInfo {
        public int type, id;
        public byte gender = 0;
        public String avatarUrl = "";

        public Element getElement() {
            return type > 0 && id > 0 ? ElementFactory.create(id, type) : null;
        }
    }

    // the key and the sides
    public int forumId, messageId;
    public int senderType = Element.TYPE_USER, senderId, targetType, targetId;
    public boolean senderFiltered, targetFiltered;

    // chat (MessageListAdapter)
    public boolean isOutgoing, isGroupStart, textHidden, hasImages, expanded, expandable, forceCollapsed, showDateHeader;
    public int quoteDate = -1, imageCount, sendStatus, lineCount = -1, lineWidth = -1, width = -1, contentWidth;
    public SpannableStringBuilder text, quote;
    public Element quoteAuthor, originalAuthor;
    public Logger.ElementId quoteId;
    public String body = "";
    public ArrayList<String> imageUrls;
    public ArrayList<Attachment> attachments;
    public String dateFormat = null;
    public long originalDate;
    public int flags;
    public boolean attention, reminder, favorite;

    // feed (ForumMessageAdapter)
    public long date;
    public boolean showDate;
    public int avatarIndex = -1;
    public String avatarUrl = "";
    public RepostInfo repostInfo = null;
    public String subject = "";
    public int kind;
    public boolean important, unread;
    public int parentSer, parentNum, changed, answers;
    public ForumMessage parent = null;
    private boolean selected = false;
    private boolean highlighted = false;

    // ---------------------------------------------------------------------------------------
    // chat

    /**
     * A chat message from a chat_messages row (columns as ElementStore.CHAT_MESSAGES).
     */
    public static ForumMessage fromChat(Cursor c) {
        ForumMessage m = new ForumMessage();
        m.forumId = c.getInt(0);
        m.messageId = c.getInt(1);
        m.targetType = Element.TYPE_USER;
        m.targetId = c.getInt(2);
        m.senderId = c.getInt(3);
        m.date = c.getLong(4);
        m.body = c.getString(5);
        m.sendStatus = c.getInt(6);
        m.flags = c.getInt(7);
        int orig = c.getInt(8);
        m.originalAuthor = orig > 0 ? ElementFactory.create(orig, Element.TYPE_USER) : null;
        m.originalDate = c.getLong(9);
        m.isOutgoing = m.senderId == AppConfig.getMyUserId();
        return m;
    }

    public boolean isSending() {
        return sendStatus == ElementStore.CHAT_SENDING;
    }

    /** An outgoing message the other user got (or read). */
    public boolean isDelivered() {
        return isOutgoing && sendStatus >= ElementStore.CHAT_DELIVERED;
    }

    public boolean isServerBlocked() {
        return (flags & ElementStore.CHAT_FLAG_BLOCKED) != 0;
    }

    public boolean isAttention() {
        return attention;
    }

    public boolean isReminder() {
        return reminder;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean hasOriginalAuthor() {
        return originalAuthor != null;
    }

    /** Messages still being sent are not redrawn on collapse changes. */
    public boolean isUpdatable() {
        return !isSending();
    }

    /**
     * The width available to the text; another width drops the counted lines.
     */
    public void setTextWidth(int textWidth) {
        if (textWidth != width) lineCount = -1;
        width = textWidth;
    }

    /**
     * The date of the day header (full) or the time beside the text.
     */
    public String formatDate(boolean full) {
        String pattern = full ? "d MMMM yyyy" : (dateFormat == null ? "HH:mm" : dateFormat);
        return new SimpleDateFormat(pattern, new Locale("ru")).format(new Date(date * 1000L));
    }

    /** Outgoing bubbles sit on the right (1); their time may share the last file line. */
    public int getAlignment() {
        return isOutgoing ? 1 : 0;
    }

    /** The drawable spec of the delivery state: sending, sent, delivered (or read), refused. */
    public String getStatusIconName() {
        switch (sendStatus) {
            case ElementStore.CHAT_SENDING:
                return "@drawable;vmg_status_message_sending";
            case ElementStore.CHAT_FAILED:
                return "@drawable;vmg_no";
            case ElementStore.CHAT_SENT:
                return "@drawable;vmg_menu_tick";
            default:
                return "@drawable;vmg_yes";
        }
    }

    // ---------------------------------------------------------------------------------------
    // feed

    /**
     * A feed message from a forum_messages row (columns as ElementStore.FORUM_MESSAGES).
     */
    public static ForumMessage fromFeed(Cursor c) {
        ForumMessage m = new ForumMessage();
        m.forumId = c.getInt(0);
        m.messageId = c.getInt(1);
        m.targetType = c.getInt(2);
        m.targetId = c.getInt(3);
        m.senderId = c.getInt(4);
        m.date = c.getLong(5);
        m.subject = c.getString(6);
        m.body = c.getString(7);
        m.kind = c.getInt(8);
        m.important = c.getInt(9) != 0;
        m.unread = c.getInt(10) != 0;
        m.parentSer = c.getInt(11);
        m.parentNum = c.getInt(12);
        m.changed = c.getInt(13);
        m.isOutgoing = m.senderId == AppConfig.getMyUserId();
        try {
            JSONObject json = new JSONObject(c.getString(14));
            JSONArray files = json.optJSONArray("attachments");
            for (int i = 0; files != null && i < files.length(); i++) {
                Attachment a = new Attachment();
                a.name = files.optString(i);
                int dot = a.name.lastIndexOf('.');
                a.ext = dot >= 0 ? a.name.substring(dot + 1) : "";
                a.url = "/files/" + a.name;
                if (m.attachments == null) m.attachments = new ArrayList<>();
                m.attachments.add(a);
            }
            m.avatarUrl = json.optString("author_avatar", "");
            m.avatarIndex = m.avatarUrl.length() > 0 ? 0 : -1;
            int onBehalf = json.optInt("on_behalf", 0);
            if (onBehalf > 0) {
                // published in a channel's name: the channel is shown as the author, the writer as reposter
                m.repostInfo = new RepostInfo();
                m.repostInfo.type = Element.TYPE_USER;
                m.repostInfo.id = m.senderId;
                m.senderType = Element.TYPE_CHANNEL;
                m.senderId = onBehalf;
            }
        } catch (Exception e) {
            Logger.warn("FMSG", "feed message " + m.forumId + ":" + m.messageId + ": " + e.getMessage());
        }
        return m;
    }

    /** The author avatars are shown unless the app runs in its simple mode. */
    public static boolean isAvatarsEnabled() {
        return !Logger.isSimpleMode();
    }

    public boolean isRepost() {
        return repostInfo != null;
    }

    public boolean hasRepostInfo() {
        return repostInfo != null && repostInfo.getElement() != null;
    }

    /** The element shown as the author of a repost (the channel). */
    public Element getRepostAuthor() {
        return getSender();
    }

    public Element getSender() {
        return senderId > 0 ? ElementFactory.create(senderId, senderType) : null;
    }

    public boolean hasQuote() {
        return parentNum > 0;
    }

    public boolean isUnread() {
        return unread;
    }

    /** A message that is important to the user: marked important by its author. */
    public boolean isHighlighted() {
        return highlighted || important;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns true when the selection changed.
     */
    public boolean setSelected(boolean selected) {
        boolean changedNow = this.selected != selected;
        this.selected = selected;
        return changedNow;
    }

    public String getAvatarCacheKey() {
        return "avatar_" + senderType + "_" + senderId;
    }

    public String getGenderAvatarCacheKey(String gender) {
        return "avatar_" + (repostInfo == null ? "" : repostInfo.type + "_" + repostInfo.id) + "_" + gender;
    }

    private static final Pattern TAG = Pattern.compile("#[\\p{L}\\p{N}_]+");

    /**
     * Fills a feed row: the author line and menu, the quoted message, the text (standard, or the
     * type/date/title form of news, press releases and articles), the answers line and the files.
     * The message's hashtags are left as the content view's tag; image addresses go to images.
     */
    public void bind(ForumMessageAdapter.ViewHolder vh, int textWidth, View.OnClickListener onNameClick,
                     View.OnClickListener onMenuClick, View.OnClickListener onQuoteClick, View.OnClickListener onLinkClick,
                     HashSet<String> tags, View.OnClickListener onRepostClick, View.OnLongClickListener onItemLongClick,
                     MovementMethod movementMethod, ForumMessageAdapter.LinkClickListener linkListener,
                     ForumMessageAdapter.ImageUrlListener imageListener, BaseFragment spanHelper) {
        Element sender = getSender();
        if (vh.senderName != null) {
            ViewUtils.setTextSize(vh.senderName, FontSettings.getMessageSize());
            String name = sender == null ? "" : sender.displayName();
            if (isRepost() && repostInfo.getElement() != null) name += " (" + repostInfo.getElement().displayName() + ")";
            vh.senderName.setText(name);
            if (onNameClick != null) vh.senderName.setOnClickListener(onNameClick);
        }
        if (vh.menuImage != null) {
            vh.menuImage.setImageDrawable(app.animation.ResourceUtils.getDrawable("@drawable;vmg_message_menu"));
            vh.menuImage.setTag(this);
            vh.menuImage.setOnClickListener(onMenuClick);
        }
        if (vh.favoriteImage != null) {
            boolean fav = app.favorites.FavoritesRepository.contains(app.favorites.FavoritesRepository.FEED_MESSAGES, forumId, messageId);
            vh.favoriteImage.setImageDrawable(app.animation.ResourceUtils.getDrawable("@drawable;vmg_favorites_star"));
            vh.favoriteImage.setVisibility(fav ? View.VISIBLE : View.GONE);
        }
        if (vh.pinnedImage != null) {
            vh.pinnedImage.setImageDrawable(app.animation.ResourceUtils.getDrawable("@drawable;vmg_flag_important"));
            vh.pinnedImage.setVisibility(important ? View.VISIBLE : View.GONE);
        }
        if (vh.reposterLayout != null && onRepostClick != null) vh.reposterLayout.setOnClickListener(onRepostClick);

        // the quoted message
        if (vh.quoteView != null) {
            boolean show = hasQuote() && parent != null;
            vh.quoteView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                Element author = parent.getSender();
                setText(vh.quoteSenderName, author == null ? "" : author.displayName(), FontSettings.getSmallSize());
                setText(vh.quoteTimeValue, StringUtils.formatDate(parent.date, true), FontSettings.getSmallSize());
                setText(vh.quoteTextValue, StringUtils.formatText(parent.plainText(), FontSettings.getSmallSize(), null,
                        textWidth / 2, textWidth / 2, null, null, 200, vh.quoteTextValue.getPaint(), false), FontSettings.getSmallSize());
                vh.quoteView.setTag(parent);
                vh.quoteView.setOnClickListener(onQuoteClick);
            }
        }

        // the text
        String source = (kind == 0 && subject.length() > 0 ? "[b]" + subject + "[/b]\n" : "") + body;
        ArrayList<String> images = new ArrayList<>();
        TextView textView = kind == 0 ? vh.standardContentTextView : vh.specialContentTextView;
        CharSequence formatted = StringUtils.formatText(source, textView == null ? 16f : textView.getTextSize(), null,
                textWidth / 2, textWidth / 2, images, null, -1, textView == null ? null : textView.getPaint(), true);
        if (vh.standardContentLayout != null) vh.standardContentLayout.setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        if (vh.specialContentLayout != null) vh.specialContentLayout.setVisibility(kind == 0 ? View.GONE : View.VISIBLE);
        if (kind != 0) {
            String[] kinds = {"Сообщение", "Новость", "Пресс-релиз", "Статья"};
            setText(vh.specialTypeText, kinds[Math.min(Math.max(kind, 0), 3)], FontSettings.getSmallSize());
            setText(vh.specialDateText, StringUtils.formatDate(date, true), FontSettings.getSmallSize());
            setText(vh.specialTitleText, subject, FontSettings.getTitleTextSize());
        }
        if (textView != null) {
            ViewUtils.setTextSize(textView, FontSettings.getMessageSize());
            textView.setTextColor(Color.BLACK);
            textView.setText(formatted);
            if (movementMethod != null) textView.setMovementMethod(movementMethod);
            if (onItemLongClick != null) textView.setOnLongClickListener(onItemLongClick);
            textView.setTag(this);
        }
        if (imageListener != null) imageListener.onImagesLoaded(forumId, messageId, images);

        // the answers line opens the thread of this message
        if (vh.answerView != null) {
            vh.answerView.setVisibility(answers > 0 ? View.VISIBLE : View.GONE);
            if (answers > 0) {
                setText(vh.answerTextValue, "Ответов: " + answers, FontSettings.getSmallSize());
                vh.answerView.setTag(this);
                vh.answerView.setOnClickListener(onQuoteClick);
            }
        }

        // files
        if (vh.standardFilesLayout != null) {
            vh.standardFilesLayout.removeAllViews();
            boolean files = attachments != null && attachments.size() > 0;
            vh.standardFilesLayout.setVisibility(files ? View.VISIBLE : View.GONE);
            for (int i = 0; files && i < attachments.size(); i++) {
                View v = MessageListAdapter.createAttachmentView((ru.talvovan.app_288000040891.BaseActivity) vh.standardFilesLayout.getContext(),
                        attachments.get(i), onItemLongClick, i > 0);
                if (v != null) vh.standardFilesLayout.addView(v);
            }
        }

        // hashtags for the adapter's tag set
        if (vh.contentTotalView != null) {
            StringBuilder found = new StringBuilder();
            Matcher matcher = TAG.matcher(source);
            while (matcher.find()) found.append(matcher.group()).append(' ');
            vh.contentTotalView.setTag(found.length() > 0 ? found.toString().trim() : null);
            vh.contentTotalView.setOnLongClickListener(onItemLongClick);
            vh.contentTotalView.setTag(ru.talvovan.app_288000040891.R.id.oneForumMsgContentTotalView, this);
        }
        if (vh.linkImage != null) vh.linkImage.setVisibility(View.GONE);
        if (onLinkClick != null && vh.standardClosedMaterialLink != null) vh.standardClosedMaterialLink.setOnClickListener(onLinkClick);
    }

    /** The text without its quote and files blocks. */
    public String plainText() {
        String t = body == null ? "" : body;
        int q = t.indexOf("[/quote]");
        if (t.startsWith("[quote") && q > 0) t = t.substring(q + 8);
        int f = t.lastIndexOf("[files_json]");
        if (f >= 0) t = t.substring(0, f);
        return (subject.length() > 0 ? subject + ". " : "") + t.trim();
    }

    private static void setText(TextView view, CharSequence text, float size) {
        if (view == null) return;
        ViewUtils.setTextSize(view, size);
        view.setText(text);
    }
}
