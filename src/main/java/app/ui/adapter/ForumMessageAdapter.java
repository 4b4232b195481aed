/*
 * Turns a list of ForumMessage items into list rows built from one recycled layout. getView
 * inflates a row or reuses one, keeps the row's child views in a ViewHolder, and sets the avatar
 * and the optional reposter overlay. It then sets the date header and a nine-patch bubble
 * background picked by selection and read-filter match. After that it hands the holder and the
 * computed content width to the item's bind, and finally sets a minimum row height summed from the
 * pieces it placed. Static caches keep nine-patch paddings per drawable id and are shared by every
 * adapter; the tags set and imageTagsByKey grow as rows are bound. A one-shot callback can be
 * queued to run right after the next notifyDataSetChanged.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.about.FontSettings;
import app.animation.DrawableHelper;
import app.animation.ImageViewer;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.animation.Logger;
import app.animation.Logger.ElementId;
import app.marks.BaseFragment;

import model.Element;

import app.text.StringUtils;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000040891.utils.FlowLayout;
import ru.talvovan.app_288000040891.utils.TextViewWithPostfix;

/**
 * The adapter keeps the caller's list by reference, not a copy, so getCount and getItem see that
 * list's current contents; getCount throws if it was passed as null.
 */
public class ForumMessageAdapter extends BaseLayoutAdapter
{
    /**
     * Passed to each item's bind; the default instance that getView creates opens the clicked link
     * with ImageViewer.open.
     */
    public interface LinkClickListener
    {
        void onLinkClicked(String link);
    }

    /**
     * Receives the image URLs found for one element; the default instance turns them into a tag
     * string stored in imageTagsByKey, or removes the entry when the list is empty.
     */
    public interface ImageUrlListener
    {
        void onImagesLoaded(int elementType, int elementId, ArrayList<String> imgUrls);
    }

    /**
     * Called from setMessageSelected only when the message reports that its selection actually
     * changed, with the new state.
     */
    public interface SelectionListener
    {
        void onSelectionChanged(boolean selected);
    }

    /**
     * Holds the child views found once per inflated row and is stored as the row's tag, so
     * recycled rows skip the findViewById lookups; getView null-checks most of these before use.
     */
    public static final class ViewHolder {
        ImageView userImage;
        RelativeLayout reposterLayout;
        ImageView reposterImage;
        ImageView repostIconImage;
        LinearLayout dateLayout;
        LinearLayout mainLayout;
        /**
         * The bubble that gets the nine-patch background and a negative left margin in getView.
         */
        public LinearLayout actualLayout;
        LinearLayout lastLineLayout;
        ImageView quoteImage;
        TextView dateText;
        LinearLayout contentTotalView;
        LinearLayout contentTopLine;
        TextView senderName;
        ImageView linkImage;
        ImageView pinnedImage;
        ImageView favoriteImage;
        ImageView menuImage;
        ImageView dummyMenu;//заглушка на три точки меню справа
        ImageButton menuButton;
        LinearLayout quoteView;
        ImageView quoteLineImage;
        LinearLayout quoteContent;
        LinearLayout quoteContentTopLine;
        TextView quoteSenderName;
        TextView quoteTimeValue;
        TextView quoteTextValue;

        FlowLayout quoteAttachments;
        FixedLineNumberLayout quoteFiles;

        LinearLayout standardContentLayout;
        TextViewWithPostfix standardContentTextView;
        LinearLayout standardClosedMaterialLayout;
        TextView standardClosedMaterialText;
        TextView standardClosedMaterialLink;
        ImageView standardDummyImage;
        LinearLayout standardMoreLayout;
        ImageView standardMoreImage;
        FlowLayout standardAttachmentsLayout;
        FixedLineNumberLayout standardFilesLayout;
        LinearLayout specialContentLayout;
        ImageView specialTypeDateIcon;
        LinearLayout specialTypeDateLayout;
        TextView specialTypeText;
        TextView specialDateText;
        ImageView specialTitleImage;
        TextView specialTitleText;
        TextViewWithPostfix specialContentTextView;
        LinearLayout specialClosedMaterialLayout;
        TextView specialClosedMaterialText;
        TextView specialClosedMaterialLink;
        ImageView specialDummyImage;
        RelativeLayout specialMoreLayout;
        ImageView specialMoreImage;

        LinearLayout specialCommentLayout;
        TextView specialCommentText;

