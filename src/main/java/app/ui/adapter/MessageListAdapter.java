/*
 * Binds a list of forum messages to chat-style rows in a ListView. Each row is a bubble: outgoing
 * messages sit on the right and incoming ones on the left, with text, an optional quoted reply,
 * file attachments, favorite marks and a time/status postfix. getView does all the work. It reuses
 * or inflates a row and its MessageViewHolder, sizes the bubble from viewWidth and the nine-patch
 * padding, and parses the raw body into spans. It then lays out the quote, expand arrow, link
 * handling, date header, attachments and time panel. Parsed text, quote, line count and widths are
 * cached on the ForumMessage, so later binds skip the parsing and measuring. Click and long-click
 * handling goes to listeners supplied to the constructor, each reading the message from the tapped
 * view's tag.
 */
package app.ui.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.about.FontSettings;
import app.animation.ActivityMessenger;
import app.animation.ActivityNames;
import app.animation.ApiEndpoints;
import app.animation.DrawableHelper;
import app.animation.ImageViewer;
import app.animation.JsonUtils;
import app.animation.LinkMovementProvider;
import app.animation.Logger;
import app.animation.MediaLinks;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.config.AppConfig;
import app.animation.Logger.ElementId;
import app.animation.Logger.ElementId.FilterSet;
import app.animation.Logger.MessageTag;
import app.model.AvatarLoader;
import app.element.BlacklistUser;
import model.Element;
import app.element.ElementFactory;
import i7.FavoriteStore;
import i7.FavoriteStore.MarkQuery;
import i7.FavoriteStore.MarkRecord;
import app.favorites.FavoritesRepository;
import app.text.StringUtils;
import app.text.UrlBuilder;
import app.ui.adapter.ForumMessage.Attachment;
import app.web.ExternalLinks;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000040891.utils.FlowLayout;
import ru.talvovan.app_288000040891.utils.TextViewWithPostfix;

/**
 * Positions map one-to-one onto the messages list: getCount and getItem read it directly, so the
 * list must be non-null.
 */
public class MessageListAdapter extends BaseLayoutAdapter {
    /**
     * Callback that tryFireChange invokes when an updatable message is reported.
     */
    public static interface ChangeListener {
        void onChanged();
    }

    private final BaseActivity activity;
    /**
     * The list passed in by the caller, held by reference; getCount, getItem and getView read it
     * on every call.
     */
    private List<ForumMessage> messages = null;
    /**
     * Keys of selected messages; isSelected checks it, and a selected message gets the
     * search-style bubble drawable instead of the normal one.
     */
    private FilterSet selectedKeys;
    /**
     * Row long-click target; getView calls it with the context-menu image as the view, so it can
     * read the message from that image's tag.
     */
    private OnLongClickListener itemLongClickListener = null;
    /**
     * Set on both the context-menu image and its layout, whose tags hold the row's ForumMessage.
     */
    private OnClickListener menuClickListener = null;
    private ChangeListener changeListener = null;
    /**
     * One-shot callback: notifyDataSetChanged clears it and then calls it once with a null view.
     */
    public OnClickListener notifyListener = null;
    private ListView listView = null;

    private int cachedWidth = -1;
    private float cachedScale = -1.0f;

    private int statusIconWidth = -1;
    private int statusIconHeight = -1;

    /**
     * Full row width in pixels. getView subtracts contentOffset from it to size the bubble, so it
     * must be set before rows are bound; at 0 the computed widths come out negative.
     */
    public int viewWidth = 0;

    private OnClickListener senderClickListener = null;
    private OnClickListener attentionClickListener = null;
    private OnClickListener reminderClickListener = null;
    private OnClickListener flagClickListener = null;

    //images urls:
    private HashMap<ElementId, String> imageUrlsByKey = new HashMap<>();

    /**
     * Gap in pixels kept on the side away from the bubble: outgoing rows pad on the left, incoming
     * rows on the right. Both start at 50dp, which is 100 px at density 2.
     */
    public int outgoingMargin = 0;
    public int incomingMargin = 0;
    /**
     * Bottom padding added only to the last row.
     */
    public int verticalPadding = 0;
    /**
     * Horizontal space not available to the bubble, margin plus 15dp; at density 2 this is 100 +
     * 30 = 130 px.
     */
    public int contentOffset = 0;

    /**
     * Base text size in pixels, converted once at construction from the FontSettings sp value and
     * applied to every message text.
     */
    public float baseFontSize = 0.0f;

    /**
     * Sent to ActivityMessenger together with the message whenever a row is expanded or collapsed.
     */
    public int conversationId = 0;

    //links for highlight/clearing
    private HashMap<Spannable, BackgroundColorSpan> highlightSpans = new HashMap<Spannable, BackgroundColorSpan>();

    /**
     * Height of the expand-arrow image. It is measured on first need and, being static, shared by
     * every adapter instance.
     */
    public static int moreImgHeight = -1;

    /**
     * Nesting depth for beginBatch/endBatch; isBatching reports true while it is above zero.
     */
    private int batchDepth = 0;

    /**
     * Each beginBatch should be paired with an endBatch. The counter is not clamped, so an extra
     * endBatch drives it negative and keeps isBatching false until enough begins catch up;
     * resetBatch forces it back to zero.
     */
    public void beginBatch() {
        ++batchDepth;
    }

    public void endBatch() {
        --batchDepth;
    }

    public boolean isBatching() {
        return (batchDepth > 0);
    }

    public void resetBatch() {
        batchDepth = 0;
    }

    /**
     * Caches a row's child views so reused rows skip the lookups. getView stores it as the
     * inflated view's tag and reads it back from convertView.
     */
    public static final class MessageViewHolder {
        TextView dateText;
        TextViewWithPostfix textView;
        LinearLayout mainLayout;
        public RelativeLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout attachmentsLayout;
        FixedLineNumberLayout attachmentsPanel;
        LinearLayout dateLayout;
        LinearLayout textLayout;

        LinearLayout moreImgLayout;
        LinearLayout infoBgLayout;
        ImageView moreImg;
        ImageView dummyMenuImg;
        LinearLayout contextMenuImgLayout;
        ImageView contextMenuImg;

        LinearLayout timeStatusLayout;
        TextView timeText;
        ImageView statusImg;

        LinearLayout originalAuthorLayout;
        ImageView originalAuthorImg;
        TextView originalAuthorName;
        TextView originalSendDate;

        LinearLayout quoteLayout;
        LinearLayout quoteTopLine;
        TextView quoteSenderName;
        TextView quoteTime;
        TextView quoteText;

        LinearLayout favoriteLeftLayout;
        ImageView favoriteLeftImg;

        LinearLayout flagLeftLayout;
        ImageView flagLeftImg;

        LinearLayout reminderLeftLayout;
        ImageView reminderLeftImg;

        LinearLayout favoriteRightLayout;
        ImageView favoriteRightImg;

        LinearLayout flagRightLayout;
        ImageView flagRightImg;

        LinearLayout reminderRightLayout;
        ImageView reminderRightImg;

        int cachedWidth;
        int cachedHeight;

        FlowLayout dummyLeftLayout;

        RelativeLayout msgTotalLayout;
        FlowLayout dummyRightLayout;

        LinearLayout dummyLeftTotalLayout;
        LinearLayout dummyRightTotalLayout;
    }

    /**
     * Removes each recorded background-color span from its text and empties the map; entries with
     * a null key or value are skipped. getView calls this on every touch of the bubble and at the
     * end of every bind.
     */
    public void clearHighlights() {
        if (highlightSpans != null) {
            for (Map.Entry<Spannable, BackgroundColorSpan> span : highlightSpans.entrySet()) {
                if (span.getKey() != null && span.getValue() != null) {
                    span.getKey().removeSpan(span.getValue());
                }
            }
            highlightSpans.clear();
        }
    }

    /**
     * Stores the collaborators and derives pixel sizes from dp and sp through the activity, so
     * they follow the screen density at construction time. The listeners may be null; the matching
     * views then get no handler or have it cleared.
     */
    public MessageListAdapter( //
            BaseActivity activity, //
            ListView listView, //
            List<ForumMessage> messages, //
            FilterSet selectedKeys, //
            OnLongClickListener onLongItemClick, //
            OnClickListener onMenuClick, //
            ChangeListener changeListener, //
            int conversationId, //
            OnClickListener senderClickListener, //
            OnClickListener flagClickListener, //
            OnClickListener attentionClickListener, //
            OnClickListener reminderClickListener//
            ) {
        // The base adapter is given the row layout, and getView inflates the same layout itself.
        super(activity, R.layout.one_message_layout);
        this.activity = activity;
        this.messages = messages;
        this.selectedKeys = selectedKeys;
        this.itemLongClickListener = onLongItemClick;
        this.menuClickListener = onMenuClick;
        this.changeListener = changeListener;
        this.conversationId = conversationId;
        this.listView = listView;
        this.senderClickListener = senderClickListener;
        this.attentionClickListener = attentionClickListener;
        this.reminderClickListener = reminderClickListener;
        this.flagClickListener = flagClickListener;

        incomingMargin = outgoingMargin = ViewUtils.dpToPx(50.0f, activity);

        verticalPadding = ViewUtils.dpToPx(5.0f, activity);

        this.contentOffset = outgoingMargin + ViewUtils.dpToPx(15.0f, activity);
        baseFontSize = ViewUtils.spToPx(FontSettings.getTextSize(), activity);

        // A single SelectionHolder serves every row, so only one link selection is tracked at a
        // time.
        this.selectionHolder = new SelectionHolder();
    }

    /**
     * Picks the bubble background from three flags: incoming or outgoing, first message of a group
     * or a continuation, and shelf (selected). Selection swaps the normal mipmap for the
     * search-style drawable. A null message returns 0.
     */
    private int getBubbleDrawableId(ForumMessage msg, boolean shelf) {
        int resId = 0;
        if (msg != null) {
            resId = !msg.isOutgoing ? //
                    (msg.isGroupStart ? (shelf ? R.drawable.search_incoming1 : R.mipmap.incoming) : //
                            (shelf ? R.drawable.search_incoming2 : R.mipmap.incoming2)) : //
                    (msg.isGroupStart ? (shelf ? R.drawable.search_outcoming1 : R.mipmap.outcoming) : //
                            (shelf ? R.drawable.search_outcoming2 : R.mipmap.outcoming2));
        }
        return resId;
    }

