package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.about.ElementMarksController;
import app.about.FontSettings;
import app.animation.DisplayUtils;
import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.model.AvatarLoader;
import app.element.BlacklistUser;
import app.content.ContentIconFactory;
import model.Element;
import i7.FavoriteStore;
import app.animation.Logger;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * Adapter that fills one list row per mark, reusing inflated rows through ViewHolder tags. All
 * binding goes through the static bindMarkView, so any caller holding a ViewHolder can render a
 * row the same way. The callbacks given to the constructor are kept in fields and wrapped per row
 * in getView, so OnMarkActionListener receivers get the mark object instead of the clicked View.
 */
public class MarkListAdapter extends ArrayAdapter {
    /**
     * Opaque value passed unchanged to every ViewAnimations.updateTarget call made while binding;
     * the adapter itself never reads it.
     */
    private Object payload;
    private BaseActivity context;
    /**
     * Backing list read directly by getCount and getItem. The adapter keeps the caller's list
     * reference, so later edits the caller makes to it are seen by the next getCount and getItem
     * calls.
     */
    private List<DateFormatter> marks;
    /**
     * Notified with the row's mark when most parts of a row are clicked: action button, content,
     * texts, date, reminder and outer layout.
     */
    private OnMarkActionListener primaryListener;
    /**
     * Notified only for clicks on the icon area (imageView and imageRelativeLayout).
     */
    private OnMarkActionListener secondaryListener;
    private View.OnTouchListener touchListener;
    private View.OnLongClickListener longClickListener;
    private View.OnDragListener dragListener;
    private View.OnClickListener menuClickListener;
    /**
     * Chooses which of the two date TextViews shows the date; bindMarkView hides the other one.
     */
    private boolean dateOnBottom;

    /**
     * Receives the mark bound to the clicked row, never the View itself.
     */
    public interface OnMarkActionListener {
        public void onMarkAction(DateFormatter mark);
    }

    public MarkListAdapter(
            BaseActivity context,
            List<DateFormatter> marks,
            View.OnClickListener menuClickListener,
            OnMarkActionListener primaryListener,
            OnMarkActionListener secondaryListener,
            View.OnTouchListener touchListener,
            View.OnLongClickListener longClickListener,
            View.OnDragListener dragListener,
            Object payload,
            boolean dateOnBottom
    ) {
        // Only the layout resource is given to ArrayAdapter, with no items, so its own item list
        // stays empty; that is why getCount and getItem are overridden to read marks.
        super(context, R.layout.one_mark_row_layout);

        this.context = context;
        this.menuClickListener = menuClickListener;
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
        this.touchListener = touchListener;
        this.longClickListener = longClickListener;
        this.dragListener = dragListener;
        this.marks = marks;
        this.payload = payload;
        this.dateOnBottom = dateOnBottom;
    }



    @Override
    public int getCount() {
        // Reads the stored list directly, so the row count follows the caller's list.
        return marks.size();
    }


    @Override
    public Object getItem(int pos) {
        return marks.get(pos);
    }

    /**
     * Its result is passed to bindMarkView as correctedTextHeight, which enables elegant text
     * height and the vertical text correction only on API 21 and later.
     */
    private boolean isLollipop() {
        return Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Returning false tells the list that enabled state may differ per row, so it asks isEnabled
     * for each position instead of assuming all are enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }


    /**
     * Cache of a row's child views, filled once by createViewHolder and stored as the row's tag. A
     * field is null when the inflated layout lacks that id; bindMarkView checks the container
     * views for null before touching them.
     */
    public static final class ViewHolder {
        LinearLayout actionLayout;
        TextView actionTextView;
        ImageView imageView;
        ImageView favoriteImage;
        ImageView flagImage;
        ImageView alarmImage;
        ImageView reminderImage;
        ImageView alarmAnimationImage;
        LinearLayout reminderLayout;
        HorizontalScrollView elementScrollView;
        TextView dateModTextTop;
        TextView dateModTextBottom;
        TextView reminderText;
        TextView textView;
        TextView elementTextView;
        RelativeLayout menuBtnLayout;
        ImageView menuBtn;
        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageRelativeLayout;
        LinearLayout bottomLineLayout;
        ImageView bottomLineTopColor;
        ImageView bottomLineBottomColor;
        RelativeLayout allTextParentLayout;
    }

    /**
     * Makes layout a square big enough to hold image at any rotation: the side is the image's
     * measured diagonal, rounded up to an even number. Example: a 30 x 40 px image has a diagonal
     * of 50, giving a 52 x 52 layout. Returns 0 and changes nothing when either view is null;
     * otherwise returns the side, which the caller uses as the icon's left offset.
     */
    public static int sizeLayoutToImage(Context context, RelativeLayout layout, ImageView image) {
        int height = 0;
        if (layout != null && image != null) {
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            image.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            int h = image.getMeasuredHeight();
            int w = image.getMeasuredWidth();

            ViewUtils.dpToPx(5.0f, context);
            // Pythagoras on the measured size; the result reuses h as the diagonal in whole
            // pixels.
            h = (int)Math.sqrt(h * h + w * w);

            // Halve, truncate, add one, double: h = 50 gives 52 and h = 51 gives 52, so the side
            // is always even and strictly larger than the diagonal.
            height = ((int)(h * 0.5) + 1) * 2;

            layoutParams.height = height;
            layoutParams.width = height;
            // Setting the params again makes the layout pick up the new width and height.
            layout.setLayoutParams(layoutParams);


        }
        return height;
    }