        LinearLayout answerView;
        ImageView answerLineImage;
        LinearLayout answerContent;
        TextView answerTextValue;
    }

    /**
     * The caller's list; positions passed to getItem and getView index straight into it.
     */
    private ArrayList<ForumMessage> items = null;
    private BaseFragment spanHelper;
    /**
     * Collects tokens parsed from String tags that bind leaves on contentTotalView; this class
     * clears it only in the constructor, so it grows across all bound rows and duplicates merge.
     */
    public HashSet<String> tags = new HashSet<>();
    /**
     * Click handlers are stored as given and attached to row views during binding; null handlers
     * are skipped for some views and passed through as null for others.
     */
    private View.OnClickListener onUserClick, onNameClick, onMenuClick, onQuoteClick;
    private View.OnClickListener onImageClick, onLinkClick;
    private View.OnClickListener onAnswerClick;
    private View.OnLongClickListener onImageLongClick;
    private View.OnClickListener onRepostClick;
    private View.OnLongClickListener onItemLongClick;
    /**
     * Passed through to each item's bind unchanged.
     */
    private MovementMethod movementMethod;
    private final BaseActivity activity;
    private LayoutInflater inflater = null;
    /**
     * Incremented by logBind and zeroed by logReset; isBinding reports whether it is above zero.
     */
    private int bindCount = 0;
    //одноразовый обработчик, вызывается после следующего notifyDataSetChanged()
    private View.OnClickListener onNextDataSetChanged = null;

    /**
     * Evaluated once at class load: 25dp minus ForumMessage's outer left and right paddings, e.g.
     * 50px - 8 - 8 = 34px when 25dp is 50px; getView subtracts it from availableWidth.
     */
    private static int sidePadding = ViewUtils.dpToPx(25f, null) - ForumMessage.outerPaddingLeft - ForumMessage.outerPaddingRight;
    /**
     * Two times 5dp, added to the summed row height when setting the minimum height at the end of
     * getView.
     */
    public static int verticalPadding = ViewUtils.dpToPx(5f, null) * 2;
    /**
     * Static cache from drawable resource id to the nine-patch's left plus right padding, filled
     * the first time getPadding succeeds for that id and shared by all adapter instances.
     */
    public static HashMap<Integer, Integer> paddingByDrawable = new HashMap<>();
    /**
     * Static cache from drawable resource id to half of the nine-patch's left padding, used as a
     * negative left margin and added back to the content width.
     */
    public static HashMap<Integer, Integer> leftPaddingByDrawable = new HashMap<>();

    public ForumMessageAdapter(BaseActivity a, ArrayList<ForumMessage> objects,
                               View.OnClickListener onUserClick, View.OnClickListener _onNameClick,
                               View.OnClickListener _onMenuClick, View.OnClickListener _onQuoteClick, View.OnClickListener _onAnswerClick,
                               View.OnClickListener onImageClick, View.OnClickListener _onLinkClick, View.OnLongClickListener _onImageLongClick,
                               ElementId.FilterSet readFilterSet, HashMap<ElementId, ElementId.FilterSet> filterSetMap, SelectionListener selectionListener,
                               View.OnClickListener onRepostClick, View.OnLongClickListener onItemLongClick, MovementMethod movementMethod,
                               BaseFragment _spanHelper)
    {
        // The row layout id given to the base class is the same one getView inflates.
        super(a, R.layout.one_forum_msg_layout);
        activity = a;
        this.onUserClick = onUserClick;
        this.onNameClick = _onNameClick;
        this.onMenuClick = _onMenuClick;
        this.onQuoteClick = _onQuoteClick;
        this.onAnswerClick = _onAnswerClick;
        this.onImageClick = onImageClick;
        this.onLinkClick = _onLinkClick;
        this.onImageLongClick = _onImageLongClick;
        tags.clear();
        items = objects;
        readFilter = readFilterSet;
        filterMap = filterSetMap;
        this.selectionListener = selectionListener;
        this.onRepostClick = onRepostClick;
        this.onItemLongClick = onItemLongClick;
        this.movementMethod = movementMethod;
        this.spanHelper = _spanHelper;
        // The inflater is fetched once here and reused for every new row in getView.
        inflater = BaseActivity.getInflater(this.activity);
    }