    /**
     * Top padding in dp for the mark column beside the bubble: 11 for the first message of a
     * group, 2 otherwise. Both directions use the same values, and a null message gives 0.
     */
    private int getStatusPadding(ForumMessage msg) {
        return (msg != null ? (msg.isOutgoing ? (msg.isGroupStart ? 11 : 2) : (msg.isGroupStart ? 11
                : 2)) : 0);
    }

    /**
     * Builds one attachment row: an icon chosen from the file name, the name, and the size in
     * parentheses when the size is positive. Tapping the row or the name opens infoUrl in the
     * image viewer when it is set, otherwise url through an ACTION_VIEW intent. With neither set
     * the tap does nothing. A null attachment returns null.
     */
    public static View createAttachmentView( //
            final BaseActivity activity, //
            final Attachment msg, //
            final OnLongClickListener longClick, //
            boolean top_separator) {
        if (msg == null) return null;
        View v = BaseActivity.getInflater(activity).inflate(
                R.layout.file_attachment_in_list_layout, null);
        ImageView uimg = (ImageView) v.findViewById(R.id.fileAttachmentInListExtensionImg);
        TextView ut = (TextView) v.findViewById(R.id.fileAttachmentInListFileNameText);
        TextView ur = (TextView) v.findViewById(R.id.fileAttachmentInListFileSizeText);
        // The icon drawable is looked up through a ResourceUtils descriptor that embeds the
        // encoded file name.
        Drawable ans = ResourceUtils.getDrawable(String.format(
                "$user_image;@drawable;vmg_empty_scale=1.5f;%s", PathEncoder.encode(msg.name)));
        uimg.setImageDrawable(ans);
        int size_w = 0;

        if (msg.size > 0) {
            ViewUtils.applyTextStyle(ur, activity);
            ViewUtils.setTextSize(ur, FontSettings.getSmallSize());
            ur.setText(String.format("(%s)", StringUtils.formatSize(msg.size)));
            ur.setTextColor(Color.parseColor("#000000"));

            // The size label is measured so its width can be reserved as right padding on the name
            // text; with no size the padding is 0.
            ur.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            size_w = ur.getMeasuredWidth();
        } else {
            ur.setText("");
        }
        // Right padding equal to the size label's width keeps a long name from running under it; a
        // 60 px label leaves the name 60 px short of the right edge.
        ut.setPadding(0, 0, size_w, 0);
        ViewUtils.applyTextStyle(ut, activity);
        ViewUtils.setTextSize(ut, FontSettings.getMessageSize());
        ut.setTextColor(Color.parseColor("#000000"));

        ut.setText(msg.name);

        OnClickListener _click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msg.infoUrl != null && msg.infoUrl.length() > 0) {
                    ImageViewer.open( //
                            MediaLinks.resolve(msg.infoUrl), activity, null, -1, -1, false);
                } else if (msg.url != null && msg.url.length() > 0) {
                    // A relative URL is completed and converted to public form before the system
                    // is asked to open it.
                    String url = app.animation.Logger.toPublicUrl(StringUtils.completeUrl(msg.url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    BaseActivity.launchActivity(activity, intent, "msglist:file_click");
                }
            }
        };
        ut.setOnClickListener(_click);