    /**
     * Positions what horizontally centred on to and with its bottom edge level with to's measured
     * bottom, by setting what's left and top margins. Example: to measures 60 x 60 and what 20 x
     * 20, giving margins left 20 and top 40. The cast requires what to sit in a RelativeLayout;
     * nothing happens when either view is null.
     */
    public static void alignBottomTo(ImageView what, ImageView to) {
        if (what != null && to != null) {
            to.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int alarmCircleHeight = to.getMeasuredHeight();
            int alarmCircleWidth = to.getMeasuredWidth();
            what.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int alarmCycleHeight = what.getMeasuredHeight();
            int alarmCycleWidth = what.getMeasuredWidth();

            // Half the width difference centres what; it becomes negative when what is wider than
            // to, shifting it left.
            int marginLeft = (alarmCircleWidth - alarmCycleWidth) / 2;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) what.getLayoutParams();
            params.setMargins(marginLeft, alarmCircleHeight - alarmCycleHeight, 0, 0);
            what.setLayoutParams(params);
        }
    }

    /**
     * Returns an empty string instead of failing when the element is null.
     */
    public static String textOf(Element elem) {
        return (elem == null) ? "" : elem.getName();
    }

    /**
     * Fills one row from a mark. Action rows (mark.isAction) show only the action layout with its
     * button and hide every other part; ordinary rows show content, icon, date, title, element
     * text, reminder, menu button and divider. Because rows are recycled, each block sets
     * visibility explicitly on both branches, and child views get the touch and long-click
     * handlers so a press anywhere in the row reaches them. Does nothing when holder or mark is
     * null.
     */
    public static void bindMarkView(
            final Context context,
            final DateFormatter mark,
            ViewHolder holder,
            int position,
            int count,
            List<DateFormatter> marks,
            final View.OnClickListener primaryListener,
            final View.OnClickListener secondaryListener,
            View.OnTouchListener touchListener,
            View.OnDragListener dragListener,
            final View.OnLongClickListener longClickListener,
            View.OnClickListener menuClickListener,
            Object payload,
            boolean dateOnBottom,
            boolean correctedTextHeight
    ) {
        Logger.debug("MLAFVFM", "fillViewForMark>");

        // On this early return a recycled row keeps showing the previous mark's content.
        if (holder == null || mark == null) return;

        // The same mark colour becomes the background of the action layout, the content layout and
        // the outer layout.
        int color = mark.getColor();
        boolean isActionLay = mark.isAction;


        {
            if (holder.actionLayout != null) {
                holder.actionLayout.setVisibility(isActionLay ? View.VISIBLE : View.GONE);

                if (isActionLay) {
                    // The tag carries the mark on the view for any handler that reads it from the
                    // View rather than from a closure.
                    holder.actionLayout.setTag(mark);
                    holder.actionLayout.setOnClickListener(primaryListener);
                    holder.actionLayout.setBackgroundColor(color);
                }
            }
        }


        {
            if (holder.actionTextView != null && isActionLay) {
                ViewUtils.applyTextStyle(holder.actionTextView, context);
                ViewUtils.setTextSize(holder.actionTextView, FontSettings.getTextSize());

                // Reads the typeface after applyTextStyle so bold is applied to that style's
                // family and not to a default family.
                holder.actionTextView.setTypeface(holder.actionTextView.getTypeface(), Typeface.BOLD);
                holder.actionTextView.setText("Ещё");

                Drawable bg = ResourceUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
                if (bg != null) {
                    DrawableHelper.setBackground(holder.actionTextView, bg);
                }

                // One unit of 5 dp; the button gets 20 dp horizontal and 5 dp vertical padding.
                int delta = ViewUtils.dpToPx(5.0f, context);
                holder.actionTextView.setPadding(delta * 4, delta, delta * 4, delta);

                // White label text drawn over the rounded background set above.
                holder.actionTextView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.actionTextView.setTag(mark);
                holder.actionTextView.setOnClickListener(primaryListener);


            }
        }


        {
            if (holder.contentLayout != null) {
                // Action rows hide the whole content block; ordinary rows get the click, touch,
                // drag and long-click handlers, the last three only when the caller supplied them.
                if (isActionLay) {
                    holder.contentLayout.setVisibility(View.GONE);
                } else {
                    holder.contentLayout.setTag(mark);
                    holder.contentLayout.setOnClickListener(primaryListener);
                    holder.contentLayout.setBackgroundColor(color);
                    if (touchListener != null) {
                        holder.contentLayout.setOnTouchListener(touchListener);
                    }
                    if (dragListener != null) {
                        holder.contentLayout.setOnDragListener(dragListener);
                    }
                    if (longClickListener != null) {
                        holder.contentLayout.setOnLongClickListener(longClickListener);
                    }

                    holder.contentLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // Child views forward long clicks to the content layout
        final View.OnLongClickListener contentLayouLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The listener is read at each press, and holder.contentLayout is passed as the
                // view, so the handler sees the same view whether the press landed on the icon, a
                // text or the reminder. Returns false (press not consumed) when no long-click
                // listener was given.
                View.OnLongClickListener l = longClickListener;
                return (l != null) ? l.onLongClick(holder.contentLayout) : false;

            }
        };

        boolean isDirectory = mark.isFolder;
        // The code treats any non-negative value as an active alarm (active icon and reminder
        // shown), a positive value as animated on the alarm icon, and exactly 1 as animated on a
        // folder's clock overlay.
        int alarmState = mark.getAlarmState();
        // Stays 0 for action rows and rows without the icon views, so the divider is then indented
        // by only 5 dp.
        int leftOffsetPx = 0;

        if (holder.imageView != null && holder.imageRelativeLayout != null) {

            if (isActionLay) {
                holder.imageView.setVisibility(View.GONE);
                holder.imageRelativeLayout.setVisibility(View.GONE);

                holder.favoriteImage.setVisibility(View.GONE);
                holder.flagImage.setVisibility(View.GONE);
                holder.alarmImage.setVisibility(View.GONE);
                // When updateTarget returns 0, pivot and rotation are reset so a recycled row does
                // not keep an icon rotated by an earlier alarm animation; the same reset appears
                // wherever the alarm images are turned off.
                if (ViewAnimations.updateTarget(111, holder.alarmImage, false, "markInListAlarmImg", payload) == 0) {
                    holder.alarmImage.setPivotX(0);
                    holder.alarmImage.setPivotY(0);
                    holder.alarmImage.setRotation(0);
                }

            } else {

                if (isDirectory) {
                    String bgId;
                    if (mark.isFolderUp) {
                        // The two background resource strings differ only in their final name,
                        // chosen by isFolderUp; ResourceUtils resolves the whole string.
                        bgId = "$user_image;@drawable;vmg_empty_scale=1.0f;" + "vmg_mark_folder_up_new";
                    } else {
                        bgId = "$user_image;@drawable;vmg_empty_scale=1.0f;" + "vmg_mark_folder_new";
                    }
                    Drawable bg = ResourceUtils.getDrawable(bgId);
                    DrawableHelper.setBackground(holder.imageRelativeLayout, bg);
                } else {
                    // Clears a folder background left on a recycled row.
                    DrawableHelper.setBackground(holder.imageRelativeLayout, null);
                }

                holder.imageRelativeLayout.setOnClickListener(secondaryListener);

                // Non-folder marks get an element icon plus favorite, flag and alarm indicators;
                // folders take the else branch and use the mark's own icon with the indicators
                // hidden.
                if (!isDirectory && !isActionLay) {
                    Element elem = mark.element;
                    // A null element is not an avatar, so ContentIconFactory receives the null
                    // element and decides the icon.
                    boolean isAvatar = elem != null && elem instanceof BlacklistUser;
                    Drawable icon = isAvatar ? AvatarLoader.getAvatarDrawable((BlacklistUser) elem, true) : ContentIconFactory.createIcon(elem, true);
                    holder.imageView.setImageDrawable(icon);

                    // Favorite state is looked up by element type and id each bind, not stored on
                    // the mark.
                    boolean isFavorite = FavoriteStore.isFavorite(mark.elementType, mark.elementId);
                    int screenWidth = ResourceUtils.getScreenSize().width;
                    int screenHeight = ResourceUtils.getScreenSize().height;

                    // set favorite image
                    {
                        // The suffix is empty for favorites and "_standard" otherwise, selecting
                        // one of two star drawables.
                        String resName = String.format("@drawable;vmg_favorites_star%s", isFavorite ? "" : "_standard");
                        Drawable favoriteIcon = ResourceUtils.getDrawable(resName);
                        holder.favoriteImage.setImageDrawable(favoriteIcon);
                    }

                    // set flag image
                    {
                        String resName = String.format("@drawable;%s", ElementMarksController.getFlagIcon(mark.flag, false));
                        Drawable flagIcon = ResourceUtils.getDrawable(resName);
                        holder.flagImage.setImageDrawable(flagIcon);
                    }

                    // set alarm image
                    {
                        // alarmState >= 0 picks the active icon and anything negative the inactive
                        // one; only a positive state also starts the animation below.
                        boolean turnedOn = alarmState >= 0;
                        String resName = String.format("@drawable;vmg_alarm%s", turnedOn ? "" : "_inactive");
                        if (alarmState > 0) {
                            // The animation starts when updateTarget, asked to enable the target,
                            // returns a non-negative result.
                            if (ViewAnimations.updateTarget(111, holder.alarmImage, true, "markInListAlarmImg", payload) >= 0) {
                                BaseActivity.startAlarmAnimation(holder.alarmImage);
                            }
                        } else {
                            if (ViewAnimations.updateTarget(111, holder.alarmImage, false, "markInListAlarmImg", payload) == 0) {
                                holder.alarmImage.setPivotX(0);
                                holder.alarmImage.setPivotY(0);
                                holder.alarmImage.setRotation(0);
                            }
                        }
                        Drawable alarmIcon = ResourceUtils.getDrawable(resName);
                        holder.alarmImage.setImageDrawable(alarmIcon);
                    }

                    // The three indicators are each passed a third of the screen width and height
                    // as their size.
                    int w = screenWidth / 3;
                    int h = screenHeight / 3;
                    ViewUtils.setSize(holder.favoriteImage, w, h);
                    holder.favoriteImage.setVisibility(View.VISIBLE);

                    ViewUtils.setSize(holder.flagImage, w, h);
                    holder.flagImage.setVisibility(View.VISIBLE);

                    ViewUtils.setSize(holder.alarmImage, w, h);
                    holder.alarmImage.setVisibility(View.VISIBLE);
                } else {
                    // Folder rows show the mark's own icon and hide all three indicators.
                    Drawable drawable = mark.getIcon();
                    holder.imageView.setImageDrawable(drawable);

                    holder.favoriteImage.setVisibility(View.GONE);
                    holder.flagImage.setVisibility(View.GONE);
                    holder.alarmImage.setVisibility(View.GONE);

                    if (ViewAnimations.updateTarget(111, holder.alarmImage, false, "markInListAlarmImg", payload) == 0) {
                        holder.alarmImage.setPivotX(0);
                        holder.alarmImage.setPivotY(0);
                        holder.alarmImage.setRotation(0);
                    }
                }
                holder.imageView.setOnClickListener(secondaryListener);

                // Squares the icon container around the image, then adds 5 dp; the total becomes
                // the divider's left indent near the end.
                leftOffsetPx = sizeLayoutToImage(context, holder.imageRelativeLayout, holder.imageView);
                leftOffsetPx += ViewUtils.dpToPx(5.0f, context);

                // Long presses on the icon go through the forwarding listener, so the handler
                // still receives the content layout.
                if (longClickListener != null) {
                    holder.imageRelativeLayout.setOnLongClickListener(contentLayouLongClickListener);
                    holder.imageView.setOnLongClickListener(contentLayouLongClickListener);
                }

                if (touchListener != null) {
                    holder.imageRelativeLayout.setOnTouchListener(touchListener);
                    holder.imageView.setOnTouchListener(touchListener);
                }

                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageRelativeLayout.setVisibility(View.VISIBLE);
            }
        }

        {
            if (holder.alarmAnimationImage != null) {
                // The clock overlay exists only on folder rows; all other rows hide it and reset
                // its rotation.
                if (!isActionLay && isDirectory) {
                    holder.alarmAnimationImage.setOnClickListener(primaryListener);

                    if (alarmState == 1) {
                        String resName;
                        // For alarmState 1: a negative result leaves the overlay's visibility
                        // unchanged, zero shows it without reloading the image, and a positive
                        // result also loads the drawable and aligns it to the icon's bottom.
                        int result = ViewAnimations.updateTarget(111, holder.alarmAnimationImage, true, "markInListAlarm", payload);
                        if (result >= 0) {
                            if (result > 0) {
                                // isDirectory is true within this branch, so the scale written
                                // into the resource name is 3.
                                resName = String.format("@drawable;vmg_clock_color_scale=%sf",
                                        isDirectory ? 3f : 2.625f);

                                Drawable bg = ResourceUtils.getDrawable(resName);
                                holder.alarmAnimationImage.setImageDrawable(bg);
                                // Runs after setImageDrawable so the overlay is measured with its
                                // new drawable.
                                alignBottomTo(holder.alarmAnimationImage, holder.imageView);
                            }
                            holder.alarmAnimationImage.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (ViewAnimations.updateTarget(111, holder.alarmAnimationImage, false, "markInListAlarm", payload) == 0) {
                            holder.alarmAnimationImage.setPivotX(0);
                            holder.alarmAnimationImage.setPivotY(0);
                            holder.alarmAnimationImage.setRotation(0);
                        }

                        holder.alarmAnimationImage.setVisibility(View.GONE);

                    }

                    if (longClickListener != null) {
                        holder.alarmAnimationImage.setOnLongClickListener(contentLayouLongClickListener);
                    }

                    if (touchListener != null) {
                        holder.alarmAnimationImage.setOnTouchListener(touchListener);
                    }

                } else {

                    if (ViewAnimations.updateTarget(111, holder.alarmAnimationImage, false, "markInListAlarm", payload) == 0) {
                        holder.alarmAnimationImage.setPivotX(0);
                        holder.alarmAnimationImage.setPivotY(0);
                        holder.alarmAnimationImage.setRotation(0);
                    }

                    holder.alarmAnimationImage.setVisibility(View.GONE);
                }
            }
        }


        // Line spacing scale shared by the date and reminder texts.
        float scale = FontSettings.getSpacingScale();

        // Exactly one date position may be used; the other date view is always hidden.
        if (dateOnBottom) {
            if (holder.dateModTextBottom != null) {
                if (isActionLay) {
                    holder.dateModTextBottom.setVisibility(View.GONE);
                } else {
                    holder.dateModTextBottom.setOnClickListener(primaryListener);

                    // Folder rows never show a date, even when the bottom position is chosen.
                    if (isDirectory) {
                        holder.dateModTextBottom.setVisibility(View.GONE);
                    } else {
                        ViewUtils.setLineSpacingMultiplier(holder.dateModTextBottom, context, scale);
                        holder.dateModTextBottom.setText(mark.getDateText());
                        if (correctedTextHeight ) {
                            // setElegantTextHeight only exists from API 21, hence this check
                            // besides correctedTextHeight.
                            if (Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                holder.dateModTextBottom.setElegantTextHeight(true);
                            }
                        }
                        holder.dateModTextBottom.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (holder.dateModTextTop != null) {
                holder.dateModTextTop.setVisibility(View.GONE);
            }
        } else {

            if (holder.dateModTextTop != null) {
                if (isActionLay) {
                    holder.dateModTextTop.setVisibility(View.GONE);
                } else {
                    holder.dateModTextTop.setOnClickListener(primaryListener);

                    int visibility = View.GONE;
                    if (!isDirectory) {
                        ViewUtils.setLineSpacingMultiplier(holder.dateModTextTop, context, scale);
                        holder.dateModTextTop.setText(mark.getDateText());

                        if (correctedTextHeight ) {
                            if (Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                holder.dateModTextTop.setElegantTextHeight(true);
                            }
                        }

                        visibility = View.VISIBLE;
                    }
                    holder.dateModTextTop.setVisibility(visibility);
                }
            }

            if (holder.dateModTextBottom != null) {
                holder.dateModTextBottom.setVisibility(View.GONE);
            }
        }



        // hasText, hasElement and hasReminder record which text views ended up visible; they
        // decide which views join the vertical text correction at the end.
        boolean hasText;


        {

            if (holder.textView != null) {
                if (isActionLay) {
                    holder.textView.setVisibility(View.GONE);
                    hasText = false;
                } else {

                    ViewUtils.applyTextStyle(holder.textView, context);
                    ViewUtils.setTextSize(holder.textView, FontSettings.getTextSize());
                    // Folder-up rows use white title text, all others black.
                    int textColor = mark.isFolderUp ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000");
                    holder.textView.setTextColor(textColor);
                    holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);

                    holder.textView.setSingleLine(true);
                    holder.textView.setEllipsize(TextUtils.TruncateAt.END);

                    // The configured size in pixels enlarged by 10 percent; getTitle receives it
                    // along with the view's actual text size and Paint.
                    float size = ViewUtils.spToPx(FontSettings.getTextSize(), context);
                    size *= 1.1f;

                    holder.textView.setText(mark.getTitle(size, holder.textView.getTextSize(), holder.textView.getPaint()));

                    holder.textView.setOnClickListener(primaryListener);
                    if (longClickListener != null) {
                        holder.textView.setOnLongClickListener(contentLayouLongClickListener);
                    }

                    if (touchListener != null) {
                        holder.textView.setOnTouchListener(touchListener);
                    }
                    if (correctedTextHeight ) {
                        if (Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                            holder.textView.setElegantTextHeight(true);
                        }
                    }
                    holder.textView.setVisibility(View.VISIBLE);
                    hasText = true;
                }
            } else {
                hasText = false;
            }
        }



        boolean hasElement;

        {
            if (holder.elementTextView != null) {
                if (isActionLay) {
                    holder.elementTextView.setVisibility(View.GONE);
                    hasElement = false;
                } else {
                    holder.elementTextView.setOnClickListener(primaryListener);

                    ViewUtils.applyTextStyle(holder.elementTextView, context);
                    ViewUtils.setTextSize(holder.elementTextView, FontSettings.getSecondaryTextSize());
                    // Secondary text is grey, or white on folder-up rows.
                    int textColor = mark.isFolderUp ? Color.parseColor("#FFFFFF") : Color.parseColor("#767676");
                    holder.elementTextView.setTextColor(textColor);

                    holder.elementTextView.setEllipsize(TextUtils.TruncateAt.END);

                    Element elem = mark.element;
                    // A row without an element gets empty text, so a recycled row never keeps the
                    // previous element's text; getElementText is called only when an element
                    // exists.
                    if (elem != null) {
                        String s = mark.getElementText();
                        holder.elementTextView.setText(s);
                    } else {
                        holder.elementTextView.setText("");
                    }

                    holder.elementTextView.setOnClickListener(primaryListener);
                    if (longClickListener != null) {
                        holder.elementTextView.setOnLongClickListener(contentLayouLongClickListener);
                    }

                    if (touchListener != null) {
                        holder.elementTextView.setOnTouchListener(touchListener);
                    }
                    if (correctedTextHeight) {
                        if (Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                            holder.elementTextView.setElegantTextHeight(true);
                        }
                    }
                    holder.elementTextView.setVisibility(View.VISIBLE);
                    hasElement = true;
                }
            } else {
                hasElement = false;
            }
        }



        boolean hasReminder;

        {
            if (holder.reminderLayout != null) {
                if (isActionLay) {
                    holder.reminderLayout.setVisibility(View.GONE);
                    hasReminder = false;
                } else {

                    holder.reminderLayout.setOnClickListener(primaryListener);
                    // Folders never show a reminder.
                    if (isDirectory) {
                        holder.reminderLayout.setVisibility(View.GONE);
                        hasReminder = false;
                    } else {
                        // Uses the same non-negative threshold as the active alarm icon, so the
                        // reminder shows exactly when that icon is active.
                        hasReminder = alarmState >= 0;

                        if (hasReminder) {
                            if (holder.reminderImage != null) {
                                final String iconRes = "$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color";
                                Drawable icon = ResourceUtils.getDrawable(iconRes);
                                holder.reminderImage.setImageDrawable(icon);

                                if (longClickListener != null) {
                                    holder.reminderImage.setOnLongClickListener(contentLayouLongClickListener);
                                }

                                if (touchListener != null) {
                                    holder.reminderImage.setOnTouchListener(touchListener);
                                }
                            }

                            if (holder.reminderText != null) {
                                ViewUtils.setLineSpacingMultiplier(holder.reminderText, context, scale);
                                holder.reminderText.setText(mark.getReminderText());

                                if (correctedTextHeight) {
                                    if (Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                        holder.reminderText.setElegantTextHeight(true);
                                    }
                                }

                                if (longClickListener != null) {
                                    holder.reminderText.setOnLongClickListener(contentLayouLongClickListener);
                                }

                                if (touchListener != null) {
                                    holder.reminderText.setOnTouchListener(touchListener);
                                }
                            }
                        }
                        holder.reminderLayout.setVisibility(hasReminder ? View.VISIBLE : View.GONE);
                    }

                    // These handlers are attached for folder rows too, even though their reminder
                    // layout is hidden.
                    if (longClickListener != null) {
                        holder.reminderLayout.setOnLongClickListener(contentLayouLongClickListener);
                    }

                    if (touchListener != null) {
                        holder.reminderLayout.setOnTouchListener(touchListener);
                    }


                }
            } else {
                hasReminder = false;
            }
        }


        if (holder.menuBtn != null) {
            if (isActionLay) {
                holder.menuBtn.setVisibility(View.GONE);
            } else {
                holder.menuBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_message_menu"));
                holder.menuBtn.setTag(mark);
                holder.menuBtn.setOnClickListener(menuClickListener);

                // INVISIBLE rather than GONE keeps the button's space, so folder-up rows line up
                // with the others.
                boolean hideMenu = mark.isFolder && mark.isFolderUp;
                holder.menuBtn.setVisibility(hideMenu ? View.INVISIBLE : View.VISIBLE);
            }
        }
        // The button's container is set up only when a menu listener exists; otherwise it keeps
        // its previous visibility and listener.
        if (menuClickListener != null && holder.menuBtnLayout != null) {
            holder.menuBtnLayout.setVisibility(isActionLay ? View.GONE : View.VISIBLE);
            holder.menuBtnLayout.setTag(mark);
            holder.menuBtnLayout.setOnClickListener(menuClickListener);
        }


        if (holder.totalLayout != null) {
            ViewUtils.applyTextStyle(holder.totalLayout, context);
            holder.totalLayout.setOnClickListener(primaryListener);
            holder.totalLayout.setBackgroundColor(color);

        }

        // Divider rule: hidden (space kept) on folder-up rows and on the last row; on a folder row
        // it shows only when the next mark is also a folder.
        if (holder.bottomLineLayout != null) {

            if (isActionLay) {
                holder.bottomLineLayout.setVisibility(View.GONE);
            } else {

                boolean isVisible = !mark.isFolderUp;
                // Example: with count 5, position 4 is the last row and gets no divider.
                isVisible = isVisible ? position != (count - 1) : isVisible;
                if (isDirectory && isVisible) {
                    // This check keeps marks.get(position + 1) in range; a null next mark leaves
                    // the earlier result unchanged.
                    boolean hide = position < (count - 1);
                    if (hide) {
                        DateFormatter nextMark = marks.get(position + 1);
                        isVisible = nextMark != null ? nextMark.isFolder : isVisible;
                    }
                }

                int deltaPx = ViewUtils.dpToPx(5.0f, context);
                // Indents the divider past the icon: if the square side is 52 px and 5 dp is 10
                // px, the padding is 52 + 10 + 10 = 72 px.
                holder.bottomLineLayout.setPadding(leftOffsetPx + deltaPx, 0, 0, 0);
                holder.bottomLineLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                if (isVisible) {
                    if (holder.bottomLineTopColor != null) {
                        // Folder dividers use one colour for both strips; other rows use two
                        // different colours.
                        holder.bottomLineTopColor.setBackgroundColor(Color.parseColor(isDirectory ? "#F3F4F7" : "#DEE5EB"));
                    }
                    if (holder.bottomLineBottomColor != null) {
                        holder.bottomLineBottomColor.setBackgroundColor(Color.parseColor(isDirectory ? "#F3F4F7" : "#D3D7DD"));
                    }
                }
            }
        }


        if (holder.elementScrollView != null) {
            holder.elementScrollView.setVisibility(isActionLay ? View.GONE : View.VISIBLE);
            holder.elementScrollView.setOnClickListener(primaryListener);
        }


        // Vertical text correction, run only with correctedTextHeight, API 21 or later and a
        // parent layout present. Each visible text is measured to find the space below its
        // baseline, then parents of the texts are shifted with translationY.
        if (correctedTextHeight && Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) && holder.allTextParentLayout != null) {
            int  mTopBlank[] = null;
            int  mBottomBlank[] = null;
            List<TextView> mTextViews = new ArrayList<>();

            if (hasText) {
                mTextViews.add(holder.textView);
            }

            if (hasElement) {
                mTextViews.add(holder.elementTextView);
            }

            if (hasReminder) {
                mTextViews.add(holder.reminderText);
            }

            if (mTextViews.size() > 0) {
                mTopBlank = new int[mTextViews.size()];
                mBottomBlank = new int[mTextViews.size()];

                int totalDifference = 0;

                int maxWidth = 0;
                // maxWidth stays 0 when the context is not an Activity, so the texts are then
                // measured with an AT_MOST 0 width.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    maxWidth = DisplayUtils.getScreenSize(activity).x;
                }

                for (int i = 0; i < mTextViews.size(); i++) {
                    final TextView tv = mTextViews.get(i);

                    tv.measure(
                            View.MeasureSpec.makeMeasureSpec(
                                    maxWidth,
                                    View.MeasureSpec.AT_MOST
                            ),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    );

                    int fontMetricsInt = tv.getMeasuredHeight();
                    int altFontMetricsInt = tv.getBaseline();

                    // Top blank is measured height minus baseline and bottom blank is the
                    // baseline; totalDifference grows by baseline minus top blank. Example: height
                    // 40 and baseline 30 give 10, 30 and +20.
                    mTopBlank[i] = fontMetricsInt - altFontMetricsInt;
                    mBottomBlank[i] = fontMetricsInt - mTopBlank[i];
                    totalDifference += fontMetricsInt - mTopBlank[i] * 2;
                }

                // Adjust text view positions
                holder.allTextParentLayout.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int measuredHeight = holder.allTextParentLayout.getMeasuredHeight();
                int screenHeight = ResourceUtils.getScreenSize().height;
                // measuredHeight is never smaller than the screen height.
                measuredHeight = Math.max(measuredHeight, screenHeight);

                if (mTextViews.size() == 1) {
                    // One text: its parent moves by half of what remains. Example: measuredHeight
                    // 100, totalDifference 20 and top blank 10 give (100 - 40) * 0.5 = 30.
                    float dy = (measuredHeight - (totalDifference + mTopBlank[0] * 2)) * 0.5f ;
                    ((View)(mTextViews.get(0).getParent())).setTranslationY(dy);
                } else if (mTextViews.size() == 2) {
                    // Two texts: y is three quarters of the combined top blanks, but never less
                    // than the first one. Example: blanks 10 and 6 give 16 and y = 12, so the
                    // second text's grandparent moves by -4 and the first text's parent moves by
                    // half of (measuredHeight - totalDifference - 12) minus 10.
                    int color1Top = mTopBlank[0];
                    int color2Top = mTopBlank[1] + color1Top;

                    int y = (color2Top * 3) / 4;
                    if (y < color1Top) {
                        y = color1Top;
                    }

                    View view = (View)mTextViews.get(1).getParent();
                    ((View)view.getParent()).setTranslationY(y - color2Top);

                    float dy = (measuredHeight - totalDifference - y) * .5f ;
                    ((View)(mTextViews.get(0).getParent())).setTranslationY(dy - mTopBlank[0] * 1.f);
                } else if (mTextViews.size() == 3) {
                    // Three texts: y is three quarters of the larger sum of neighbouring top
                    // blanks. Example: blanks 10, 6 and 8 give sums 16 and 14 and y = 12, so the
                    // second and third texts' grandparents move by -4 and -2.
                    int firstPairTop = mTopBlank[0] + mTopBlank[1];
                    int secondPairTop = mTopBlank[1] + mTopBlank[2];

                    int maxHeight = Math.max(firstPairTop, secondPairTop);

                    int y = maxHeight * 3 / 4;

                    View view = (View)mTextViews.get(1).getParent();
                    ((View)view.getParent()).setTranslationY(y - firstPairTop);

                    view = (View)mTextViews.get(2).getParent();
                    ((View)view.getParent()).setTranslationY(y - secondPairTop);

                    float dy = (measuredHeight - totalDifference - y * 2) * .5f ;
                    ((View)(mTextViews.get(0).getParent())).setTranslationY(dy - mTopBlank[0] * 1.f);
                }
            }
        }
        Logger.debug("MLAFVFM", "fillViewForMark<");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItem reads marks, so a position outside the list throws here.
        DateFormatter mark = (DateFormatter) getItem(position);
        if (mark == null) {
            // A null mark returns the recycled view unchanged, which is null when no row is being
            // reused.
            return convertView;
        }

        ViewHolder holder;
        {
            View view;
            if (convertView != null) {
                // Relies on every recycled view having been created by this method, carrying a
                // ViewHolder tag.
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            } else {
                LayoutInflater inflater = BaseActivity.getInflater(context);
                // attachToRoot is false: the parent supplies only layout params, and the list adds
                // the row itself.
                view = inflater.inflate(R.layout.one_mark_row_layout, parent, false);
                holder = createViewHolder(view);
                view.setTag(holder);
            }
            // Final copy captured by both wrappers, so a click reports the mark bound at the
            // latest getView for this row.
            final DateFormatter finalMark = mark;

            // The adapter field is read when the click happens, so a null primary listener simply
            // ignores the click.
            View.OnClickListener primaryListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (MarkListAdapter.this.primaryListener != null) {
                        MarkListAdapter.this.primaryListener.onMarkAction(finalMark);
                    }
                }
            };


            View.OnClickListener secondaryListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (MarkListAdapter.this.secondaryListener != null) {
                        MarkListAdapter.this.secondaryListener.onMarkAction(finalMark);
                    }
                }
            };

            // Passes the adapter's stored settings and the per-row wrappers; getCount and marks
            // let the divider logic look at the next row.
            bindMarkView(
                    context,
                    mark,
                    holder,
                    position,
                    getCount(),
                    marks,
                    primaryListener,
                    secondaryListener,
                    touchListener,
                    dragListener,
                    longClickListener,
                    menuClickListener,
                    payload,
                    dateOnBottom,
                    isLollipop()
            );

            return view;
        }
    }

    /**
     * Looks up each child once by id; ids missing from the layout leave null fields. Returns null
     * for a null view.
     */
    public static ViewHolder createViewHolder(View view) {
        if (view == null) return null;

        ViewHolder holder = new ViewHolder();
        {

            holder.actionLayout = (LinearLayout) view.findViewById(R.id.oneMarkActionTextLayout);
            holder.actionTextView = (TextView) view.findViewById(R.id.oneMarkActionTextView);

            holder.dateModTextTop = (TextView) view.findViewById(R.id.oneMarkDateModTextTop);
            holder.dateModTextBottom = (TextView) view.findViewById(R.id.oneMarkDateModTextBottom);

            holder.reminderText = (TextView) view.findViewById(R.id.oneMarkReminderText);
            holder.imageView = (ImageView) view.findViewById(R.id.oneMarkImageView);
            holder.favoriteImage = (ImageView) view.findViewById(R.id.oneMarkFavoriteImg);
            holder.flagImage = (ImageView) view.findViewById(R.id.oneMarkFlagImg);
            holder.alarmImage = (ImageView) view.findViewById(R.id.oneMarkAlarmImg);
            holder.alarmAnimationImage = (ImageView) view.findViewById(R.id.oneMarkAlarmAnimationImage);
            holder.reminderImage = (ImageView) view.findViewById(R.id.oneMarkReminderImg);
            holder.reminderLayout = (LinearLayout) view.findViewById(R.id.oneMarkReminderLayout);
            holder.textView = (TextView) view.findViewById(R.id.oneMarkTextView);
            holder.elementTextView = (TextView) view.findViewById(R.id.oneMarkElementTextView);
            holder.menuBtnLayout = (RelativeLayout) view.findViewById(R.id.oneMarkMenuBtnLayout);
            holder.menuBtn = (ImageView) view.findViewById(R.id.oneMarkMenuBtn);
            holder.totalLayout = (LinearLayout) view.findViewById(R.id.oneMarkTotalLayout);
            holder.contentLayout = (LinearLayout) view.findViewById(R.id.oneMarkContentLayout);
            holder.imageRelativeLayout = (RelativeLayout) view.findViewById(R.id.oneMarkImageRelativeLay);
            holder.elementScrollView = (HorizontalScrollView) view.findViewById(R.id.oneMarkElementScrollView);

            holder.bottomLineLayout = (LinearLayout) view.findViewById(R.id.oneMarkBottomLineLayout);
            holder.bottomLineTopColor = (ImageView) view.findViewById(R.id.oneMarkBottomLineTopColor);
            holder.bottomLineBottomColor = (ImageView) view.findViewById(R.id.oneMarkBottomLineBottomColor);

            holder.allTextParentLayout = (RelativeLayout) view.findViewById(R.id.oneMarkAllTextParentLayout);


        }
        return holder;
    }


}