    /**
     * Returns the img_url tag string stored for this element by the image listener, or null when
     * elementId is null or no entry exists.
     */
    public String getImageTags(ElementId elementId)
    {
        if (elementId == null) return null;
        return imageTagsByKey.get(elementId);
    }

    /**
     * Returning false makes ListView ask isEnabled for each position instead of assuming every row
     * is enabled.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    private int lastPosition = -1;
    public ListView listView = null;
    /**
     * Set by the owner before rows are drawn; getView starts its width budget from this value, so
     * at 0 the budget is negative from the start.
     */
    public int availableWidth = 0;

    private SelectionListener selectionListener;
    private ElementId.FilterSet readFilter;
    private HashMap<ElementId, ElementId.FilterSet> filterMap;
    /**
     * -1 means the quote icon has not been measured; the first visible quote icon is measured once
     * and its height reused for every later row.
     */
    private int measuredIconHeight = -1;
    /**
     * Written by the image listener created in getView and read by getImageTags; the key is the
     * element's type and id.
     */
    private HashMap<ElementId, String> imageTagsByKey = new HashMap<>();

    /**
     * Counts one more bind step and logs the running count with its origin; a null origin is
     * logged as "(null)".
     */
    public void logBind(String origin)
    {
        ++this.bindCount;
        Logger.debug("fadapter", String.format("bu->%d > %s", this.bindCount, StringUtils.orDefault(origin, "(null)")));
    }

    /**
     * Resets the counter that logBind raises, so isBinding turns false.
     */
    public void logReset(String origin)
    {
        this.bindCount = 0;
        Logger.debug("fadapter", String.format("du->0 > %s", StringUtils.orDefault(origin, "(null)")));
    }

    /**
     * True from a logBind call until the next logReset.
     */
    public boolean isBinding()
    {
        return bindCount > 0;
    }

    /**
     * Replaces any pending callback, so only the last one set before a notifyDataSetChanged runs.
     */
    public void setOnNextDataSetChanged(View.OnClickListener listener)
    {
        this.onNextDataSetChanged = listener;
    }

    /**
     * Does nothing in read-only mode or for a null message; the listener hears the message's new
     * state only when setSelected returns true, so repeating the same state stays silent. No
     * redraw is requested here, so the bubble changes on the row's next bind.
     */
    public void setMessageSelected(ForumMessage message, boolean selected)
    {
        if (Logger.isReadOnlyMode()) return;
        if (message == null) return;
        if (message.setSelected(selected))
            notifySelectionChanged(message.isSelected());
    }

