package app.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one main-menu row that ViewAnimations updates: the row, its title and icon, and the
 * tag that names the row.
 */
public class MenuItemHolder {
    public String tag;
    public View itemView;
    public TextView titleView;
    public ImageView iconView;
}
