/*
 * Keeps one lazily built, endlessly repeating ValueAnimator per animation id in animators, and in
 * targets the set of objects each animation drives. Callers register or drop objects through
 * updateTarget, which builds the animator on first use, starts it when its set gains a first
 * member and ends it when the set empties, then tells the owning fragment or activity. On each
 * frame the animator's listener walks its set under the set's own lock, pruning nulls. It rotates
 * or shifts plain views, or, for the notify animation, recomputes counters, colors and visibility
 * of ViewTag, BlinkState and MenuItemHolder targets in two alternating phases. removeTargets drops
 * a batch of targets without starting or stopping anything.
 */
package app.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.marks.BaseFragment;
import model.Element;
import app.about.DrawableFactory;
import app.about.FontSettings;
import app.ui.adapter.BlinkState;
import app.ui.adapter.MenuItemHolder;
import app.access.CounterUtils;
import app.text.StringUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.utils.UpdateUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Анимации элементов UI и списки их целей
 */
public class ViewAnimations {

    /**
     * Чередовать ли основной и дополнительный счётчики
     */
    public static boolean enabled = true;

    /**
     * Аниматоры по идентификатору анимации
     */
    public static HashMap<Integer, Object> animators;
    /**
     * Цели каждой анимации
     */
    public static HashMap<Object, HashSet<Object>> targets;

    /**
     * Идентификаторы анимации
     */
    public final static int ANIMATION_VERBAL_NO = 111;
    public final static int ANIMATION_VERBAL_YES = 222;
    public final static int ANIMATION_NOTIFY = 333;
    public final static int ANIMATION_MENU_NEW_MESSAGES_ICON_FLASH = 444;
    /**
     * Only these five ids get an animator in ensureAnimator; any other id leaves animators without
     * an entry, so updateTarget returns -1 for it before touching targets or notifying any
     * context.
     */
    public final static int ANIMATION_ACTION_BAR_TALVOVAN_NOTIFICATIONS_ICON_ROTATION = 555;

    private static Runnable action = null;

