package app.animation;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.marks.BaseFragment;
import app.text.StringUtils;
import app.ui.adapter.BlinkState;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.ContactsMainMenuActivity;

/**
 * The strip of due reminders above a list: an alarm icon, a caption and a blinking counter. It
 * is shown only while reminders are due; a tap opens the marks tab with the active reminders.
 */
public class NotificationAlarmView {
    private static final String TAG = "NAV.ALARMS";

    /**
     * Shows the due reminders of the element (of all marks for null) in the strip and returns the
     * counter's blink state (made on the first call, then reused).
     */
    public static BlinkState update(BaseFragment host, Element element, LinearLayout layout, ImageView image, TextView caption,
                                    BlinkState blinker, RelativeLayout animationLayout, TextView countText,
                                    View.OnClickListener onClick) {
        if (layout == null || image == null || caption == null || animationLayout == null || countText == null) {
            return blinker;
        }
        int count = element == null ? Element.getAlarmsCount() : element.getCounter(3);
        BlinkState b = blinker != null ? blinker : new BlinkState();
        b.badgeView = animationLayout;
        b.counterView = countText;
        b.iconView = image;
        b.tag = TAG;
        b.owner = host != null ? host.getMainActivity() : null;
        boolean show = count > 0;
        countText.setText(StringUtils.formatCount(count));
        caption.setText(count == 1 ? "Сработало напоминание" : "Сработали напоминания");
        image.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
        ViewAnimations.updateTarget(ViewAnimations.ANIMATION_NOTIFY, b, show, TAG, host);
        animationLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        layout.setVisibility(show ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(onClick);
        image.setOnClickListener(onClick);
        caption.setOnClickListener(onClick);
        animationLayout.setOnClickListener(onClick);
        return b;
    }

    /**
     * Opens the marks tab of the main screen with the active reminders shown.
     */
    public static void onAlarmClick(BaseFragment host) {
        BaseActivity activity = host != null ? host.getMainActivity() : null;
        if (!BaseActivity.isAlive(activity)) return;
        Intent intent = new Intent(activity, ContactsMainMenuActivity.class);
        intent.putExtra(ContactsMainMenuActivity.EXTRA_START_TAB, "all_marks_fragment_code");
        intent.putExtra("NEED_TO_SHOW_ACTIVE_REMINDERS", "true");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        BaseActivity.launchActivity(activity, intent, "nav:alarms>all_marks");
    }
}
