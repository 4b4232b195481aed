package app.ui.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * Spinner adapter of FilterItems (the flag and reminder choosers of the mark and note editors):
 * each row is an icon and a caption from mark_filter_item_layout; an animated item's icon swings
 * (ViewAnimations alarm animation, registered with the owner activity).
 */
public class FilterAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<FilterItem> items;
    private final BaseActivity owner;

    public FilterAdapter(Context context, ArrayList<FilterItem> items, BaseActivity owner) {
        this.context = context;
        this.items = items;
        this.owner = owner;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(context, items.get(position), false, convertView, parent, owner);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(context, items.get(position), true, convertView, parent, owner);
    }

    private static View bind(Context context, FilterItem item, boolean dropDown, View view, ViewGroup parent, BaseActivity owner) {
        if (view == null) {
            view = BaseActivity.getInflater(context).inflate(R.layout.mark_filter_item_layout, parent, false);
        }
        ImageView icon = view.findViewById(R.id.markFilterImg);
        ImageView animatedIcon = view.findViewById(R.id.markFilterAnimatedImg);
        TextView label = view.findViewById(R.id.markFilterText);
        boolean animated = dropDown ? item.dropDownAnimated : item.animated;
        String spec = dropDown ? item.dropDownIcon : item.icon;
        ImageView shown = animated ? animatedIcon : icon;
        ImageView hidden = animated ? icon : animatedIcon;
        shown.setImageDrawable(ResourceUtils.getDrawable(spec));
        shown.setVisibility(View.VISIBLE);
        hidden.setVisibility(View.GONE);
        // rows made only to be measured (no owner) are not animated
        if (owner != null) ViewAnimations.updateTarget(ViewAnimations.ANIMATION_VERBAL_NO, animatedIcon, animated, "filterItem", owner);
        ViewUtils.applyTextStyle(label, context);
        ViewUtils.setTextSize(label, context, ViewUtils.smallTextSize * 1.5f);
        label.setText(item.label);
        return view;
    }

    /**
     * The size in pixels of the widest and the tallest row of these items (their drop-down rows
     * when dropDown), unconstrained.
     */
    public static Point measure(ArrayList<FilterItem> items, Context context, boolean dropDown, BaseActivity owner) {
        Point size = new Point(0, 0);
        View row = null;
        for (FilterItem item : items) {
            row = bind(context, item, dropDown, row, null, null);
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            row.measure(unspecified, unspecified);
            size.x = Math.max(size.x, row.getMeasuredWidth());
            size.y = Math.max(size.y, row.getMeasuredHeight());
        }
        return size;
    }
}