    /**
     * The base notification runs first, then the pending callback is taken and cleared before it
     * is invoked with a null view. A callback that queues another one therefore schedules it for
     * the following change, and a nested notifyDataSetChanged inside it does not run the same
     * callback again.
     */
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        View.OnClickListener callback = this.onNextDataSetChanged;
        if (callback != null)
        {
            this.onNextDataSetChanged = null;
            callback.onClick(null);
        }
    }

    /**
     * True only when filterMap holds a non-empty filter set for this type and id; a null or empty
     * map, a missing key or an empty set all give false.
     */
    private boolean hasFilterFor(int elementType, int elementId)
    {
        if (filterMap == null) return false;
        if (filterMap.size() == 0) return false;
        ElementId elementId1 = new ElementId(elementType, elementId);
        ElementId.FilterSet filterSet = filterMap.get(elementId1);
        if (filterSet == null) return false;
        if (filterSet.size() == 0) return false;
        return true;
    }

    private void notifySelectionChanged(boolean selectionState)
    {
        if (selectionListener != null)
            selectionListener.onSelectionChanged(selectionState);
    }

    /**
     * Nothing is added for a null set or for null or blank text; tokens are added untrimmed, and
     * the loop stops at the first token that is blank after trimming, so tokens after a blank one
     * are not read.
     */
    public static void parseTags(HashSet<String> tagSet, String text)
    {
        if (tagSet == null) return;
        if (text == null || text.trim().length() <= 0) return;
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(text);
        String tk = "";
        while ((tk = tokenizer.nextToken()).trim().length() > 0)
        {
            tagSet.add(tk);
        }
    }

    /**
     * Each entry is followed by \r\n in the set's iteration order, which HashSet does not define;
     * for {"a","b"} the result is "a\r\nb\r\n" or "b\r\na\r\n", and a null or empty set gives "".
     */
    public static String joinLines(HashSet<String> lines)
    {
        StringBuilder sb = new StringBuilder();
        if (lines!=null && lines.size()>0)
        {
            for (String line: lines)
            {
                sb.append(String.format("%s\r\n", line));
            }
        }
        return sb.toString();
    }
    /**
     * Decides whether a row uses the search-style bubble; a null message or an empty read filter
     * gives false, otherwise the result is whether the filter holds the message's target type and
     * id. readFilter is dereferenced without a check, so it must be non-null.
     */
    public boolean matchesFilter(ForumMessage message)
    {
        if (message == null) return false;
        if (readFilter.size() == 0) return false;
        boolean match = readFilter.contains(message.targetType, message.targetId);
        return match;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    /**
     * Out-of-range positions log a warning and return null instead of throwing; getView relies on
     * this to skip the row.
     */
    @Override
    public Object getItem(int pos)
    {
        if (pos>=0 && pos<items.size())
            return items.get(pos);
        Logger.warn("OFMA", String.format("getItem !!! pos=%d size=%d", pos, items.size()));
        return null;
    }

    @Override
    public View getView(final int pos, View _convertView, ViewGroup parent)
    {
        // A null item can come from a bad position or from a null entry in the list; only the
        // first case is logged.
        ForumMessage item = (ForumMessage)getItem(pos);
        if (item == null)
        {
            if (pos < 0 || pos >= items.size())
            {
                Logger.warn("OFMA", String.format("getItem=null !!! pos=%d size=%d", pos, items.size()));
            }
            // The recycled view is returned unchanged, which is null when there was none to reuse.
            return _convertView;
        }

        final View convertView;
        ForumMessageAdapter.ViewHolder vh;
        if (_convertView == null)
        {
			// attachToRoot is false because the ListView attaches the returned row itself, while
			// parent still supplies the layout params.
			convertView = inflater.inflate(R.layout.one_forum_msg_layout, parent, false);

            vh = new ForumMessageAdapter.ViewHolder();

            vh.userImage = (ImageView) convertView.findViewById(R.id.oneForumMsgUserImage);
            vh.reposterLayout = (RelativeLayout) convertView.findViewById(R.id.oneForumMsgReposterLayout);
            vh.reposterImage = (ImageView) convertView.findViewById(R.id.oneForumMsgReposterImage);
            vh.repostIconImage = (ImageView) convertView.findViewById(R.id.oneForumMsgRepostIconImage);
            vh.dateLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgDateLayout);
            vh.mainLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgMainLayout);
            vh.actualLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgActualLayout);
            vh.lastLineLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgLastLineLayout);
            vh.quoteImage = (ImageView) convertView.findViewById(R.id.oneForumMsgQuoteImg);
            vh.dateText = (TextView) convertView.findViewById(R.id.oneForumMsgDate);
            vh.contentTotalView = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentTotalView);

            vh.contentTopLine = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentTopLine);
            vh.senderName = (TextView) convertView.findViewById(R.id.oneForumMsgContentSenderName);
            vh.linkImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
            vh.pinnedImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgPinned);
            vh.favoriteImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentImgFavorite);
            vh.menuImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentMenuImg);
            vh.dummyMenu = (ImageView) convertView.findViewById(R.id.oneForumMsgDummyMenu);
            vh.menuButton = (ImageButton) convertView.findViewById(R.id.oneForumMsgContentMenuBtn);
            vh.quoteView = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteView);

            vh.quoteLineImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentQuoteLineImg);
            vh.quoteContent = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteContent);
            vh.quoteContentTopLine = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
            vh.quoteSenderName = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteSenderName);
            vh.quoteTimeValue = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
            vh.quoteTextValue = (TextView) convertView.findViewById(R.id.oneForumMsgContentQuoteTextValue);
            vh.quoteAttachments = (FlowLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteAttachments);
            vh.quoteFiles = (FixedLineNumberLayout) convertView.findViewById(R.id.oneForumMsgContentQuoteFiles);

            vh.standardContentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentLayout);
            vh.standardContentTextView = (TextViewWithPostfix) convertView.findViewById(R.id.oneForumMsgStandardContentTextView);
            vh.standardClosedMaterialLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
            vh.standardClosedMaterialText = (TextView) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
            vh.standardClosedMaterialLink = (TextView) convertView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);
            vh.standardDummyImage = (ImageView) convertView.findViewById(R.id.oneForumMsgStandardContentDummyImgView);
            vh.standardMoreLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgStandardContentMoreLay);
            vh.standardMoreImage = (ImageView) convertView.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
            vh.standardAttachmentsLayout = (FlowLayout) convertView.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
            vh.standardFilesLayout = (FixedLineNumberLayout) convertView.findViewById(R.id.oneForumMsgStandardContentFilesLayout);

            vh.specialContentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentLayout);
            vh.specialTypeDateLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
            vh.specialTypeDateIcon = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
            vh.specialTypeText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentTypeText);
            vh.specialDateText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentDateText);
            vh.specialTitleImage = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
            vh.specialTitleText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentTitleText);
            vh.specialContentTextView = (TextViewWithPostfix) convertView.findViewById(R.id.oneForumMsgSpecialContentTextView);
            vh.specialClosedMaterialLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
            vh.specialClosedMaterialText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
            vh.specialClosedMaterialLink = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);
            vh.specialDummyImage = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);
            vh.specialMoreLayout = (RelativeLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
            vh.specialMoreImage = (ImageView) convertView.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);

            vh.specialCommentLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
            vh.specialCommentText = (TextView) convertView.findViewById(R.id.oneForumMsgSpecialContentCommentText);

            vh.answerView = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentAnswerView);
            vh.answerLineImage = (ImageView) convertView.findViewById(R.id.oneForumMsgContentAnswerLineImg);
            vh.answerContent = (LinearLayout) convertView.findViewById(R.id.oneForumMsgContentAnswerContent);
            vh.answerTextValue = (TextView) convertView.findViewById(R.id.oneForumMsgContentAnswerTextValue);

            // Storing the holder as the tag lets the recycled branch below recover it without
            // further lookups.
            convertView.setTag(vh);
		}
        else
        {
            convertView = _convertView;
            // Rows reaching this adapter were inflated in the branch above, so their tag is a
            // ViewHolder.
            vh = (ForumMessageAdapter.ViewHolder)convertView.getTag();
        }

        int additionalHeight = 0;//увеличиваем вычисленную нами высоту результирующей ячейки
        int additionalWidth = availableWidth - sidePadding;//для уменьшения допустимой ширины областей текста внутри все рамки
        // Both flags are recomputed on each bind, so changes to filterMap show up when the row is
        // next drawn.
        item.senderFiltered = hasFilterFor(item.senderType, item.senderId);
        item.targetFiltered = hasFilterFor(item.targetType, item.targetId);

        if(ForumMessage.isAvatarsEnabled())//аватары
        {
            Element avatarElement;
            // For a repost the main avatar is the repost author, and a second, smaller avatar for
            // the reposter is drawn over it when repost info exists.
            if (item.isRepost())//репост
            {
                avatarElement = item.getRepostAuthor();//репостнул
                Drawable drawable;

                // A positive avatar index with a known element loads the avatar by URL, using the
                // URL as download key and the item's cache key; a null load result leaves the
                // drawable null. Otherwise the element's default avatar is used.
                if(item.avatarIndex >= 0 && avatarElement != null)
                {
                    final String bitmapCacheKey = item.getAvatarCacheKey();
                    final String downloadKey = item.avatarUrl;

                    final Element.LoadResult loadResult = Element.loadAvatar(
                            downloadKey, true, true, null,
                            downloadKey, bitmapCacheKey,
                            new ElementId(avatarElement.getType(), avatarElement.getId()));

                    drawable = loadResult!=null ? loadResult.drawable : null;
                }
                else
                {
                    Logger.debug(avatarElement);
                    drawable = Element.getDefaultAvatar(avatarElement);
                }

                if (vh.userImage != null)
                {
                    Drawable emptySourceDrawable = ResourceUtils.getDrawable("empty_source");

                    vh.userImage.setTag(avatarElement);
                    // A null author shows the "empty_source" drawable instead of any avatar.
                    vh.userImage.setImageDrawable(avatarElement==null ? emptySourceDrawable : drawable);
                    // The avatar size from ResourceUtils.getScreenSize narrows the width left for
                    // text and adds to the row's minimum height.
                    additionalWidth -= ResourceUtils.getScreenSize().width;
                    additionalHeight += ResourceUtils.getScreenSize().height;

                    // The click handler is attached only when one was given; otherwise a recycled
                    // row keeps whatever handler it had before.
                    if (onImageClick != null)
                        vh.userImage.setOnClickListener(onImageClick);
                }

                if (item.hasRepostInfo())
                {
                    if (vh.reposterLayout != null && vh.reposterImage != null && vh.repostIconImage != null)
                    {
                        if (onImageLongClick != null)
                        {
                            vh.reposterLayout.setOnLongClickListener(onImageLongClick);
                            vh.reposterImage.setOnLongClickListener(onImageLongClick);
                            vh.repostIconImage.setOnLongClickListener(onImageLongClick);
                        }
                        if (onImageClick != null)
                        {
                            vh.reposterLayout.setOnClickListener(onImageClick);
                            vh.reposterImage.setOnClickListener(onImageClick);
                            vh.repostIconImage.setOnClickListener(onImageClick);
                        }

                        // The reposter avatar follows the same load-or-default rule as the main
                        // avatar, but with the reposter's URL and a cache key that includes
                        // gender.
                        final Element reposter = item.repostInfo.getElement();
                        Drawable reposterDrawable;

                        if (item.avatarIndex >= 0 && reposter != null) {
                            byte gender = item.repostInfo.gender;
                            // Gender 2 maps to "female", 1 to "male", and any other value to an
                            // empty string in the cache key.
                            String bitmapCacheKey = item.getGenderAvatarCacheKey(gender == 2 ? "female" : gender == 1 ? "male" : "");

                            final String downloadKey = item.repostInfo.avatarUrl;

                            final Element.LoadResult loadResult = Element.loadAvatar(
                                    downloadKey, true, true, null,
                                    downloadKey, bitmapCacheKey,
                                    new ElementId(reposter.getType(), reposter.getId()));

                            reposterDrawable = loadResult != null ? loadResult.drawable : null;
                        }
                        else
                        {
                            Logger.debug(reposter);
                            reposterDrawable = Element.getDefaultAvatar(reposter);
                        }

                        Drawable emptySourceDrawable = ResourceUtils.getDrawable("empty_source");

                        // The repost info becomes the tag of all three views so the shared click
                        // handlers can tell which repost was touched.
                        vh.reposterLayout.setTag(item.repostInfo);
                        vh.reposterImage.setTag(item.repostInfo);
                        vh.repostIconImage.setTag(item.repostInfo);
                        vh.reposterImage.setImageDrawable(reposter==null ? emptySourceDrawable : reposterDrawable);
                        int avatarWidth = ResourceUtils.getScreenSize().width;
                        int avatarHeight = ResourceUtils.getScreenSize().height;
                        // The overlay is 75% of the avatar size: with a 100x100 avatar it is
                        // 75x75.
                        int wPx = ((int)(0.75f * avatarWidth));
                        int hPx = ((int)(0.75f * avatarHeight));

                        ViewUtils.setSize(vh.reposterImage, wPx, hPx);

                        additionalHeight += hPx;

                        // The repost icon is half the overlay with integer division: 75 / 2 gives
                        // 37 for both sides.
                        int hRep = hPx/2;
                        int wRep = wPx/2;

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        lp.height = hRep;
                        lp.width = wRep;
                        // With avatar width 100, overlay 75 and icon 37, the left margin is (100 -
                        // 75 - 18) / 2 = 3, and the top margin 75 - 37 = 38 sets the icon on the
                        // overlay's lower half.
                        int mark_margin = (avatarWidth - wPx - wRep/2)/2;
                        lp.setMargins(mark_margin , hPx - hRep, 0, 0);

                        vh.repostIconImage.setLayoutParams(lp);
                    }
                }
            }
            else //сообщение не было репостом
            {
                // Without a repost the sender's avatar is shown, loaded by the same rule as above.
                avatarElement = item.getSender();
                Drawable drawable;

                if(item.avatarIndex >= 0 && avatarElement != null) {
                    final String bitmapCacheKey = item.getAvatarCacheKey();
                    final String downloadKey = item.avatarUrl;

                    final Element.LoadResult loadResult = Element.loadAvatar(
                            downloadKey, true, true, null,
                            downloadKey, bitmapCacheKey,
                            new ElementId(avatarElement.getType(), avatarElement.getId()));

                    drawable = loadResult!=null ? loadResult.drawable : null;
                }
                else
                {
                    Logger.debug(avatarElement);
                    drawable = Element.getDefaultAvatar(avatarElement);
                }

                if(vh.userImage != null) {
                    Drawable emptySourceDrawable = ResourceUtils.getDrawable("empty_source");

                    // The tag is set only for a non-null sender, unlike the repost branch, which
                    // always overwrites it.
                    if(avatarElement != null) vh.userImage.setTag(avatarElement);
                    vh.userImage.setImageDrawable(avatarElement == null ? emptySourceDrawable : drawable);
                    additionalWidth -= ResourceUtils.getScreenSize().width;
                    additionalHeight += ResourceUtils.getScreenSize().height;

                    if (onImageClick != null)
                        vh.userImage.setOnClickListener(onImageClick);
                }

            }

            if (vh.senderName != null)
            {
                // The name uses the same element tag and the same click handler as the avatar,
                // even when the element is null.
                vh.senderName.setTag(avatarElement);
                vh.senderName.setOnClickListener(onImageClick);
            }
            //конец аватаров
            if (vh.reposterLayout != null)
                vh.reposterLayout.setVisibility(item.hasRepostInfo() ? View.VISIBLE : View.GONE);
        }
        else
        {
            // With avatars disabled the avatar and reposter views are hidden and add nothing to
            // width or height.
            if (vh.userImage != null)
                vh.userImage.setVisibility(View.GONE);
            if (vh.reposterLayout != null && vh.reposterImage != null && vh.repostIconImage != null)
            {
                vh.reposterLayout.setVisibility(View.GONE);
                vh.reposterImage.setVisibility(View.GONE);
                vh.repostIconImage.setVisibility(View.GONE);
            }
        }

        if (vh.dateLayout != null && vh.dateText != null)
        {
            if(item.showDate)//дата сообщения
            {
                // Style, size, white color, text and shadow are reapplied on each bind because a
                // recycled row may carry another message's date.
                ViewUtils.applyTextStyle(vh.dateText, null);
                ViewUtils.setTextSize(vh.dateText, FontSettings.getSmallSize());
                vh.dateText.setTextColor(Color.parseColor("#FFFFFF"));
                String oneForumMsgDate = StringUtils.formatDate(item.date, true);
                vh.dateText.setText(oneForumMsgDate);
                ViewUtils.applyShadow(vh.dateText, null);
                vh.dateText.setVisibility(View.VISIBLE);
            }
            // The whole date header follows showDate; the text view itself is only made visible,
            // never hidden, here.
            vh.dateLayout.setVisibility(item.showDate ? View.VISIBLE : View.GONE);
        }

        if(vh.actualLayout != null)
        {
            DrawableHelper.setBackground(vh.actualLayout, null);
            boolean searchListItem = matchesFilter(item);

            // Four backgrounds are possible: the search variant when matchesFilter is true, and
            // the "important" variant of either one when the message is selected.
            int drawableResId = searchListItem
                    ? R.drawable.search_incoming1 : R.mipmap.incoming;

            if (item.isSelected())
            {
                drawableResId = searchListItem
                        ? R.drawable.search_incoming_forum_important : R.mipmap.incoming_forum_important;
            }

            // The cast requires these resources to be nine-patch drawables.
            NinePatchDrawable npd = (NinePatchDrawable) ResourceUtils.getDrawable(activity, drawableResId);

            DrawableHelper.setBackground(vh.actualLayout, npd);
            Rect outRect = new Rect();

            Integer padding = paddingByDrawable.get(drawableResId);
            boolean hasPadding = padding!=null;

            // Paddings are measured only the first time an id is seen and then cached; when
            // getPadding returns false nothing is cached, so the next bind measures again.
            // Example: left 20 and right 12 cache 32 as padding and 10 as left padding.
            if(!hasPadding && npd.getPadding(outRect))
            {
                padding = Math.abs(outRect.left) + Math.abs(outRect.right);
                paddingByDrawable.put(drawableResId, padding);
                leftPaddingByDrawable.put(drawableResId, Math.abs(outRect.left)/2);
                hasPadding = true;
            }

            Integer leftPadding = leftPaddingByDrawable.get(drawableResId);
            boolean hasLeftPadding = leftPadding!=null;

            // A negative left margin of half the left padding shifts the bubble left by that
            // amount.
            if(hasLeftPadding)
            {
                LinearLayout.LayoutParams l1 = (LinearLayout.LayoutParams) vh.actualLayout.getLayoutParams();
                l1.setMargins(-leftPadding, l1.topMargin, l1.rightMargin, l1.bottomMargin);
                vh.actualLayout.setLayoutParams(l1);
            }

            // Example: availableWidth 720, sidePadding 34 gives 686; a 100px avatar leaves 586;
            // padding 32 leaves 554; adding left padding 10 gives a content width of 564.
            int content_width = additionalWidth - (hasPadding ? (int)padding : 0);
            content_width += (hasLeftPadding ? leftPadding : 0);
            Logger.debug("TEST_MARGIN", String.format("aw=%d", content_width));

            // Both listeners are created lazily on the first bound row and reused for all later
            // rows; they capture this adapter and its activity.
            if (urlClickListener == null)
            {
                urlClickListener = new LinkClickListener() {
                    @Override
                    public void onLinkClicked(String link) {
                        ImageViewer.open(link, activity, null, -1, -1, false);
                    }
                };
            }
            if (imageListListener == null)
            {
                imageListListener = new ImageUrlListener() {
                    @Override
                    public void onImagesLoaded(int elementType, int elementId, ArrayList<String> imgUrls) {
                        // Negative type or id values are ignored, so nothing is stored or removed
                        // for them.
                        if (elementType < 0 || elementId < 0)
                            return;
                        ElementId elementId1 = new ElementId(elementType, elementId);
                        if (imgUrls == null || imgUrls.size() == 0)
                            imageTagsByKey.remove(elementId1);
                        else {
                            StringBuilder builder = new StringBuilder();
                            for (int i = 0; i < imgUrls.size(); ++i) {
                                String tagName = String.format("img_url_%d", i);
                                //<img_url_%d>%s</img_url_%d>
                                builder.append(String.format("<%s>%s</%s>", tagName, imgUrls.get(i), tagName));
                            }
                            // For URLs a and b the stored string is
                            // "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>".
                            builder.append(String.format("<%s>%d</%s>", "img_count", imgUrls.size(), "img_count"));
                            imageTagsByKey.put(elementId1, builder.toString());
                        }
                    }
                };
            }
            // The item fills the content views itself from the holder, width, handlers and the
            // shared tags set; everything before this line only prepares the frame around it.
            item.bind(vh, content_width, onNameClick, onMenuClick, onQuoteClick, onLinkClick, tags, onRepostClick, onItemLongClick, movementMethod, urlClickListener, imageListListener, spanHelper);

            if(vh.contentTotalView != null) {
                Object elementTag = vh.contentTotalView.getTag();
                // A String tag left on the content view is merged into the tags set and then
                // cleared, so a recycled row does not parse the same string twice.
                if (elementTag != null && elementTag instanceof String)
                {
                    parseTags(tags, (String) elementTag);
                    vh.contentTotalView.setTag(null);
                }
            }
        }

        if(vh.mainLayout != null)
        {
            // && binds tighter than ||, so the row stays transparent in read-only mode or when it
            // is neither unread nor highlighted; 0x0000 is a color with zero alpha.
            if (Logger.isReadOnlyMode() || !item.isUnread() && !item.isHighlighted())
            {
                vh.mainLayout.setBackgroundColor(0x0000);
            }
            else
                vh.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
        }

        if(vh.quoteImage != null)
        {
            vh.quoteImage.setTag(item);
            // The quote icon carries the item as its tag and reuses the menu click handler rather
            // than the quote handler.
            vh.quoteImage.setOnClickListener(onMenuClick);
            // The icon is shown only for quoted messages that are not reposts, and only then does
            // its height count toward the row.
            boolean itemVisible = item.hasQuote() && !item.isRepost();

            vh.quoteImage.setVisibility(itemVisible ? View.VISIBLE : View.GONE);

            if(itemVisible) {
                if (measuredIconHeight < 0) {
                    vh.quoteImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    measuredIconHeight = vh.quoteImage.getMeasuredHeight();
                }

                additionalHeight += measuredIconHeight;
            }
        }

        // Example: a 100px avatar, a 75px reposter overlay and 20px vertical padding give a
        // minimum height of 195px.
        if (vh.mainLayout != null)
            vh.mainLayout.setMinimumHeight(additionalHeight+verticalPadding);

        return convertView;
    }
    /**
     * Created on demand in getView and kept for the adapter's lifetime.
     */
    private ImageUrlListener imageListListener = null;
    private LinkClickListener urlClickListener = null;
}
