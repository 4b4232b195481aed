package app.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A blinking counter badge that ViewAnimations drives: the badge view, the counter text inside it,
 * an optional icon, the tag that names the counter and the owner (an activity, an element or a
 * context) the counter belongs to.
 */
public class BlinkState {
    public String tag;
    public View badgeView;
    public TextView counterView;
    public ImageView iconView;
    public Object owner;
}