        v.setOnClickListener(_click);
        // The same long-click listener goes on all four views, so a long press anywhere on the
        // attachment reaches it.
        uimg.setOnLongClickListener(longClick);
        ut.setOnLongClickListener(longClick);
        v.setOnLongClickListener(longClick);
        ur.setOnLongClickListener(longClick);
        return v;
    }

    /**
     * Sets the layout's width to nodeWidth and returns it when 0 < nodeWidth < maxWidth; otherwise
     * it uses WRAP_CONTENT and returns maxWidth unchanged. A measured 250 with maxWidth 500 gives
     * width 250 and returns 250; with maxWidth 0 it wraps and returns 0. Height is WRAP_CONTENT in
     * both visibility cases, because the computed flag is never positive.
     */
    private int applyLinearWidth(LinearLayout linearLayout, int maxWidth, int nodeWidth) {
        if (linearLayout != null) {
            int visibility = (linearLayout.getVisibility() != View.GONE ? -1 : 0);
            if (nodeWidth > 0 && nodeWidth < maxWidth) {
                maxWidth = nodeWidth;
            } else {
                nodeWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            }

            linearLayout.setLayoutParams(new LinearLayout.LayoutParams( //
                    nodeWidth, //
                    (visibility > 0 ? visibility : LinearLayout.LayoutParams.WRAP_CONTENT)//
                    ));
        }
        return maxWidth;
    }

    /**
     * Sizes the attachment container, not the panel, by the same rule: nodeWidth when 0 <
     * nodeWidth < maxWidth, else WRAP_CONTENT. So 300 within 536 gives 300, while -1 always wraps.
     * Nothing happens unless both views are non-null.
     */
    private void applyAttachmentWidth(RelativeLayout mainLayout, FixedLineNumberLayout layout,
            int maxWidth, int nodeWidth) {
        if (layout != null && mainLayout != null) {
            int visibility = (layout.getVisibility() != View.GONE ? -1 : 0);
            if (nodeWidth <= 0 || nodeWidth >= maxWidth) nodeWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(nodeWidth,
                    visibility > 0 ? visibility : LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A status icon is shown when the message is sending, is delivered, or is outgoing with a
     * sender other than the current user; null gives false.
     */
    public static boolean hasStatusIcon(ForumMessage msg) {
        return (msg != null ? (msg.isSending() ? true : (msg.isDelivered() ? true
                : (msg.isOutgoing && msg.senderId != AppConfig.getMyUserId() ? true : false)))
                : false);
    }

    /**
     * Records the message's inline image URLs under its (forumId, messageId) key as one tagged
     * string, or removes the entry when there are none. Two URLs a and b give
     * <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>, which getImageUrls
     * returns.
     */
    private void storeImageUrls(ForumMessage msg, ArrayList<String> imgurls) {
        if (msg == null) return;
        ElementId key = new ElementId(msg.forumId, msg.messageId);
        if (imgurls == null || imgurls.size() == 0) {
            imageUrlsByKey.remove(key);
        } else {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < imgurls.size(); ++i) {
                String url = String.format("img_url_%d", i);
                result.append(String.format("<%s>%s</%s>", url, imgurls.get(i), url));
            }
            String imgc = "img_count";
            result.append(String.format("<%s>%d</%s>", imgc, imgurls.size(), imgc));
            imageUrlsByKey.put(key, result.toString());
        }
    }

    /**
     * Empties and hides the attachment panel and resets its container to WRAP_CONTENT by passing
     * -1 widths. getView calls it before adding the current message's files, so a recycled row
     * never shows another message's attachments.
     */
    private void clearAttachments(RelativeLayout mainLayout, FixedLineNumberLayout nodeLayout) {
        if (nodeLayout != null) {
            nodeLayout.removeAllViews();
            nodeLayout.setVisibility(View.GONE);
            applyAttachmentWidth(mainLayout, nodeLayout, -1, -1);
        }
    }

    /**
     * Tag read by the quote click handlers: type and id from the quoted message key plus the quote
     * date, or null when no key is known.
     */
    private static MessageTag quoteTag(ElementId key, int date) {
        return (key != null ? new MessageTag(key.type, key.id, date) : null);
    }

    /**
     * Holds the text whose selection a long-pressed link set, so a later bind or tap can collapse
     * that selection.
     */
    public static final class SelectionHolder {
        Spannable spannable;
    }

    private SelectionHolder selectionHolder = null;

    private void fireChangeListener() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    /**
     * Tells the ListView that not every item is enabled, so it consults isEnabled per position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Collapses the tracked link selection to 0,0 and forgets it. Called on every bind and before
     * handling any new link tap.
     */
    public void clearSelection() {
        if (selectionHolder != null && selectionHolder.spannable != null) {
            Selection.setSelection(selectionHolder.spannable, 0, 0);
            selectionHolder.spannable = null;
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Derives the id from forum and message ids, which is what makes hasStableIds true; a null or
     * non-message item maps to 0.
     */
    @Override
    public long getItemId(int position) {
        Object obj = getItem(position);
        if (obj == null || !(obj instanceof ForumMessage)) return 0;
        ForumMessage fm = ((ForumMessage) obj);

        return app.animation.Logger.messageKey(fm.forumId, fm.messageId);
    }

    /**
     * Binds one message row, and the order of steps matters. Widths are computed before
     * formatting, so text is laid out for the bubble's inner width. The body is parsed before its
     * quote, line count and postfix are used. Parsing results are written back to the
     * ForumMessage, so a message's first bind is the expensive one.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ForumMessage item = (ForumMessage) getItem(position);

        // A null message returns the recycled view unchanged, which may itself be null.
        if (item == null) return convertView;

        // Only the last row gets bottom padding, leaving space under the final bubble.
        final boolean isLast = (position == getCount() - 1);

        int layoutWidth = viewWidth;

        // A fresh holder is filled from newly inflated views; for a recycled row it is replaced by
        // the one stored on the view's tag.
        MessageViewHolder holder = new MessageViewHolder();

        View view = null;
        // Inflates the row and looks up each child once; the casts assume the view types declared
        // in one_message_layout.
        if (convertView == null) {
            view = BaseActivity.getInflater(this.activity).inflate(R.layout.one_message_layout,
                    null);
            TextViewWithPostfix theText = ((TextViewWithPostfix) view.findViewById(R.id.msgText));
            TextView dateText = (TextView) view.findViewById(R.id.msgDate);
            LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.messageMainLayout);
            LinearLayout textLayout = (LinearLayout) view.findViewById(R.id.messageTextLayout);
            LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.messageDateLayout);

            RelativeLayout totalLayout = (RelativeLayout) view
                    .findViewById(R.id.messageTotalLayout);
            LinearLayout contentLayout = (LinearLayout) view
                    .findViewById(R.id.messageContentMainLayout);
            RelativeLayout attachmentsLayout = (RelativeLayout) view
                    .findViewById(R.id.messageFileAttachmentsRelativeLayout);
            FixedLineNumberLayout attachmentsLines = (FixedLineNumberLayout) view
                    .findViewById(R.id.messageFileAttachmentsPanel);

            LinearLayout infoBgLayout = (LinearLayout) view.findViewById(R.id.messageInfoBgLayout);
            LinearLayout moreImgLayout = (LinearLayout) view.findViewById(R.id.messageMoreImgLayout);
            ImageView moreImg = (ImageView) view.findViewById(R.id.messageMoreImg);

            ImageView msgDummyMenuImg = (ImageView) view.findViewById(R.id.msgDummyMenuImg);
            LinearLayout msgContextMenuImgLayout = (LinearLayout) view
                    .findViewById(R.id.msgContextMenuImgLayout);
            ImageView msgContextMenuImg = (ImageView) view.findViewById(R.id.msgContextMenuImg);

            LinearLayout timeStatus = (LinearLayout) view
                    .findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
            TextView timeLabel = (TextView) view
                    .findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
            ImageView statusLabel = (ImageView) view
                    .findViewById(R.id.messageFileAttachmentsMsgStatusImg);

            LinearLayout originalAuthorLayout = (LinearLayout) view
                    .findViewById(R.id.messageOriginalAuthorLayout);
            ImageView originalAuthorImg = (ImageView) view
                    .findViewById(R.id.messageOriginalAuthorImg);
            TextView originalAuthorName = (TextView) view
                    .findViewById(R.id.messageOriginalAuthorName);
            TextView originalSendDate = (TextView) view
                    .findViewById(R.id.messageOriginalSendDate);

            LinearLayout quoteLayout = (LinearLayout) view
                    .findViewById(R.id.messageContentQuoteView);

            LinearLayout quoteContentTopLine = (LinearLayout) view
                    .findViewById(R.id.messageContentQuoteContentTopLine);

            TextView quoteTopName = (TextView) view
                    .findViewById(R.id.messageContentQuoteSenderName);
            TextView quoteTime = (TextView) view.findViewById(R.id.messageContentQuoteTimeValue);
            TextView quoteText = (TextView) view.findViewById(R.id.messageContentQuoteTextValue);

            LinearLayout msgFavoriteImgLeftLayout = (LinearLayout) view
                    .findViewById(R.id.msgFavoriteImgLeftLayout);
            ImageView msgFavoriteImgLeft = (ImageView) view.findViewById(R.id.msgFavoriteImgLeft);

            LinearLayout msgMarkFlagImgLeftLayout = (LinearLayout) view
                    .findViewById(R.id.msgMarkFlagImgLeftLayout);
            ImageView msgMarkFlagImgLeft = (ImageView) view.findViewById(R.id.msgMarkFlagImgLeft);

            LinearLayout msgMarkReminderImgLeftLayout = (LinearLayout) view
                    .findViewById(R.id.msgMarkReminderImgLeftLayout);
            ImageView msgMarkReminderImgLeft = (ImageView) view
                    .findViewById(R.id.msgMarkReminderImgLeft);

            LinearLayout msgFavoriteImgRightLayout = (LinearLayout) view
                    .findViewById(R.id.msgFavoriteImgRightLayout);
            ImageView msgFavoriteImgRight = (ImageView) view.findViewById(R.id.msgFavoriteImgRight);

            LinearLayout msgMarkFlagImgRightLayout = (LinearLayout) view
                    .findViewById(R.id.msgMarkFlagImgRightLayout);
            ImageView msgMarkFlagImgRight = (ImageView) view
                    .findViewById(R.id.msgMarkFlagImgRight);

            LinearLayout msgMarkReminderImgRightLayout = (LinearLayout) view
                    .findViewById(R.id.msgMarkReminderImgRightLayout);
            ImageView msgMarkReminderImgRight = (ImageView) view
                    .findViewById(R.id.msgMarkReminderImgRight);

            FlowLayout messageMsgDummyLeftLayout = (FlowLayout) view
                    .findViewById(R.id.messageMsgDummyLeftLayout);

            RelativeLayout messageMsgTotalLayout = (RelativeLayout) view
                    .findViewById(R.id.messageMsgTotalLayout);

            FlowLayout messageMsgDummyRightLayout = (FlowLayout) view
                    .findViewById(R.id.messageMsgDummyRightLayout);

            LinearLayout messageMsgDummyLeftTotalLayout = (LinearLayout) view
                    .findViewById(R.id.messageMsgDummyLeftTotalLayout);
            LinearLayout messageMsgDummyRightTotalLayout = (LinearLayout) view
                    .findViewById(R.id.messageMsgDummyRightTotalLayout);

            holder.dateText = dateText;
            holder.textView = theText;
            holder.mainLayout = mainLayout;
            holder.totalLayout = totalLayout;
            holder.contentLayout = contentLayout;

            holder.attachmentsLayout = attachmentsLayout;
            holder.attachmentsPanel = attachmentsLines;

            holder.dateLayout = dateLayout;
            holder.textLayout = textLayout;

            holder.infoBgLayout = infoBgLayout;
            holder.moreImgLayout = moreImgLayout;
            holder.moreImg = moreImg;

            holder.dummyMenuImg = msgDummyMenuImg;
            holder.contextMenuImgLayout = msgContextMenuImgLayout;
            holder.contextMenuImg = msgContextMenuImg;

            holder.timeStatusLayout = timeStatus;
            holder.timeText = timeLabel;
            holder.statusImg = statusLabel;

            holder.originalAuthorLayout = originalAuthorLayout;
            holder.originalAuthorImg = originalAuthorImg;
            holder.originalAuthorName = originalAuthorName;
            holder.originalSendDate = originalSendDate;

            holder.quoteLayout = quoteLayout;
            holder.quoteTopLine = quoteContentTopLine;
            holder.quoteSenderName = quoteTopName;
            holder.quoteTime = quoteTime;
            holder.quoteText = quoteText;

            holder.favoriteLeftLayout = msgFavoriteImgLeftLayout;
            holder.favoriteLeftImg = msgFavoriteImgLeft;
            holder.flagLeftLayout = msgMarkFlagImgLeftLayout;
            holder.flagLeftImg = msgMarkFlagImgLeft;
            holder.reminderLeftLayout = msgMarkReminderImgLeftLayout;
            holder.reminderLeftImg = msgMarkReminderImgLeft;

            holder.favoriteRightLayout = msgFavoriteImgRightLayout;
            holder.favoriteRightImg = msgFavoriteImgRight;
            holder.flagRightLayout = msgMarkFlagImgRightLayout;
            holder.flagRightImg = msgMarkFlagImgRight;
            holder.reminderRightLayout = msgMarkReminderImgRightLayout;
            holder.reminderRightImg = msgMarkReminderImgRight;

            holder.cachedWidth = -1;
            holder.cachedHeight = -1;

            holder.msgTotalLayout = messageMsgTotalLayout;
            holder.dummyLeftLayout = messageMsgDummyLeftLayout;

            holder.dummyRightLayout = messageMsgDummyRightLayout;
            holder.dummyLeftTotalLayout = messageMsgDummyLeftTotalLayout;
            holder.dummyRightTotalLayout = messageMsgDummyRightTotalLayout;

            // Storing the holder on the view lets later binds of this recycled row reuse the
            // lookups.
            view.setTag(holder);
        } else {
            holder = ((MessageViewHolder) (view = convertView).getTag());
        }

        // Becomes the row's bottom padding in setPadding below: verticalPadding for the last row,
        // 0 otherwise.
        int top_nodeWidth = (isLast ? verticalPadding : 0);
        int left_nodeWidth = 0;
        int right_nodeWidth = 0;

        // Outgoing bubbles hug the right edge with the margin on the left; incoming ones hug the
        // left with the margin on the right.
        if (item.isOutgoing) {
            left_nodeWidth = outgoingMargin;
            holder.mainLayout.setGravity(Gravity.RIGHT);
            holder.infoBgLayout.setGravity(Gravity.RIGHT);
        } else {
            right_nodeWidth = incomingMargin;
            holder.mainLayout.setGravity(Gravity.LEFT);
            holder.infoBgLayout.setGravity(Gravity.LEFT);
        }

        // Only the mark column on the side away from the bubble is visible. Its top padding comes
        // from getStatusPadding, for example 11dp for a group's first message.
        holder.dummyLeftTotalLayout.setVisibility(item.isOutgoing ? View.VISIBLE : View.GONE);
        holder.dummyLeftTotalLayout.setPadding(0, ViewUtils.dpToPx(getStatusPadding(item), this.activity), 0, 0);
        holder.dummyRightTotalLayout.setVisibility(item.isOutgoing ? View.GONE : View.VISIBLE);
        holder.dummyRightTotalLayout.setPadding(0, ViewUtils.dpToPx(getStatusPadding(item), this.activity), 0, 0);

        holder.dummyLeftLayout.setOneLineMode(true);
        holder.dummyRightLayout.setOneLineMode(true);

        holder.totalLayout.setPadding(left_nodeWidth, 0, right_nodeWidth, top_nodeWidth);

        // Outer bubble width: viewWidth 720 minus contentOffset 130 gives 590 px.
        int nodeWidth = layoutWidth - contentOffset;
        // Set text color
        String messageColorEncoded = "#000000";

        holder.textView.setTextColor(Color.parseColor(messageColorEncoded));

        // Set Font
        ViewUtils.applyTextStyle(holder.textView, this.activity);
        ViewUtils.setTextSize(holder.textView, FontSettings.getMessageSize());
        // Text size is set from FontSettings first and then scaled against baseFontSize.
        ViewUtils.setScaledFontSize(holder.textView, baseFontSize, true);

        // The menu image and its layout carry the message in their tags, so the shared menu
        // listener knows which row was tapped.
        if (holder.contextMenuImg != null && holder.contextMenuImgLayout != null) {
            holder.contextMenuImg.setTag(item);
            holder.contextMenuImg.setBackground(null);
            holder.contextMenuImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_message_menu"));

            holder.contextMenuImgLayout.setTag(item);
            if (menuClickListener != null) {
                holder.contextMenuImg.setOnClickListener(this.menuClickListener);
                holder.contextMenuImgLayout.setOnClickListener(this.menuClickListener);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.contextMenuImgLayout
                        .getLayoutParams();
                if (params == null) {
                    Logger.warn("MENUPARAMS", "params null!");
                } else {
                    // Menu position depends on direction and grouping. Outgoing: right margin
                    // 3.5dp, top 8.75dp for a group start, else 1dp. Incoming: right is
                    // incomingMargin minus 6dp, plus 1dp for continuations, and top is 11dp for a
                    // group start. At density 2 an incoming group start gets right 100 - 12 = 88
                    // px and top 22 px.
                    float top = 1.0f;
                    int right = 0;
                    if (item.isOutgoing) {
                        right = ViewUtils.dpToPx(3.5f, this.activity);
                        top = (item.isGroupStart ? 8.75f : top);
                    } else {
                        right = incomingMargin - ViewUtils.dpToPx(6.0f, this.activity);
                        if (item.isGroupStart) {
                            top = 11.0f;
                        } else {
                            right += ViewUtils.dpToPx(1.0f, this.activity);
                        }
                    }

                    params.setMargins(0, ViewUtils.dpToPx(top, this.activity), right, 0);
                    holder.contextMenuImgLayout.setLayoutParams(params);
                }
            }
        }

        if (holder.dummyMenuImg != null) {
            holder.dummyMenuImg.setTag(item);
        }

        // Long presses on the bubble, and on text away from any link, are forwarded to the row
        // listener with the menu image as the view, so both look like a long press on the menu.
        final ImageView menuImg = holder.contextMenuImg;
        OnLongClickListener longClick = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (menuImg != null && itemLongClickListener != null) {
                    return itemLongClickListener.onLongClick(menuImg);
                }
                return false;
            }
        };

        holder.textLayout.setOnLongClickListener(longClick);
        // Any touch on the bubble clears highlights; returning false lets the touch carry on to
        // the long-click and text handlers.
        holder.textLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearHighlights();
                return false;
            }
        });

        // The bubble drawable is cast to NinePatchDrawable so its content padding can be read
        // below.
        NinePatchDrawable background = (NinePatchDrawable) ResourceUtils
                .getDrawable(activity, getBubbleDrawableId(item, isSelected(item)));

        DrawableHelper.setBackground(holder.textLayout, background);

        //.9png:
        Rect ninePatchPadding = new Rect();

        // A 7dp gap (14 px at density 2) is taken off the text width, and taken a second time for
        // attachments when the nine-patch reports padding.
        int twoSpaces = ViewUtils.dpToPx(7.0f, this.activity);

        int nodeTextWidth = nodeWidth;
        int nodeAttachmentsWidth;

        // With 20 px padding on each side: 590 - 40 - 14 = 536 px for text and 536 - 14 = 522 px
        // for attachments. Without padding both are 590 - 14 = 576 px.
        if (background.getPadding(ninePatchPadding)) {
            nodeTextWidth -= Math.abs(ninePatchPadding.left) + Math.abs(ninePatchPadding.right);

            nodeTextWidth = nodeTextWidth - twoSpaces;
            nodeAttachmentsWidth = nodeTextWidth - twoSpaces;
        } else {
            nodeTextWidth = nodeTextWidth - twoSpaces;
            nodeAttachmentsWidth = nodeTextWidth;
        }

        // The inner text width is stored on the message for later layout use.
        item.setTextWidth(nodeTextWidth);

        // Flag and reminder icons appear only for a favorite whose mark record exists, is enabled
        // and has a target. The star appears for any favorite.
        boolean showFlag = false;
        boolean showReminder = false;

        int markFavoriteLevel = 0;
        int markFavoriteReminderTime = -1;

        boolean inFavorite = FavoritesRepository.contains(123, item.forumId, item.messageId);
        MarkRecord inFavoriteInfo = null;
        try {
            if (inFavorite) {
                inFavoriteInfo = FavoriteStore
                        .findMark(new MarkQuery(item.forumId, item.messageId, "msgs_with_user"));
            }
            if (inFavoriteInfo != null && inFavoriteInfo.exists && inFavoriteInfo.enabled
                    && inFavoriteInfo.target != null) {
                showFlag = true;
                showReminder = true;

                // The attention level comes from the static map keyed by the mark target; a
                // missing entry counts as level 0.
                Integer level = Element.attentionLevels.get(inFavoriteInfo.target);
                if (level != null) {
                    markFavoriteLevel = level.intValue();
                } else {
                    markFavoriteLevel = 0;
                }

                // Reminder state is -1 for none, 0 for a future time, and 1 for due or past; a
                // stored time of 1000 seconds against a current 2000 gives 1. The result is then
                // raised to FavoriteStore.reminderTime for the target when that is larger.
                Integer remindertime = Element.reminderTimes.get(inFavoriteInfo.target);

                if (remindertime != null && remindertime > 0) {
                    markFavoriteReminderTime = (remindertime > System.currentTimeMillis() / 1000L ? 0 : 1);
                } else {
                    markFavoriteReminderTime = -1;
                }

                markFavoriteReminderTime = Math.max( //
                        markFavoriteReminderTime, //
                        FavoriteStore.reminderTime(inFavoriteInfo.target.type,
                                inFavoriteInfo.target.id) //
                );
            }
        } catch (Exception e) {
            // A failure while reading the mark is only logged; whatever flags were set so far are
            // kept and the row still binds.
            Logger.logException(e);
            Logger.warn("MLA", "markFavoriteInfo");
        }

        FlowLayout markDummy = null;
        View imgFlagLayout = null;
        ImageView imgFlag = null;
        View imgReminderLayout = null;
        ImageView imgReminder = null;
        View imgStarLayout = null;
        ImageView imgStarFlag = null;

        // Outgoing messages put their marks in the left column and incoming ones in the right, the
        // side away from the bubble.
        if (inFavorite) {
            if (item.isOutgoing) {
                markDummy = holder.dummyLeftLayout;

                if (showFlag) {
                    imgFlag = holder.flagLeftImg;
                    imgFlagLayout = holder.flagLeftLayout;
                }

                if (showReminder) {
                    imgReminder = holder.reminderLeftImg;
                    imgReminderLayout = holder.reminderLeftLayout;
                }

                imgStarFlag = holder.favoriteLeftImg;
                imgStarLayout = holder.favoriteLeftLayout;

            } else {
                markDummy = holder.dummyRightLayout;
                if (showFlag) {
                    imgFlag = holder.flagRightImg;
                    imgFlagLayout = holder.flagRightLayout;
                }

                if (showReminder) {
                    imgReminder = holder.reminderRightImg;
                    imgReminderLayout = holder.reminderRightLayout;
                }

                imgStarFlag = holder.favoriteRightImg;
                imgStarLayout = holder.favoriteRightLayout;
            }

            if (markDummy != null) {
                // The mark column wraps its icons onto at most three lines.
                markDummy.setMaxLinesCount(3);
            }
        }

        // Mark columns not chosen for this row are hidden, which matters for recycled rows that
        // showed a favorite before.
        if (!holder.dummyLeftLayout.equals(markDummy)) {
            holder.dummyLeftLayout.setVisibility(View.GONE);
        }

        if (!holder.dummyRightLayout.equals(markDummy)) {
            holder.dummyRightLayout.setVisibility(View.GONE);
        }

        // Reminder icons not in use have animation 111 stopped and their rotation reset to zero,
        // so a recycled row is not left spinning or tilted.
        if (!holder.reminderLeftImg.equals(imgReminder)) {
            ViewAnimations.updateTarget(111,
                    holder.reminderLeftImg, false, "user_msgs_fav_reminder",
                    this.activity);
            holder.reminderLeftImg.setPivotX(0);
            holder.reminderLeftImg.setPivotY(0);
            holder.reminderLeftImg.setRotation(0);
        }

        if (!holder.reminderRightImg.equals(imgReminder)) {
            ViewAnimations.updateTarget(111,
                    holder.reminderRightImg, false, "user_msgs_fav_reminder",
                    this.activity);
            holder.reminderRightImg.setPivotX(0);
            holder.reminderRightImg.setPivotY(0);
            holder.reminderRightImg.setRotation(0);
        }

        if (markDummy != null) {
            markDummy.setVisibility(View.VISIBLE);

            DrawableHelper.setBackground(markDummy,
                    (NinePatchDrawable) ResourceUtils.getDrawable(this.activity,
                            R.mipmap.bg_mark_params));
        }

        ViewUtils.dpToPx(5.0f, this.activity);
        // Attention levels 0 to 5 map to icon names; any other level keeps the gray default.
        if (imgFlagLayout != null && imgFlag != null) {
            String path = "vmg_atton_gray";

            switch (markFavoriteLevel) {
                case 0: {
                    path = "vmg_atton_gray";
                    break;
                }
                case 1: {
                    path = "vmg_atton_blue";
                    break;
                }
                case 2: {
                    path = "vmg_atton_black";
                    break;
                }
                case 3: {
                    path = "vmg_atton_yellow";
                    break;
                }
                case 4: {
                    path = "vmg_atton_red";
                    break;
                }
                case 5: {
                    path = "vmg_atton_green";
                    break;
                }
            }

            String _path = String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", path);
            Drawable d = ResourceUtils.getDrawable(_path);

            // A mutated copy of the looked-up drawable gives this view its own drawable state, so
            // changes to it do not spread to other views using the same resource.
            imgFlag.setImageDrawable(d.getConstantState().newDrawable().mutate());
            DrawableHelper.setBackground(imgFlag, null);
            imgFlag.setVisibility(View.VISIBLE);

            imgFlag.setTag(item);
            // The icon and its layout both carry the message tag and the attention listener, so
            // either can be tapped.
            imgFlag.setOnClickListener(attentionClickListener);

            imgFlagLayout.setVisibility(View.VISIBLE);

            imgFlagLayout.setTag(item);
            imgFlagLayout.setOnClickListener(attentionClickListener);
        }

        if (imgReminderLayout != null && imgReminder != null) {
            imgReminderLayout.setTag(item);
            imgReminder.setTag(item);

            // A state above 0 (due) animates the alarm. Any state of 0 or above shows the active
            // icon, and -1 shows the inactive one. A future reminder (0) therefore shows the
            // active icon without animation.
            boolean isReminder = markFavoriteReminderTime > 0;

            Drawable d = ResourceUtils
                    .getDrawable(String
                            .format("$user_image;@drawable;vmg_empty_scale=4f;%s",
                                    (markFavoriteReminderTime >= 0 ? "vmg_alarm"
                                            : "vmg_alarm_inactive")));

            imgReminder.setImageDrawable(d.getConstantState().newDrawable().mutate());
            DrawableHelper.setBackground(imgReminder, null);
            if (isReminder) {
                ViewAnimations.updateTarget(111, imgReminder,
                        true, "user_msgs_fav_reminder", this.activity);
            } else {
                ViewAnimations.updateTarget(111, imgReminder,
                        false, "user_msgs_fav_reminder", this.activity);
                imgReminder.setPivotX(0);
                imgReminder.setPivotY(0);
                imgReminder.setRotation(0);
            }
            imgReminder.setVisibility(View.VISIBLE);

            imgReminder.setOnClickListener(reminderClickListener);

            imgReminderLayout.setVisibility(View.VISIBLE);

            imgReminderLayout.setOnClickListener(reminderClickListener);
        }

        // The star shows for every favorite and routes taps to the flag listener with the message
        // as tag.
        if (imgStarLayout != null && imgStarFlag != null) {
            imgStarFlag.setVisibility(View.VISIBLE);

            imgStarLayout.setVisibility(View.VISIBLE);

            DrawableHelper.setBackground(imgStarFlag, null);

            imgStarFlag.setTag(item);
            imgStarFlag.setOnClickListener(flagClickListener);

            imgStarLayout.setTag(item);
            imgStarLayout.setOnClickListener(flagClickListener);
        }

        holder.attachmentsPanel.setVerticalOffset(ViewUtils.dpToPx(2.0f, this.activity));

        if (holder.attachmentsLayout != null && holder.attachmentsPanel != null) {
            final RelativeLayout attachmentsLayout = holder.attachmentsLayout;
            final FixedLineNumberLayout attachmentsPanel = holder.attachmentsPanel;
            final ForumMessage msg = item;
            // Whenever the panel is measured, its container width is reapplied from the message's
            // stored width and contentWidth. The listener is replaced on every bind, so it always
            // refers to the current message.
            attachmentsPanel.setMeasuredListener(new FixedLineNumberLayout.MeasuredListener() {
                @Override
                public void onMeasured(View v) {
                    if (v != null && v == attachmentsPanel) {
                        applyAttachmentWidth( //
                                attachmentsLayout, //
                                attachmentsPanel, //
                                msg.width, //
                                msg.contentWidth//
                                );
                    }
                }
            });

        }

        // Spans cached by an earlier bind; when they are present the whole parsing block below is
        // skipped.
        SpannableStringBuilder messageText = item.text;
        SpannableStringBuilder quotedMessageText = item.quote;
        Element quotedAuthor = item.quoteAuthor;
        ElementId quotedAuthorKey = item.quoteId;
        int quotedDate = item.quoteDate;

        ArrayList<Attachment> imgTmplAttachments = null;

        // Runs on a first bind, or on any bind after links were found. It parses the raw body,
        // cuts out and formats any quote, extracts attached files from a trailing JSON block, and
        // formats the rest into spans.
        if (messageText == null) {
            String msgBody = item.body;

            HashSet<String> links = new HashSet<String>();
            ArrayList<String> imgurls = new ArrayList<String>();

            // A server-blocked message gets a formatted notice line prepended before parsing, so
            // the notice renders as part of the text.
            if (item.isServerBlocked()) {
                msgBody = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n"
                        + msgBody;
            }

            // format quoted message
            if (quotedMessageText == null) {
                // Only the first quote is handled. Metadata runs from after the 7-character
                // "[quote " to the first "]", the quoted text from there to "[/quote]", and the
                // whole block, including the 8-character closing tag, is cut from the body. For
                // "[quote date=5]hi[/quote]rest" the metadata is "date=5", the quote is "hi" and
                // the body becomes "rest".
                int quoteEntity = msgBody.indexOf("[quote ");
                int quoteEnd = (quoteEntity >= 0 ? msgBody.indexOf("[/quote]", quoteEntity) : -1);

                String quote_string = "";
                if (quoteEnd > 0) {
                    int greater = msgBody.indexOf("]", quoteEntity);
                    if (greater < quoteEnd) {
                        quote_string = msgBody.substring(greater + 1, quoteEnd);
                        String quoted_metadata = msgBody.substring(quoteEntity + 7, greater);

                        msgBody = //
                                msgBody.substring(0, quoteEntity) + //
                                        msgBody.substring(quoteEnd + 8);

                        // parse quoted message metadata: msgid, sender, date
                        quoted_metadata = StringUtils.unescape(quoted_metadata);
                        // Metadata is a ";"-separated list: msgid sets the quoted message key,
                        // sender the quoted author, and date the quote time. Empty or unknown
                        // tokens are ignored, and values that fail their checks leave the
                        // message's own values in place.
                        StringUtils.Tokenizer m_tr = new StringUtils.Tokenizer(quoted_metadata);
                        String msgid_key = "msgid=";
                        String sender_key = "sender=";
                        String date_key = "date=";

                        while (!m_tr.isAtEnd()) {
                            String m_token = m_tr.nextToken(";");
                            if (m_token.length() > 0) {
                                if (m_token.startsWith(msgid_key)) {
                                    ElementId quoteId = //
                                            Element.parseId(m_token.replace(msgid_key, ""));
                                    // A parsed msgid replaces the message's quoteId only when both
                                    // type and id are non-negative.
                                    if (quoteId.type >= 0 && quoteId.id >= 0) {
                                        quotedAuthorKey = quoteId;
                                    }

                                } else if (m_token.startsWith(sender_key)) {
                                    ElementId el = Element.parseId(m_token.replace(
                                            sender_key, ""));
                                    // A sender needs a positive type and a non-negative id before
                                    // an element is created for it.
                                    if (el.type > 0 && el.id >= 0) {
                                        quotedAuthor = ElementFactory.create(el.id,
                                                el.type);
                                    }

                                } else if (m_token.startsWith(date_key)) {
                                    // An unparsable date becomes -1, and the quote time is later
                                    // shown only for a positive date.
                                    quotedDate = StringUtils.parseIntOr(
                                            m_token.replace(date_key, ""), -1);
                                }
                            }
                        }

                        String file_json_template = "[/files_json]";

                        // A quote ending in a files JSON block shows the text before the block,
                        // plus a line break when that text is non-empty. It then adds a short
                        // italic label: one wording for exactly one file, another for several, and
                        // nothing when the JSON has no files or does not parse.
                        if (quote_string.endsWith(file_json_template)) {
                            int jsonIndex = quote_string.lastIndexOf("[files_json]");
                            if (jsonIndex >= 0) {
                                String folder = quote_string.substring(0, jsonIndex);

                                if (jsonIndex > 0) {
                                    folder += "\r\n";
                                }
                                String folderTemplate = "[files_json]";

                                String json = quote_string.substring(jsonIndex + folderTemplate.length(),
                                        quote_string.length() - file_json_template.length());

                                JSONObject jo = JsonUtils.parseObject(json.trim());
                                JSONArray jarray = null;

                                String str = "";
                                if (jo != null) {
                                    jarray = JsonUtils.optArray(jo, "files", null);
                                    if (jarray != null && jarray.length() > 0) {
                                        if (jarray.length() == 1) {
                                            str = "[i]Файл[/i]";
                                        } else {
                                            str = "[i]Файлы[/i]";
                                        }
                                    }
                                }
                                quote_string = folder + str;
                            }
                        }

                        // The quote is formatted with the quote view's text size and paint, using
                        // half the attachment width as its width limits; 522 / 2 = 261 px.
                        float textWidth = holder.quoteText.getTextSize();
                        int width = nodeAttachmentsWidth / 2;

                        CharSequence formattedText = StringUtils.formatText( //
                                quote_string, //
                                textWidth, //
                                links, // links
                                width, //
                                width, //
                                null, //
                                null, //
                                -1,//
                                holder.quoteText.getPaint(), //
                                true//
                                );

                        if (formattedText instanceof SpannableStringBuilder) {
                            quotedMessageText = (SpannableStringBuilder) formattedText;
                        } else {
                            quotedMessageText = new SpannableStringBuilder(formattedText);
                        }
                        // Quote results are cached on the message only when formatting found no
                        // links. Otherwise the cached fields are cleared, so the quote is parsed
                        // again on the next bind.
                        if (links.size() > 0) {
                            item.quote = null;
                            item.quoteDate = -1;
                            item.quoteAuthor = null;
                            item.quoteId = null;
                        } else {
                            item.quote = quotedMessageText;
                            item.quoteDate = quotedDate;
                            item.quoteAuthor = quotedAuthor;
                            item.quoteId = quotedAuthorKey;
                        }
                    }
                }
            } else {
                // With a cached quote the block still has to be removed from the body, using the
                // same bounds as the parsing branch.
                int quoteEntity = msgBody.indexOf("[quote ");
                int quoteEnd = (quoteEntity >= 0 ? msgBody.indexOf("[/quote]", quoteEntity) : -1);
                if (quoteEnd > 0 && msgBody.indexOf("]", quoteEntity) < quoteEnd) {
                    msgBody = msgBody.substring(0, quoteEntity) + msgBody.substring(quoteEnd + 8);
                }
            }

            // process json message
            String files_json_template = "[/files_json]";
            // A body ending in "[/files_json]" carries a JSON object whose "files" array lists the
            // attachments.
            if (msgBody.endsWith(files_json_template)) {
                ArrayList<Attachment> attachments = null;
                int jsonIndex = msgBody.lastIndexOf("[files_json]");
                if (jsonIndex >= 0) {
                    String folderTemplate = "[files_json]";
                    String json = msgBody.substring(jsonIndex + folderTemplate.length(),
                            msgBody.length() - files_json_template.length());

                    JSONObject jo = JsonUtils.parseObject(json.trim());
                    JSONArray jarray = null;

                    if (jo != null) {
                        jarray = JsonUtils.optArray(jo, "files", null);

                        if (jarray != null) {
                            try {
                                for (int i = 0; i < jarray.length(); ++i) {
                                    JSONObject obj = null;
                                    if ((obj = jarray.getJSONObject(i)) != null) {
                                        String fileExt = JsonUtils.getString(obj, "file_ext", "");
                                        int fileSize = JsonUtils.getInt(obj, "file_size", 0);
                                        String fileUrl = JsonUtils.getString(obj, "file_url", "");
                                        String fileInfoUrl = JsonUtils.getString(obj,
                                                "file_info_url", "");
                                        String fileName = JsonUtils.getString(obj, "file_name", "");
                                        String fileDeleteUrl = JsonUtils.getString(obj,
                                                "file_delete", "");
                                        // An entry is kept only with a file name and either a url
                                        // or an info url; other entries are skipped.
                                        if ((fileUrl.length() > 0 || fileInfoUrl.length() > 0)
                                                && fileName.length() > 0) {
                                            Attachment attachment = new Attachment();

                                            attachment.name = fileName;
                                            attachment.url = fileUrl;
                                            attachment.infoUrl = fileInfoUrl;
                                            attachment.size = fileSize;
                                            attachment.ext = fileExt;
                                            attachment.deleteUrl = fileDeleteUrl;

                                            if (attachments == null) {
                                                attachments = new ArrayList<Attachment>();
                                            }

                                            attachments.add(attachment);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // stop reading at the first malformed entry
                            }
                        }
                    }
                    // A block at the very start means the message holds only files, so the text
                    // view is hidden; otherwise the text before the block becomes the body.
                    imgTmplAttachments = attachments;
                    if (jsonIndex == 0) {
                        item.textHidden = true;
                        msgBody = "";
                    } else if (jsonIndex > 0) {
                        item.textHidden = false;
                        msgBody = String.format("%s", //
                                msgBody.substring(0, jsonIndex));
                    }
                }
            }

            // A link prefix built from the forum and message ids goes to the formatter, along with
            // the image URL list the formatter fills.
            String linkPrefix = UrlBuilder.forElement(null, item.forumId, item.messageId);

            float textWidth = holder.textView.getTextSize();
            int width = nodeAttachmentsWidth / 2;

            CharSequence formattedText = StringUtils.formatText( //
                    msgBody, //
                    textWidth, //
                    links, // links
                    width, //
                    width, //
                    imgurls, //
                    linkPrefix, //
                    -1,//
                    holder.textView.getPaint(), //
                    true//
                    );

            if (formattedText instanceof SpannableStringBuilder) {
                messageText = (SpannableStringBuilder) formattedText;
            } else {
                messageText = new SpannableStringBuilder(formattedText);
            }

            // Image URLs are copied onto the message only when some were found, and attachments
            // only when the list is non-empty.
            item.hasImages = imgurls.size() > 0;

            if (imgurls.size() > 0) {
                item.imageUrls = new ArrayList<String>();
                item.imageUrls.addAll(imgurls);
            }

            if (imgTmplAttachments != null) {
                if (imgTmplAttachments.size() > 0) {
                    item.attachments = new ArrayList<Attachment>();
                    item.attachments.addAll(imgTmplAttachments);
                }
            }

            // The tagged image URL string is rebuilt on every parse, so getImageUrls reflects the
            // latest body.
            storeImageUrls(item, imgurls);

            // imageCount is set from the size of the links set the formatter filled.
            item.imageCount = links.size();

            // As with the quote, the formatted text is cached only when no links were collected.
            // Collected links go to pendingLinks, and the message is parsed again on later binds.
            if (links.size() > 0) {
                item.text = null;
            } else {
                item.text = messageText;
            }

            this.pendingLinks.addAll(links);
        }

        // A quote counts only when it has at least one character.
        final boolean hasReply = (quotedMessageText != null && quotedMessageText.length() > 0);

        if (holder.quoteLayout != null) {
            if (hasReply) {
                // Quote text and author use 90% of the message font size, and the quote time uses
                // 90% of the small size.
                final float fontSize = (FontSettings.getMessageSize() * 0.90f);
                float smallAuthorFontSize = (FontSettings.getSmallSize() * 0.90f);
                int quotedFontColor = BundleUtils.quoteTextColor;

                if (holder.quoteText != null) {
                    ViewUtils.applyTextStyle(holder.quoteText, null);
                    ViewUtils.setTextSize(holder.quoteText, fontSize);
                    holder.quoteText.setLinkTextColor(Color.parseColor("#002880"));
                    holder.quoteText.setTextColor(quotedFontColor);
                    holder.quoteText.setText(quotedMessageText);
                }

                if (holder.quoteSenderName != null && quotedAuthor != null) {
                    ViewUtils.applyTextStyle(holder.quoteSenderName, null);
                    holder.quoteSenderName.setTypeface(holder.quoteSenderName.getTypeface(), Typeface.BOLD);
                    ViewUtils.setTextSize(holder.quoteSenderName, fontSize);
                    // The quoted author is loaded before its display name is read.
                    core.ServiceManager.ensureLoaded(quotedAuthor);
                    holder.quoteSenderName.setText(quotedAuthor.displayName());
                    holder.quoteSenderName.setTextColor(quotedFontColor);

                    // With a sender listener, the quote's top line and name carry the quote tag
                    // and the listener. Without one, their tags and handlers are cleared, which
                    // recycled rows need.
                    if (this.senderClickListener != null) {
                        if (holder.quoteTopLine != null) {
                            holder.quoteTopLine.setTag(quoteTag(quotedAuthorKey, quotedDate));
                            holder.quoteTopLine.setOnClickListener(this.senderClickListener);
                        }

                        holder.quoteSenderName.setTag(quoteTag(quotedAuthorKey, quotedDate));
                        holder.quoteSenderName.setOnClickListener(this.senderClickListener);

                    } else {
                        if (holder.quoteTopLine != null) {
                            holder.quoteTopLine.setTag(null);
                            holder.quoteTopLine.setOnClickListener(null);
                        }
                        holder.quoteSenderName.setTag(null);
                        holder.quoteSenderName.setOnClickListener(null);
                    }
                }
                // The quote time appears only for a positive date, and is clickable only when an
                // author was found.
                if (holder.quoteTime != null && quotedDate > 0) {
                    ViewUtils.applyTextStyle(holder.quoteTime, null);
                    ViewUtils.setTextSize(holder.quoteTime, smallAuthorFontSize);
                    holder.quoteTime.setTextColor(quotedFontColor);
                    String time = StringUtils.formatTime(item.dateFormat, quotedDate);
                    holder.quoteTime.setText(time);

                    holder.quoteTime.setTag(quotedAuthor != null ? quoteTag(quotedAuthorKey,
                            quotedDate) : null);
                    holder.quoteTime.setOnClickListener(quotedAuthor != null ? this.senderClickListener
                            : null);
                }
            }

            // The tag and click handler on the quote block and its text are set or cleared
            // together with the block's visibility, so a recycled row never keeps an old quote
            // target.
            if (hasReply) {
                holder.quoteLayout.setTag(quoteTag(quotedAuthorKey, quotedDate));

                if (holder.quoteText != null) {
                    holder.quoteText.setTag(quoteTag(quotedAuthorKey, quotedDate));
                }
            } else {
                if (holder.quoteText != null) {
                    holder.quoteText.setTag(null);
                }
                holder.quoteLayout.setTag(null);
            }

            holder.quoteLayout.setOnClickListener(hasReply ? senderClickListener : null);

            if (holder.quoteText != null) {
                holder.quoteText.setOnClickListener(hasReply ? senderClickListener : null);
            }

            holder.quoteLayout.setVisibility(hasReply ? View.VISIBLE : View.GONE);
        }

        holder.textView.setText(messageText);
        ViewUtils.refreshTextLayout(holder.textView);

        // Postfix: the date with two leading spaces, plus a trailing space when a status icon
        // follows. An AbsoluteSizeSpan in the small font's pixel size covers all of it, and
        // EXCLUSIVE_INCLUSIVE makes text appended at the end take the same size.
        final String date = "  " + item.formatDate(false);

        boolean showStatusIcon = hasStatusIcon(item);
        String dateText = date + (showStatusIcon ? " " : "");

        SpannableStringBuilder postfixText = new SpannableStringBuilder(dateText);
        // Small font size converted from sp to whole pixels; it is shared by the span and the text
        // view's postfix size.
        int res = (int) ViewUtils.spToPx(FontSettings.getSmallSize(), this.activity);

        postfixText.setSpan(new AbsoluteSizeSpan(res), 0, dateText.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        Drawable statusIcon = null;
        Drawable sendingIcon = null;

        boolean isSending = false;

        // status icon
        if (showStatusIcon) {
            // The icon size is looked up once and kept in fields for all later rows.
            if (statusIconWidth < 0) {
                this.statusIconWidth = (int) ResourceUtils.getDimension(0.2f, true);
            }
            if (statusIconHeight < 0) {
                this.statusIconHeight = (int) ResourceUtils.getDimension(0.2f, false);
            }

            // Each row gets a mutated copy of the status icon, and setBounds gives it the size it
            // is drawn at.
            statusIcon = ResourceUtils.getDrawable(item.getStatusIconName());
            if (statusIcon != null) {
                statusIcon = statusIcon.getConstantState().newDrawable().mutate();
                statusIcon.setBounds(0, 0, statusIconWidth, statusIconHeight);
            }

            // For an undelivered message, a second "sending" icon is prepared when it is sending,
            // or when its send status is negative and it is not server-blocked.
            if (!item.isDelivered()) {
                isSending = item.isSending() || (item.sendStatus < 0 && !item.isServerBlocked());
                if (isSending) {
                    sendingIcon = ResourceUtils.getDrawable("@drawable;vmg_status_message_sending");
                    if (sendingIcon != null) {
                        sendingIcon = sendingIcon.getConstantState().newDrawable().mutate();
                        sendingIcon.setBounds(0, 0, statusIconWidth, statusIconHeight);
                    }
                    isSending = true;
                }
            }
        }

        boolean expanded = item.expanded;
        int count_lines = item.lineCount;
        boolean show_expand = false;
        // hasAttachments is also true for a text-hidden message, which moves the time out of the
        // text even when no attachment was parsed.
        boolean hasImages = item.imageUrls != null && item.imageUrls.size() > 0;
        boolean hasAttachments = item.textHidden || //
                (item.attachments != null && item.attachments.size() > 0);

        // The line count is measured once per message against the inner text width and cached. A
        // single-line message without images or attachments also caches its pixel width; one with
        // them stores -1.
        if (!expanded) {
            if (count_lines < 0) {
                TextPaint text_paint = holder.textView.getPaint();
                count_lines = ViewUtils.countLines(messageText, text_paint, nodeTextWidth);
                item.lineCount = count_lines;
                if (count_lines == 1) {
                    if (!hasImages && !hasAttachments) {
                        item.lineWidth = ViewUtils.measureTextWidth(messageText, text_paint);
                    } else {
                        item.lineWidth = -1;
                    }
                }
            }
            // Fifteen or more lines make the message expandable, and a collapsed expandable row
            // shows at most 10 lines. A 20-line message shows 10 until the arrow is tapped.
            if (count_lines >= 15) {
                item.expandable = true;
                show_expand = true;
            }
        }

        int contentWidth = 0;
        // A single line of known width gets 5dp more right padding if it still fits: at density 2
        // a 200 px line within 536 px gets padding 14 + 10 = 24 px.
        boolean extend_lines = count_lines == 1 && item.lineWidth > 0;

        if (extend_lines) {
            int inc = ViewUtils.dpToPx(5.0f, this.activity);
            if (item.lineWidth + inc <= nodeTextWidth) {
                contentWidth += inc;
            }
        }
        if (holder.contentLayout != null) {
            holder.contentLayout.setPadding(0, 0, twoSpaces + contentWidth, 0);
        }

        // forceCollapsed turns the 10-line limit off for this bind; tapping the arrow clears the
        // flag.
        if (item.forceCollapsed) {
            show_expand = false;
        }

        // set lines
        if (show_expand) {
            holder.textView.setMinLines(1);
            holder.textView.setMaxLines(10);
        } else {
            holder.textView.setMinLines(0);
            holder.textView.setMaxLines(Integer.MAX_VALUE);
        }

        int offset = 0;

        // set onClick arrow/text
        if (holder.moreImgLayout != null) {
            // The arrow row shows for every expandable message, expanded or not.
            holder.moreImgLayout.setVisibility(item.expandable ? View.VISIBLE : View.GONE);

            if (holder.moreImg != null && item.expandable) {

                int off = ViewUtils.dpToPx(2.0f, this.activity);
                // The arrow's height is measured once. The arrow layout then gets a negative top
                // margin of that height so it overlaps the bubble's bottom, and the text view
                // reserves 2dp plus that height (offset) for it.
                if (moreImgHeight < 0) {
                    holder.moreImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    moreImgHeight = holder.moreImg.getMeasuredHeight();
                }
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                lparams.setMargins(0, -1 * moreImgHeight, 0, 0);
                holder.moreImgLayout.setLayoutParams(lparams);
                holder.moreImgLayout.setPadding(holder.moreImgLayout.getPaddingLeft(), off,
                        holder.moreImgLayout.getPaddingRight(), holder.moreImgLayout.getPaddingBottom());

                offset = off + moreImgHeight;

                // Rotation is 0 while limited to 10 lines and 180 otherwise; the click handler
                // below uses the same rule.
                holder.moreImg.setRotation(show_expand ? 0 : 180);
            }

            final ImageView _l = holder.moreImg;
            final ForumMessage ref = item;
            final TextViewWithPostfix _t = holder.textView;

            // Toggling sets the line limits directly on the bound text view and stores the new
            // expanded state. It also clears forceCollapsed and sends the message with the
            // conversation id through ActivityMessenger.
            holder.moreImgLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && ref.expandable) {
                        boolean expanded = ref.expanded;

                        if (_t != null) {
                            if (expanded) {
                                _t.setMinLines(1);
                                _t.setMaxLines(10);
                            } else {
                                _t.setMinLines(0);
                                _t.setMaxLines(Integer.MAX_VALUE);
                            }
                        }

                        ref.expanded = !expanded;
                        ref.forceCollapsed = false;

                        if (_l != null) {
                            _l.setRotation(ref.expanded ? 180 : 0);
                        }

                        ActivityMessenger.send(142, 2, conversationId, ref);
                    }
                }
            });
        }

        // Messages with attachments or hidden text show the time in the separate panel below
        // instead of as a postfix inside the text.
        boolean hasPostfix = !hasAttachments;

        holder.textView.setSelected(false);
        holder.textView.setVisibility(item.textHidden ? View.GONE : View.VISIBLE);

        holder.textView.resetLayout();

        holder.textView.setMaxAvailableWidth(nodeTextWidth);
        holder.textView.setCorrespondingMsgItem(item);

        holder.textView.setMoreBtnSize(offset);

        if (hasPostfix) {
            holder.textView.setPostfixTextSize(res);
            holder.textView.setPostfixTextColor("#ACB5DD");
            holder.textView.setPostfixText(postfixText);
            holder.textView.setStatusIcons( //
                    statusIcon, //
                    statusIconWidth, //
                    statusIconHeight, //
                    sendingIcon, //
                    isSending//
                    );
            holder.textView.showPostfix();
        } else {
            holder.textView.hidePostfix();
        }

        Layout text_layout = holder.textView.getLayout();
        if (text_layout != null) {
            Logger.warn("FIRSTLINE", "lay not null");
        }

        holder.textView.setLinksClickable(true);

        // Clearing here drops any link selection left over from another row, since the selection
        // holder is shared.
        clearSelection();

        final OnLongClickListener finalClickListener = longClick;
        // Link taps are resolved by hand from the touch position, not by default link handling.
        holder.textView.setMovementMethod(LinkMovementProvider.getMovementMethod( //
                this.activity,
                new LinkMovementProvider.ClickHandler() {
                    @Override
                    public void onLinkClick(LinkMovementProvider.ClickEvent event, boolean longClick) {
                        if (event == null)
                            return;

                        Rect dispRect = new Rect();
                        TextView widget = event.widget;
                        widget.getGlobalVisibleRect(dispRect);

                        int screenX = (int) event.screenX;
                        int screenY = (int) event.screenY;

                        // Touch coordinates become text coordinates by removing the view's padding
                        // and adding its scroll; they are then mapped to a line and a character
                        // offset.
                        int x = (int) event.x - widget.getTotalPaddingLeft();
                        int y = (int) event.y - widget.getTotalPaddingTop();
                        float exactX = event.x - widget.getTotalPaddingLeft() * 1.0f;

                        x += widget.getScrollX();
                        y += widget.getScrollY();
                        exactX += widget.getScrollX() * 1.0f;

                        final Spannable buffer = event.buffer;

                        Layout layout = widget.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, exactX);

                        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                        if (link.length != 0) {
                            URLSpan target = null;
                            // When several URL spans cover the offset, each candidate's horizontal
                            // extent is compared with x. A span whose end position is 0, or left
                            // of its start because it wraps onto another line, accepts any x at or
                            // after its start. A single span is accepted without the check.
                            boolean strict = (link.length > 1);
                            boolean found = false;

                            for (int i = 0; !found && i < link.length; i++) {
                                URLSpan span = link[i];
                                int span_start = buffer.getSpanStart(span);
                                if (span_start <= off) {
                                    int span_end = buffer.getSpanEnd(span);
                                    if (span_end >= off) {
                                        if (strict) {
                                            double start = layout.getPrimaryHorizontal(span_start);
                                            double end = layout.getPrimaryHorizontal(span_end);
                                            found = (end <= 0 || end < start) ? //
                                                    (x < start ? false : true) : //
                                                    (x >= start && x < end);
                                        } else {
                                            found = true;
                                        }
                                        if (found) {
                                            target = span;
                                        }
                                    }
                                }
                            }
                            String url = null;

                            if (target != null) {
                                url = target.getURL();

                                // URLs that neither start with the fixed prefix string nor are
                                // known to ActivityNames are wrapped by ExternalLinks before use.
                                boolean isExternal = //
                                        url != null &&
                                                (!url.startsWith("TalvovanAppUrlPrefix") && //
                                                !ActivityNames.isKnownUrl(url));

                                url = (isExternal ? ExternalLinks.wrapUrl(url) : url);
                            }

                            if (selectionHolder != null && selectionHolder.spannable != null) {
                                Selection.setSelection(selectionHolder.spannable, 0, 0);
                                selectionHolder.spannable = null;
                            }

                            // A short tap opens the URL in ImageViewer at the touch point. A long
                            // press selects the last span found at the offset, remembers the text
                            // for clearSelection and shows a preview.
                            if (!longClick) {
                                ImageViewer.open( //
                                        url, //
                                        activity, //
                                        widget, //
                                        screenX, //
                                        screenY, //
                                        false//
                                        );

                            } else {
                                int spanStart = buffer.getSpanStart(link[link.length - 1]);
                                int spanEnd = buffer.getSpanEnd(link[link.length - 1]);

                                Selection.setSelection(buffer, spanStart, spanEnd);
                                selectionHolder.spannable = buffer;

                                ImageViewer.showPreview( //
                                        url, //
                                        activity, //
                                        widget, //
                                        screenX, //
                                        screenY//
                                        );
                            }
                            return;
                        }

                        // A touch outside any link clears the tracked selection, and a long press
                        // falls through to the row's long-click handler.
                        if (selectionHolder != null && selectionHolder.spannable != null) {
                            Selection.setSelection(selectionHolder.spannable, 0, 0);
                            selectionHolder.spannable = null;
                        }
                        if (longClick && finalClickListener != null) {
                            finalClickListener.onLongClick(null);
                        }
                    }
                }
            ));

        holder.textView.setFocusable(true);
        holder.textView.setLinkTextColor(Color.parseColor("#002880"));

        boolean all = true;

        // The date header is filled only when requested, but its layout's visibility is set either
        // way, which hides old headers on recycled rows.
        if (item.showDateHeader) {
            ViewUtils.applyTextStyle(holder.dateText, this.activity);
            float fontSize = FontSettings.getMessageSize();
            ViewUtils.setTextSize(holder.dateText, fontSize);
            holder.dateText.setText(item.formatDate(all));
            ViewUtils.applyTextStyle(holder.dateText, this.activity);

            holder.dateText.setVisibility(View.VISIBLE);
        }

        holder.dateLayout.setVisibility(item.showDateHeader ? View.VISIBLE : View.GONE);

        // An undelivered message with an attention, reminder or favorite mark gets a light green
        // row background; every other row is transparent.
        boolean needBgColor = !item.isDelivered() && //
                (item.isAttention() || item.isReminder() || item.isFavorite());

        if (needBgColor) {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
        } else {
            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        if (holder.infoBgLayout != null) {
            holder.infoBgLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        int originalNodeWidth = 0;

        // For a message with an original author, the avatar, name and original date are shown. The
        // layout is then measured, and its width, limited by the message width through
        // applyLinearWidth, starts originalNodeWidth.
        if (holder.originalAuthorLayout != null && holder.originalAuthorImg != null
                && holder.originalAuthorName != null && holder.originalSendDate != null) {
            boolean hasOriginalAuthor = item.hasOriginalAuthor();
            holder.originalAuthorLayout.setVisibility(hasOriginalAuthor ? View.VISIBLE : View.GONE);

            if (hasOriginalAuthor) {
                core.ServiceManager.ensureLoaded(item.originalAuthor);

                Drawable bmp = AvatarLoader.getAvatarDrawable((BlacklistUser) item.originalAuthor, true);
                holder.originalAuthorImg.setImageDrawable(bmp);

                final ForumMessage msg = item;
                // Tapping the avatar opens that author's profile.
                holder.originalAuthorImg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.openUserProfile(activity, msg.originalAuthor);
                    }
                });
                ViewUtils.applyTextStyle(holder.originalAuthorName, this.activity);
                ViewUtils.setTextSize(holder.originalAuthorName, FontSettings.getTitleTextSize());
                holder.originalAuthorName.setText(item.originalAuthor.displayName());

                ViewUtils.applyTextStyle(holder.originalSendDate, this.activity);
                float small = FontSettings.getSmallSize();
                ViewUtils.setTextSize(holder.originalSendDate, small);
                holder.originalSendDate.setText(StringUtils.formatDate(item.originalDate, false, false));

                holder.originalAuthorLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                int measuredWidth = holder.originalAuthorLayout.getMeasuredWidth();
                originalNodeWidth = applyLinearWidth(holder.originalAuthorLayout, item.width, measuredWidth);
            }
        }

        clearAttachments(holder.attachmentsLayout, holder.attachmentsPanel);

        int countSum = 0;
        int firstIndentWidth = 0;
        int maxContentWidth = -1;

        // Each attachment view is measured. firstIndentWidth ends up holding the last view's width
        // and maxContentWidth the widest: widths 300 then 180 give 180 and 300.
        if (item.attachments != null && item.attachments.size() > 0) {
            for (int i = 0; i < item.attachments.size(); ++i) {
                Attachment attachment = item.attachments.get(i);
                if (attachment != null) {
                    final BaseActivity activity = this.activity;
                    final ImageView imageRef = menuImg;

                    View attachmentView = createAttachmentView(activity, attachment, //
                            new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // A long press on an attachment clicks the menu image, so it
                                    // opens the same menu as the row.
                                    if (imageRef != null) {
                                        imageRef.performClick();
                                        return true;
                                    }
                                    return false;
                                }
                            },
                            //
                            countSum > 0//
                            );

                    if (attachmentView != null) {
                        attachmentView.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        firstIndentWidth = attachmentView.getMeasuredWidth();
                        if (firstIndentWidth > maxContentWidth) {
                            maxContentWidth = firstIndentWidth;
                        }

                        holder.attachmentsPanel.addView(attachmentView);
                        countSum++;
                    }
                }
            }

            // The content width is the wider of the original-author header and the widest
            // attachment; it is saved on the message and read again by the measured listener.
            if (maxContentWidth > originalNodeWidth) {
                originalNodeWidth = maxContentWidth;
            }

            if (countSum > 0) {
                holder.attachmentsPanel.setVisibility(View.VISIBLE);
                applyAttachmentWidth(holder.attachmentsLayout, holder.attachmentsPanel, nodeTextWidth,
                        originalNodeWidth);
            }
        }

        item.contentWidth = originalNodeWidth;

        // The separate time panel is shown only when there is no postfix.
        holder.timeStatusLayout.setVisibility(hasPostfix ? View.GONE : View.VISIBLE);

        if (!hasPostfix) {
            // The panel copies the message typeface and the postfix spans, so it looks like the
            // inline time.
            holder.timeText.setTypeface(holder.textView.getTypeface());
            holder.timeText.setText(postfixText);
            holder.timeText.setTextColor(Color.parseColor("#ACB5DD"));

            // While sending, the status image shows the sending icon with animation 555 running.
            // Otherwise the animation is stopped, rotation is reset and the status icon is shown.
            if (statusIcon != null || (sendingIcon != null && isSending)) {
                ViewUtils.setSize(holder.statusImg, statusIconWidth, statusIconHeight);

                if (isSending) {
                    holder.statusImg.setImageDrawable(sendingIcon);
                    ViewAnimations.updateTarget(555,
                            holder.statusImg, true, "msg.getstatus",
                            this.activity);
                } else {
                    ViewAnimations.updateTarget(555,
                            holder.statusImg, false, "msg.getstatus",
                            this.activity);
                    holder.statusImg.setPivotX(0);
                    holder.statusImg.setPivotY(0);
                    holder.statusImg.setRotation(0);
                    holder.statusImg.setImageDrawable(statusIcon);
                }
                holder.statusImg.setVisibility(View.VISIBLE);
            } else {
                holder.statusImg.setVisibility(View.GONE);
            }

            LinearLayout dateDockPanel = holder.timeStatusLayout;

            // UNSPECIFIED specs measure the panel at its natural size, so its width and height can
            // be compared with the attachment widths.
            dateDockPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int dateDockPanelNodeWidth = dateDockPanel.getMeasuredWidth();
            int dateDockPanelNodeHeight = dateDockPanel.getMeasuredHeight();

            // a negative top margin puts the date next to the last attachment line
            int topMargin;
            // Chooses between docking the time beside the last attachment (a negative top margin
            // equal to the panel height) and giving it its own line (0). When attachments fill the
            // width, it docks if the last width plus the panel fits. For alignment 1 it docks if
            // that sum fits and widens contentWidth to it. Otherwise it docks if min(width,
            // widest) minus the last width holds the panel; 400 - 300 = 100 < 120 gives it its own
            // line.
            if (maxContentWidth >= nodeTextWidth) {
                if (firstIndentWidth + dateDockPanelNodeWidth > nodeTextWidth) {
                    topMargin = 0;
                } else {
                    topMargin = -dateDockPanelNodeHeight;
                }
                dateDockPanelNodeWidth = 0;
            } else if (item.getAlignment() == 1) {
                int sum = (firstIndentWidth + dateDockPanelNodeWidth);
                if (sum < nodeTextWidth) {
                    topMargin = -dateDockPanelNodeHeight;

                    if (sum > item.contentWidth) {
                        item.contentWidth = sum;
                    }
                } else {
                    topMargin = 0;
                    dateDockPanelNodeWidth = 0;
                }
            } else {
                if (Math.min(nodeTextWidth, maxContentWidth) - firstIndentWidth < dateDockPanelNodeWidth) {
                    topMargin = 0;
                } else {
                    topMargin = -dateDockPanelNodeHeight;
                }
                dateDockPanelNodeWidth = 0;
            }
            // Only the docked alignment-1 case keeps a positive panel width, and then the
            // container is resized to the widened contentWidth.
            if (dateDockPanelNodeWidth > 0) {
                applyAttachmentWidth(holder.attachmentsLayout, holder.attachmentsPanel, nodeTextWidth,
                        item.contentWidth);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dateDockPanel
                    .getLayoutParams();
            if (params != null) {
                params.setMargins(0, topMargin, 0, 0);
                dateDockPanel.setLayoutParams(params);
            }
        }

        // Layout is requested after all the size changes, and highlights are cleared so none carry
        // over to the rebound row.
        holder.totalLayout.requestLayout();
        clearHighlights();

        return view;
    }

    /**
     * A message is selected when its forum and message ids are in selectedKeys; a null message or
     * an empty set gives false without a lookup.
     */
    public boolean isSelected(ForumMessage fm) {
        if (fm == null) return false;
        if (selectedKeys.size() == 0) return false;
        return selectedKeys.contains(fm.forumId, fm.messageId);
    }

    /**
     * Ids are stable because getItemId derives them from each message's own ids.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returns the tagged URL string built by storeImageUrls, or null when the key is null or no
     * images are recorded for it.
     */
    public String getImageUrls(ElementId key) {
        if (key == null) return null;
        return imageUrlsByKey.get(key);
    }

    /**
     * The pending listener is cleared before it runs, so it fires once after being set, and a
     * notifyDataSetChanged made from inside it does not run it again.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (notifyListener != null) {
            OnClickListener listener = notifyListener;
            notifyListener = null;
            listener.onClick(null);
        }
    }

    public void setNotifyListener(OnClickListener listener) {
        this.notifyListener = listener;
    }

    /**
     * Fires the change listener only for a non-null, updatable message, and reports whether it
     * fired.
     */
    public boolean tryFireChange(ForumMessage target) {
        if (target == null || !(target.isUpdatable())) {
            return false;
        }
        fireChangeListener();
        return true;
    }

}