    /**
     * Создаёт аниматор для варианта анимации, если его ещё нет
     */
    public static void ensureAnimator(final int animateVariant) {
        // Returning early keeps a single animator per id, so repeated calls from updateTarget
        // reuse the existing instance and its listener instead of stacking new ones.
        Object obj = animators.get(animateVariant);
        if (obj != null) {
            return;
        }

        // va stays null for an unknown id, and the check at the end then stores nothing.
        ValueAnimator va = null;
        switch (animateVariant) {
            case ANIMATION_VERBAL_NO:
                // Rotation in degrees: with REVERSE and INFINITE repeat the value runs from -10 to
                // 10 and back, each half-swing taking 120 ms, so a target rocks through 20 degrees
                // about four times a second.
                va = ValueAnimator.ofFloat(-10F, 10F);
                va.setDuration(120);
                va.setRepeatMode(ValueAnimator.REVERSE);
                va.setRepeatCount(ValueAnimator.INFINITE);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The set is looked up on every frame rather than captured once, so
                        // changes made through updateTarget show on the next frame; locking the
                        // set itself matches the lock taken in updateTarget and removeTargets, so
                        // iteration does not overlap their changes.
                        HashSet<Object> targetsA = targets.get(animateVariant);
                        if (targetsA != null) {
                            synchronized (targetsA) {
                                Iterator<Object> iterator = targetsA.iterator();
                                while (iterator.hasNext()) {
                                    Object target = iterator.next();
                                    if (target == null) {
                                        // Removing through the iterator rather than the set avoids
                                        // a ConcurrentModificationException while the HashSet is
                                        // being walked.
                                        iterator.remove();
                                        continue;
                                    }
                                    if ((target instanceof android.view.View)) {
                                        android.view.View vv = (android.view.View) target;
                                        // Pivot at half the width and 70% of the height: a 40x60
                                        // view swings around (20, 42), so its lower part barely
                                        // moves while the top rocks.
                                        vv.setPivotX(vv.getWidth() * 0.5F);
                                        vv.setPivotY(vv.getHeight() * 0.7F);
                                        vv.setRotation((float) animation.getAnimatedValue());
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            case ANIMATION_VERBAL_YES:
                // Horizontal shift in pixels from 0 to 3 over 620 ms; no repeat mode is set, so
                // the default RESTART applies and the view snaps back to 0 at each cycle, giving a
                // small repeated nudge to the right.
                va = ValueAnimator.ofFloat(0F, 3F);
                va.setDuration(620);
                va.setRepeatCount(ValueAnimator.INFINITE);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        HashSet<Object> targetsA = targets.get(animateVariant);
                        if (targetsA != null) {
                            synchronized (targetsA) {
                                Iterator<Object> iterator = targetsA.iterator();
                                while (iterator.hasNext()) {
                                    Object target = iterator.next();
                                    if (target == null) {
                                        iterator.remove();
                                        continue;
                                    }
                                    // Targets that are not views stay in the set but are left
                                    // alone.
                                    if (target instanceof android.view.View) {
                                        android.view.View vv = (android.view.View) target;
                                        vv.setTranslationX((float) animation.getAnimatedValue());
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            case ANIMATION_MENU_NEW_MESSAGES_ICON_FLASH:
                // ofInt with a linear interpolator yields whole steps: each value k holds for
                // about 1080/11, roughly 98 ms, and 11 appears only at the very end of a cycle, so
                // the rotation ticks in jumps rather than turning smoothly.
                va = ValueAnimator.ofInt(0, 11);
                va.setDuration(1080);
                va.setRepeatMode(ValueAnimator.RESTART);
                va.setRepeatCount(ValueAnimator.INFINITE);
                va.setInterpolator(new LinearInterpolator());
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        HashSet<Object> targetsA = targets.get(animateVariant);
                        if (targetsA != null) {
                            synchronized (targetsA) {
                                Iterator<Object> iterator = targetsA.iterator();
                                while (iterator.hasNext()) {
                                    Object target = iterator.next();
                                    if (target == null) {
                                        iterator.remove();
                                        continue;
                                    }
                                    if (target instanceof android.view.View) {
                                        android.view.View vv = (android.view.View) target;
                                        vv.setPivotX(vv.getWidth() * 0.5F);
                                        vv.setPivotY(vv.getHeight() * 0.5F);
                                        // Each step is 30 degrees: value 3 gives 90, value 11
                                        // gives 330, so restarting at 0 reads as the next tick
                                        // from 330 to 360 and the icon seems to keep turning.
                                        vv.setRotation((int) animation.getAnimatedValue() * 30F);
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            case ANIMATION_NOTIFY:
                // The value runs from -1 to 1 over 1400 ms and restarts; only its sign is used.
                // With the default ease-in-out curve it crosses 0 at mid-cycle, so alt is false
                // for about 700 ms and then true for about 700 ms, which is the blink period of
                // every target this animation drives.
                va = ValueAnimator.ofFloat(-1F, 1F);
                va.setDuration(1400);
                va.setRepeatMode(ValueAnimator.RESTART);
                va.setRepeatCount(ValueAnimator.INFINITE);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        HashSet<Object> targetsA = targets.get(animateVariant);
                        if (targetsA != null) {
                            synchronized (targetsA) {
                                Iterator<Object> iterator = targetsA.iterator();
                                while (iterator.hasNext()) {
                                    Object target = iterator.next();
                                    if (target == null) {
                                        iterator.remove();
                                        continue;
                                    }

                                    // alt comes from the frame's single animated value, so all
                                    // targets updated in one frame agree on the phase they show.
                                    float fVal = (float) animation.getAnimatedValue();
                                    boolean alt = (fVal > 0F);

                                    if (target instanceof ViewTag) {
                                        ViewTag vtTag = (ViewTag) target;
                                        int iVal = 1;
                                        Object oVal = null;

                                        // A ViewTag only counts when it wraps an ImageView;
                                        // anything else is skipped and keeps whatever it showed
                                        // before.
                                        android.view.View vv = vtTag.view;
                                        if (vv == null || !(vv instanceof android.widget.ImageView)) {
                                            continue;
                                        }
                                        android.widget.ImageView imageView = (android.widget.ImageView) vv;

                                        // A null tag skips the switch and leaves iVal at 1 with
                                        // oVal null, which the check after the switch turns into
                                        // GONE.
                                        if (vtTag.tag != null) {
                                            switch (vtTag.tag) {
                                                case "BA.ACTION_BAR_NEW_MESSAGES_ICON_TAG":
                                                    // Count and drawable both depend on the wrapped
                                                    // activity; without one the count is 0 and the icon
                                                    // is hidden. The spec string alternates with alt, so
                                                    // a nonzero count makes the icon blink between two
                                                    // images.
                                                    iVal = (vtTag.activity != null) ? vtTag.activity.getNewMessagesCount() : 0;
                                                    oVal = alt ? "@drawable;vmg_menu_message_blue" : "@drawable;vmg_menu_message_yellow";
                                                    break;
                                                case "BA.ACTION_BAR_NEW_FORUM_MESSAGES_ICON_TAG":
                                                    iVal = (vtTag.activity != null) ? vtTag.activity.getNewForumMessagesCount() : 0;
                                                    oVal = alt ? "@drawable;vmg_forums_blue" : "@drawable;vmg_forums_yellow";
                                                    break;
                                                // The drawable only alternates when there are
                                                // notifications and the static important count is
                                                // also positive. Example: 4 notifications, 1
                                                // important gives the alert spec in the alt half and
                                                // the warning spec in the other; with none important
                                                // the warning spec stays put.
                                                case "BA.ACTION_BAR_TALVOVAN_NOTIFICATIONS_ICON_TAG": {
                                                    boolean isImportantNotifications = false;
                                                    int allNotifyCnt = 0;
                                                    if (vtTag.activity != null) {
                                                        allNotifyCnt = vtTag.activity.getNotificationsCount();
                                                        if (allNotifyCnt > 0) {
                                                            isImportantNotifications = (BaseActivity.getImportantNotificationsCount() > 0);
                                                        }
                                                    }
                                                    oVal =
                                                            (!isImportantNotifications || !alt) ?
                                                                    "@drawable;vmg_menu_warning_yellow_scale=2f" : "@drawable;vmg_main_menu_item_alert_scale=2f";
                                                    iVal = allNotifyCnt;
                                                    break;
                                                }
                                                case "BA.CONTEXT_MENU_TALVOVAN_NOTIFICATIONS_ICON_TAG":
                                                case "talvovan_notifications": {
                                                    boolean isImportant = false;
                                                    int allNotifyCnt = 0;
                                                    if (vtTag.activity != null) {
                                                        allNotifyCnt = vtTag.activity.getNotificationsCount();
                                                        if (allNotifyCnt > 0) {
                                                            isImportant = (BaseActivity.getImportantNotificationsCount() > 0);
                                                        }
                                                    }
                                                    // For a zero count iVal is not overwritten and keeps
                                                    // its initial 1, which is what lets this icon pass
                                                    // the visibility check below. With a nonzero count
                                                    // the icon is steady yellow when nothing is
                                                    // important, otherwise it alternates white and
                                                    // yellow.
                                                    if (allNotifyCnt == 0) {
                                                        // Без уведомлений значок остаётся видимым
                                                        oVal = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white";
                                                    } else {
                                                        if (!isImportant) {
                                                            oVal = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";
                                                        } else {
                                                            oVal = alt ? "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white" : "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";
                                                        }
                                                        iVal = allNotifyCnt;
                                                    }
                                                    break;
                                                }
                                                // Unknown tags clear both values, so the icon is
                                                // hidden.
                                                default:
                                                    iVal = 0;
                                                    oVal = null;
                                                    break;
                                            }
                                        }
                                        // Either a zero count or no drawable spec hides the
                                        // ImageView; continue then keeps this target out of the
                                        // BlinkState and MenuItemHolder branches.
                                        if (iVal == 0 || oVal == null) {
                                            imageView.setVisibility(android.view.View.GONE);
                                            continue;
                                        }
                                        // The spec string is resolved to a new Drawable on every
                                        // frame for each visible icon.
                                        imageView.setImageDrawable(ResourceUtils.getDrawable((String) oVal));
                                        imageView.setVisibility(android.view.View.VISIBLE);
                                        continue;
                                    }

                                    // A BlinkState pairs a counter text view with a badge view.
                                    // The switch below only fills counts and flags; the code after
                                    // it turns them into text, font size, colors, shape and
                                    // visibility.
                                    if (target instanceof BlinkState) {
                                        BlinkState bs = (BlinkState) target;
                                        String itemTag = bs.tag;
                                        // Missing views or a missing tag skip the target, leaving
                                        // whatever it showed on the previous frame.
                                        if (bs.counterView == null || bs.badgeView == null || itemTag == null) {
                                            continue;
                                        }

                                        // Defaults: iVal 0 and secondVal -1 mean nothing to show;
                                        // secondVal of 0 or more turns on the two-counter sizing
                                        // further down, and roundedDraw true selects the blinking
                                        // rounded shape unless a case clears it.
                                        int iVal = 0;
                                        int secondVal = -1;
                                        boolean isUpdateDraw = false;
                                        boolean bigFont = false;
                                        boolean smallFont = false;
                                        boolean isTextDrawChild = true;
                                        boolean isParentUndraw = false;
                                        boolean isIconDraw = false;
                                        String iconDrawObj = null;
                                        boolean important = false;
                                        boolean hideOnAlt = false;
                                        boolean roundedDraw = true;
                                        boolean customColor = false;
                                        Integer drawColor = null;
                                        Object oVal2;

                                        switch (itemTag) {
                                            case "BA.ACTION_BAR_MAIN_MENU_ICON_TAG":
                                                // This badge has no text of its own (isTextDrawChild
                                                // false) and is hidden in the alt half (hideOnAlt),
                                                // so with any important notification it blinks as a
                                                // bare badge.
                                                iVal = BaseActivity.getImportantNotificationsCount();
                                                hideOnAlt = true;
                                                isTextDrawChild = false;
                                                break;
                                            // isUpdateDraw shows the badge with empty text
                                            // whenever either update source reports something. A
                                            // highlighted UpdateUtils update keeps the rounded
                                            // badge that hides in the alt half; a non-highlighted
                                            // one clears roundedDraw and sets a fixed theme color,
                                            // so the badge stays visible in both halves. The icon
                                            // view gets the upgrade drawable and the counter a
                                            // smaller font.
                                            case "CMMA.NEW_VERSION_ICON_TAG": {
                                                boolean hasUpd = UpdateUtils.hasUpdate();
                                                isUpdateDraw = (UpdateChecker.getUpdateCount() > 0 || hasUpd);
                                                if (hasUpd) {
                                                    roundedDraw = UpdateUtils.isUpdateHighlighted();
                                                    customColor = !roundedDraw;
                                                    if (customColor) {
                                                        drawColor = UpdateUtils.isLightTheme() ? BaseActivity.badgeBackColor : BaseActivity.badgeAltBackColor;
                                                    }
                                                    hideOnAlt = roundedDraw;
                                                } else {
                                                    hideOnAlt = true;
                                                }
                                                isIconDraw = true;
                                                iconDrawObj = "@drawable;vmg_upgrade_white";
                                                smallFont = true;
                                                break;
                                            }
                                            case "MMA.MAIN_MENU_NEW_VERSION_ITEM":
                                                // Only isUpdateDraw is set, so the badge shows no
                                                // digits and, with roundedDraw still true, switches
                                                // between the bordered and the flat fill as alt
                                                // flips.
                                                isUpdateDraw = (UpdateChecker.getUpdateCount() > 0 || UpdateUtils.hasUpdate());
                                                break;
                                            // Two counters from the owner activity. Example with 2
                                            // important of 7 in all: the non-alt half shows 2 with
                                            // secondVal 7, the alt half shows 7 with secondVal 2.
                                            // With nothing important only the total is shown, in a
                                            // flat badge because roundedDraw is false.
                                            case "talvovan_notifications":
                                                oVal2 = bs.owner;
                                                if (oVal2 != null && (oVal2 instanceof BaseActivity)) {
                                                    iVal = BaseActivity.getImportantNotificationsCount();
                                                    int allNotifications = ((BaseActivity) oVal2).getNotificationsCount();
                                                    roundedDraw = (iVal > 0);
                                                    if (roundedDraw) {
                                                        if (alt) {
                                                            secondVal = iVal;
                                                            iVal = allNotifications;
                                                        } else {
                                                            secondVal = allNotifications;
                                                        }
                                                    } else {
                                                        iVal = allNotifications;
                                                    }
                                                }
                                                break;
                                            case "my_attention_on":
                                                // Plain single counters: the badge shows whenever
                                                // the count is positive and, with roundedDraw left
                                                // true, alternates between bordered and flat looks.
                                                iVal = Element.getMyAttentionCount();
                                                break;
                                            case "attention_on":
                                                iVal = Element.getAttentionCount();
                                                break;
                                            case "CMMA.TAB_CONTACTS_TAG":
                                                iVal = BaseActivity.getContactsCount();
                                                break;
                                            // Both halves carry both counts, only swapped: alt
                                            // shows new messages with mentions as secondVal, the
                                            // other half the reverse, so a positive value in
                                            // either keeps the badge visible.
                                            case "CMMA.TAB_MESSAGES_HISTORY_TAG":
                                                oVal2 = bs.owner;
                                                if (oVal2 != null && (oVal2 instanceof BaseActivity)) {
                                                    BaseActivity activity = (BaseActivity) oVal2;
                                                    if (alt) {
                                                        iVal = activity.getNewMessagesCount();
                                                        secondVal = activity.getMentionsCount();
                                                    } else {
                                                        iVal = activity.getMentionsCount();
                                                        secondVal = activity.getNewMessagesCount();
                                                    }
                                                }
                                                break;
                                            // enabled decides whether the two counts alternate.
                                            // With it on, forums 3 and viewed 8 give 3 with
                                            // secondVal 8 in one half and 8 with secondVal 3 in
                                            // the other, and a zero forums count falls back to
                                            // viewed alone. With it off secondVal stays -1 and the
                                            // badge shows the forums count if positive, else the
                                            // viewed count.
                                            case "CMMA.TAB_FORUMS_TAG":
                                                oVal2 = bs.owner;
                                                if (oVal2 != null && (oVal2 instanceof BaseActivity)) {
                                                    iVal = ((BaseActivity) oVal2).getForumsCount();
                                                    int viewedForums = ((BaseActivity) oVal2).getViewedForumsCount();
                                                    roundedDraw = (iVal > 0);
                                                    if (enabled) {
                                                        if (roundedDraw) {
                                                            if (alt) {
                                                                secondVal = iVal;
                                                                iVal = viewedForums;
                                                            } else {
                                                                secondVal = viewedForums;
                                                            }
                                                        } else {
                                                            iVal = viewedForums;
                                                        }
                                                    } else if (!roundedDraw) {
                                                        iVal = viewedForums;
                                                    }
                                                }
                                                break;
                                            case "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG":
                                                // The count comes from the static BaseActivity
                                                // getter; the owner only gates whether it is read.
                                                if (bs.owner != null && (bs.owner instanceof BaseActivity)) {
                                                    iVal = BaseActivity.getImportantNotificationsCount();
                                                }
                                                break;
                                            case "MHELA.UNREAD_MSGS_ICON_TAG":
                                                // The Element is read from the badge view's tag, not
                                                // from the owner. isParentUndraw makes the badge's
                                                // parent view follow the badge's visibility, and
                                                // bigFont enlarges the text only when there is a
                                                // count to show.
                                                oVal2 = bs.badgeView.getTag();
                                                if (oVal2 != null && (oVal2 instanceof Element)) {
                                                    iVal = ((Element) oVal2).getCounter(1);
                                                }
                                                bigFont = (iVal > 0);
                                                isParentUndraw = true;
                                                break;
                                            // The assignment inside the condition both fetches the
                                            // unread count and requires it to be positive. The
                                            // order here is the reverse of the other paired tags:
                                            // with unread 5 and mentions 2, the non-alt half shows
                                            // 2 with secondVal 5 and the alt half 5 with secondVal
                                            // 2. important is passed on to the badge size calls.
                                            case "FLA.UNREAD_FORUM_MSGS_ICON_TAG":
                                                oVal2 = bs.badgeView.getTag();
                                                if (oVal2 != null && (oVal2 instanceof Element)
                                                        && (iVal = CounterUtils.getUnreadCount((Element) oVal2)) > 0) {
                                                    int unreadMen = CounterUtils.getMentionsCount((Element) oVal2);
                                                    boolean hasMens = (unreadMen > 0);
                                                    roundedDraw = hasMens;
                                                    if (enabled) {
                                                        if (hasMens) {
                                                            if (alt) {
                                                                secondVal = unreadMen;
                                                            } else {
                                                                secondVal = iVal;
                                                                iVal = unreadMen;
                                                            }
                                                        }
                                                    } else if (hasMens) {
                                                        iVal = unreadMen;
                                                    }
                                                    important = true;
                                                } else {
                                                    // Resetting matters because the condition may
                                                    // already have stored a zero or negative count in
                                                    // iVal.
                                                    iVal = 0;
                                                }
                                                break;
                                            case "CELA.CONTACTS_UNREAD_GROUP_MSGS_ICON_TAG":
                                            case "CELA.CONTACTS_UNREAD_USER_MSGS_ICON_TAG":
                                                // Both contact tags share this logic: counter 1 of
                                                // the Element on the badge view's tag, with the
                                                // bigger font when it is positive.
                                                oVal2 = bs.badgeView.getTag();
                                                if (oVal2 != null && (oVal2 instanceof Element)) {
                                                    iVal = ((Element) oVal2).getCounter(1);
                                                }
                                                bigFont = (iVal > 0);
                                                break;
                                            case "OERC.ELEMENT_TAB_MESSAGES_TAG":
                                                oVal2 = bs.owner;
                                                // Here the Element is the owner rather than the
                                                // badge view's tag.
                                                if (oVal2 != null && (oVal2 instanceof Element)) {
                                                    iVal = ((Element) oVal2).getCounter(1);
                                                }
                                                break;
                                            // With no new items iVal stays 0 and the badge is
                                            // hidden. Otherwise mentions and new counts alternate
                                            // as in the notifications case, or the new count shows
                                            // alone in a flat badge when there are no mentions.
                                            case "OERC.ELEMENT_TAB_FORUM_TAG":
                                                oVal2 = bs.owner;
                                                if (oVal2 != null && (oVal2 instanceof Element)) {
                                                    int newCount = CounterUtils.getCount((Element) oVal2, true);
                                                    if (newCount <= 0) {
                                                        roundedDraw = false;
                                                    } else {
                                                        iVal = CounterUtils.getTotalMentionsCount((Element) oVal2, true);
                                                        roundedDraw = (iVal > 0);
                                                        if (roundedDraw) {
                                                            if (alt) {
                                                                secondVal = iVal;
                                                                iVal = newCount;
                                                            } else {
                                                                secondVal = newCount;
                                                            }
                                                        } else {
                                                            iVal = newCount;
                                                        }
                                                    }
                                                }
                                                break;
                                            default:
                                                // Tags with this prefix may carry a reference, taken
                                                // as the tokenizer's rest after reading a token up
                                                // to the first '>'. A reference with positive type
                                                // and id counts that message's alarms, an empty rest
                                                // counts all alarms; any other unknown tag keeps
                                                // iVal 0 and is hidden.
                                                if (itemTag.startsWith("ALARMS_NOTIFICATIONS_ICON_TAG")) {
                                                    StringUtils.Tokenizer tt = new StringUtils.Tokenizer(itemTag);
                                                    tt.nextToken(">");
                                                    String tg = tt.rest();

                                                    if (tg.length() > 0) {
                                                        Element.MessageRef mr = Element.parseRef(tg);
                                                        if (mr != null && mr.elementId > 0 && mr.elementType > 0) {
                                                            iVal = Element.getMessageAlarmsCount(mr.elementType, mr.elementId);
                                                        }
                                                    } else {
                                                        iVal = Element.getAlarmsCount();
                                                    }
                                                }
                                                break;
                                        }

                                        // A badge is drawn when any source has something to show;
                                        // a positive secondVal alone is enough, which keeps a
                                        // swapped pair visible while its shown value is zero.
                                        boolean needDrawBlinkState = (isUpdateDraw || iVal > 0 || secondVal > 0);
                                        if (!needDrawBlinkState) {
                                            // Badges without text of their own keep their text
                                            // view untouched.
                                            if (isTextDrawChild) {
                                                bs.counterView.setText("");
                                            }
                                            bs.badgeView.setVisibility(android.view.View.GONE);
                                            if (isParentUndraw) {
                                                // The parent is cast to View without a check, so
                                                // tags that set isParentUndraw need a badge whose
                                                // parent is a View.
                                                android.view.View parentView = (android.view.View) bs.badgeView.getParent();
                                                parentView.setVisibility(android.view.View.GONE);
                                            }
                                            continue;
                                        }

                                        // Update badges show no digits even when iVal is set.
                                        String strVal = StringUtils.formatCount(iVal);
                                        if (isUpdateDraw) {
                                            strVal = "";
                                        }

                                        // Colors follow the phase unless customColor pins them to
                                        // the main pair: the non-alt half uses the main back and
                                        // fore colors, the alt half the alternate ones.
                                        int backColor2 = (customColor || !alt) ? BaseActivity.badgeBackColor : BaseActivity.badgeAltBackColor;
                                        int foreColor2 = customColor || !alt ? BaseActivity.badgeForeColor : BaseActivity.badgeAltForeColor;

                                        Drawable drawObj;
                                        // Within the rounded branch custom colors keep the
                                        // bordered shape; otherwise the alt half swaps to a flat
                                        // fill, which is what makes rounded badges blink.
                                        // Non-rounded badges stay flat, in drawColor when set,
                                        // with the text taking that same color, or else in the
                                        // alternate colors.
                                        if (roundedDraw) {
                                            drawObj = customColor ? new DrawableFactory.RoundedDrawable(backColor2, BaseActivity.badgeBorderColor, 1)
                                                    : (alt ? new DrawableFactory.SolidColorDrawable(backColor2)
                                                    : new DrawableFactory.RoundedDrawable(backColor2, BaseActivity.badgeBorderColor, 1));
                                        } else if (drawColor != null) {
                                            foreColor2 = drawColor;
                                            drawObj = new DrawableFactory.SolidColorDrawable(drawColor);
                                        } else {
                                            foreColor2 = BaseActivity.badgeAltForeColor;
                                            drawObj = new DrawableFactory.SolidColorDrawable(BaseActivity.badgeAltBackColor);
                                        }
                                        if (isTextDrawChild) {
                                            bs.counterView.setText(strVal);
                                            bs.counterView.setTextColor(foreColor2);
                                            // bs.owner is cast to Context here, so tags using
                                            // bigFont or smallFont need a Context owner. Font
                                            // padding is turned off so digits sit tight in the
                                            // badge; bigFont uses 5/6 of the configured size and
                                            // smallFont 3.5/6, so a configured 18 gives 15 and
                                            // 10.5.
                                            if (bigFont) {
                                                // Сделать бОльший шрифт
                                                ViewUtils.applyTextStyle(bs.counterView, (Context) bs.owner);
                                                bs.counterView.setIncludeFontPadding(false);
                                                ViewUtils.setTextSize(bs.counterView, FontSettings.getTextSize() * 5.0F / 6.0F);
                                                ViewUtils.applyTextStyle(bs.counterView, (Context) bs.owner);
                                            } else if (smallFont) {
                                                // Уменьшить размер
                                                ViewUtils.applyTextStyle(bs.counterView, (Context) bs.owner);
                                                bs.counterView.setIncludeFontPadding(false);
                                                ViewUtils.setTextSize(bs.counterView, FontSettings.getTextSize() * 3.5F / 6.0F);
                                                ViewUtils.applyTextStyle(bs.counterView, (Context) bs.owner);
                                            }
                                            // With two counters the badge is sized from measured
                                            // text rather than fitted. In the alt half the shown
                                            // text is measured; in the other half the second
                                            // value's text is set only for measuring and then
                                            // replaced by strVal, so the badge takes the second
                                            // value's size while showing the first. UNSPECIFIED
                                            // specs give the text's natural size.
                                            if (enabled && secondVal >= 0) {
                                                int widthPixels = 0, heightPixels = 0;
                                                if (alt) {
                                                    bs.counterView.setText(strVal);
                                                    bs.counterView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                                    heightPixels = bs.counterView.getMeasuredHeight();
                                                    widthPixels = bs.counterView.getMeasuredWidth();
                                                } else {
                                                    String strVal2 = StringUtils.formatCount(secondVal, true);
                                                    bs.counterView.setText(strVal2);
                                                    bs.counterView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                                    heightPixels = bs.counterView.getMeasuredHeight();
                                                    widthPixels = bs.counterView.getMeasuredWidth();
                                                    bs.counterView.setText(strVal);
                                                }
                                                BaseActivity.setBadgeSize(bs.badgeView, heightPixels, widthPixels, important);
                                            } else {
                                                // A single counter, or alternation switched off,
                                                // fits the badge to the counter view.
                                                BaseActivity.fitBadgeSize(bs.badgeView, bs.counterView, important);
                                            }
                                        }

                                        // Visible unless this is the alt half of a hideOnAlt
                                        // badge; such badges appear only every other half-cycle.
                                        if (!alt || !hideOnAlt) {
                                            // A freshly built drawable replaces the background on
                                            // every frame, and requestLayout then applies any size
                                            // change made by the sizing calls above.
                                            DrawableHelper.setBackground(bs.badgeView, drawObj);
                                            bs.badgeView.setVisibility(android.view.View.VISIBLE);
                                            // Перерисуем
                                            bs.badgeView.requestLayout();

                                            // Only the update-badge tag sets isIconDraw; its icon
                                            // view is hidden if no spec was given.
                                            if (isIconDraw) {
                                                if (bs.iconView != null) {
                                                    if (iconDrawObj != null) {
                                                        bs.iconView.setImageDrawable(ResourceUtils.getDrawable(iconDrawObj));
                                                    }
                                                    bs.iconView.setVisibility((iconDrawObj != null) ? android.view.View.VISIBLE : android.view.View.GONE);
                                                }
                                            }

                                            if (isParentUndraw) {
                                                android.view.View parentView = (android.view.View) bs.badgeView.getParent();
                                                parentView.setVisibility(android.view.View.VISIBLE);
                                            }
                                        } else {
                                            // In the hidden half the icon and the parent keep
                                            // whatever visibility the last visible frame gave
                                            // them.
                                            bs.badgeView.setVisibility(android.view.View.GONE);
                                        }
                                    } else if (target instanceof MenuItemHolder) {
                                        // MenuItemHolder targets toggle a whole menu row: only the
                                        // update item tag sets a drawable, so every other tag
                                        // hides the row, as does a null tag.
                                        MenuItemHolder menuHolder = (MenuItemHolder) target;
                                        String drawObj = null;

                                        String itemTag = menuHolder.tag;

                                        android.view.View uv = menuHolder.itemView;
                                        if (uv == null || menuHolder.titleView == null || menuHolder.iconView == null) {
                                            continue;
                                        }

                                        if (itemTag == null) {
                                            uv.setVisibility(android.view.View.GONE);
                                            continue;
                                        }

                                        Object circleColor = null;
                                        // White is the default title color; only the update item
                                        // changes it.
                                        int foreColor = Color.parseColor("#ffffff");
                                        switch (itemTag) {
                                            case "MMA.MAIN_MENU_NEW_VERSION_ITEM":
                                                boolean hasUpd = UpdateUtils.hasUpdate();
                                                // As for the badge, the item shows only when
                                                // getUpdateCount() is positive.
                                                boolean hasSourceUpd = (UpdateChecker.getUpdateCount() > 0);
                                                boolean available = (hasUpd || hasSourceUpd);
                                                // blinking follows the UpdateUtils highlight flag
                                                // when it reports an update, and otherwise is true
                                                // whenever the checker has one. Light-theme coloring
                                                // applies only when not blinking.
                                                boolean blinking = hasUpd ? UpdateUtils.isUpdateHighlighted() : available;
                                                boolean isLightTheme = !blinking && UpdateUtils.isLightTheme();

                                                // Blinking rows alternate the icon circle between
                                                // the two badge backgrounds and, in the non-alt
                                                // half, color the title like the circle. Steady rows
                                                // use the main color for circle and title on a light
                                                // theme, and the alternate circle with a white title
                                                // otherwise.
                                                if (available) {
                                                    circleColor = isLightTheme ? BaseActivity.badgeBackColor : BaseActivity.badgeAltBackColor;
                                                    drawObj = "@drawable;vmg_empty_scale=2f;vmg_upgrade_white";
                                                    if (blinking) {
                                                        circleColor = alt ? BaseActivity.badgeAltBackColor : BaseActivity.badgeBackColor;
                                                        if (!alt) {
                                                            foreColor = BaseActivity.badgeBackColor;
                                                        }
                                                    } else if (isLightTheme) {
                                                        foreColor = BaseActivity.badgeBackColor;
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                        // Setting a null background when no circle color is given
                                        // clears a circle left from an earlier frame.
                                        if (drawObj != null) {
                                            menuHolder.itemView.setVisibility(android.view.View.VISIBLE);
                                            menuHolder.iconView.setImageDrawable(ResourceUtils.getDrawable(drawObj));

                                            if (circleColor != null) {
                                                // circleColor is held as Object, so the cast unboxes
                                                // the Integer stored above.
                                                DrawableHelper.setBackground(menuHolder.iconView, new DrawableFactory.SolidColorDrawable((int) circleColor));
                                            } else {
                                                DrawableHelper.setBackground(menuHolder.iconView, null);
                                            }

                                            menuHolder.titleView.setTextColor(foreColor);
                                        } else {
                                            menuHolder.itemView.setVisibility(android.view.View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            // The animated int only paces the update callbacks; the angle comes from the wall
            // clock, so all targets of this animation share one phase.
            case ANIMATION_ACTION_BAR_TALVOVAN_NOTIFICATIONS_ICON_ROTATION:
                va = ValueAnimator.ofInt(0, 11);
                va.setDuration(2000);
                va.setRepeatMode(ValueAnimator.RESTART);
                va.setRepeatCount(ValueAnimator.INFINITE);
                va.setInterpolator(new LinearInterpolator());
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        HashSet<Object> targetsA = targets.get(animateVariant);
                        if (targetsA != null) {
                            synchronized (targetsA) {
                                Iterator<Object> iterator = targetsA.iterator();
                                while (iterator.hasNext()) {
                                    Object target = iterator.next();
                                    if (target == null) {
                                        iterator.remove();
                                        continue;
                                    }
                                    if (target instanceof android.view.View) {
                                        android.view.View vv = (android.view.View) target;
                                        vv.setPivotX(vv.getWidth() * 0.5F);
                                        vv.setPivotY(vv.getHeight() * 0.5F);
                                        long val = System.currentTimeMillis();
                                        // Angle from the current time modulo 2000 ms: a remainder
                                        // of 500 ms puts the view at 90 degrees, 1500 ms at 270,
                                        // giving one full turn every two seconds whatever the
                                        // frame value is.
                                        vv.setRotation(((val % 2000) / 2000F) * 360F);
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
        // Only a built animator is cached; an unknown id leaves no entry, so each later call tries
        // again and still finds none.
        if (va != null) {
            animators.put(animateVariant, va);
        }
    }

    /**
     * Removes a batch of targets from one animation's set under its lock. A null or empty batch,
     * an id with no animator, or an id with no set changes nothing. It neither ends the animator
     * nor notifies a context, and tag is ignored; stopping an emptied animator is left to the next
     * updateTarget call for that id.
     */
    public static void removeTargets(int animateVariant, Collection<Object> targets_A, String tag) {
        if (targets_A != null && targets_A.size() != 0) {
            Object obj = animators.get(animateVariant);
            if (obj == null) {
                return;
            }

            HashSet<Object> targetsA = targets.get(animateVariant);
            if (targetsA == null) {
                return;
            }
            synchronized (targetsA) {
                targetsA.removeAll(targets_A);
            }
        }
    }

    /**
     * Used for target adding/removing and animation start/stop
     *
     * @param animateVariant - is one of ANIMATION_XXX values
     * @param targ           - element added or removed
     * @param addTarget      - true if add, false if remove
     * @param tag            - not used
     * @param context        - activity or fragment notified of the change
     * @return 1 if target added, 0 if target removed, -1 otherwise
     */
    public static int updateTarget(int animateVariant, Object targ, boolean addTarget, String tag, Object context) {
        // res stays -1 for a null target, an id without an animator, an add of a target already
        // present, or a removal of one that is absent.
        int res = -1;

        if (targ == null) {
            return res;
        }

        // Building the animator first means the first add for a known id always finds one; an
        // unknown id returns here with no context notified.
        ensureAnimator(animateVariant);
        Object obj = animators.get(animateVariant);
        if (obj == null) {
            return res;
        }

        HashSet<Object> targetsA = targets.get(animateVariant);
        // A set is created only for additions; a removal on an id that never had targets leaves
        // targets unchanged but still reaches the context notification below.
        if (targetsA == null && addTarget) {
            targetsA = new HashSet<>();
        }
        if (targetsA != null) {
            synchronized (targetsA) {
                if (addTarget) {
                    if (targetsA.add(targ)) res = 1;
                } else {
                    if (targetsA.remove(targ)) res = 0;
                }
                // Putting the set back registers a newly created set; for an existing one it
                // changes nothing.
                targets.put(animateVariant, targetsA);
            }

            if (obj instanceof ValueAnimator) {
                // alt here just means the set is non-empty. The animator starts with the first
                // target and ends when the last one goes, so an id with no targets gets no frame
                // callbacks; ValueAnimator.start requires a thread with a Looper.
                boolean alt = targetsA.size() != 0;
                ValueAnimator va = (ValueAnimator) obj;
                if (va.isStarted()) {
                    if (!alt) {
                        va.end();
                    }
                } else {
                    if (alt) {
                        va.start();
                    }
                }
            }
        }
        // The owning fragment or activity hears of every add or remove that got past the checks
        // above, whether or not the set actually changed; other context types are ignored.
        if (context != null) {
            if (context instanceof BaseFragment) {
                BaseFragment fragment = (BaseFragment) context;
                fragment.updatePendingToken(animateVariant, targ, addTarget);
            } else if (context instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) context;
                activity.updatePendingToken(animateVariant, targ, addTarget);
            }
        }
        return res;
    }


    static {
        // Both maps exist from class load on, so the static methods use them without null checks.
        animators = new HashMap<>();
        targets = new HashMap<>();
    }
}
