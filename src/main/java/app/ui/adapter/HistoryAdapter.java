/*
 * Adapts a list of history entries to rows inflated from history_item_layout, reusing a recycled
 * row when the list offers one. Each row gets an icon chosen from the entry's type, removed state
 * and flag, plus a date and a caption sized from FontSettings.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.about.FontSettings;
import app.animation.AttachmentController;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The rows of a user's attention mark and reminder history: an icon (the flag's colour or the
 * clock, grey for a removal), the date and what happened.
 */
public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<JsonUtils> items;

    public HistoryAdapter(Context context, List<JsonUtils> items) {
        this.context = context;
        this.items = items;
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
        // Only a fresh row is inflated, and every view is set again below, so nothing from a
        // reused row's earlier entry survives.
        View view = convertView != null ? convertView
                : BaseActivity.getInflater(context).inflate(R.layout.history_item_layout, parent, false);
        JsonUtils item = items.get(position);
        ImageView icon = view.findViewById(R.id.historyItemImg);
        // Type 0 picks the clock, active or inactive; any other type picks the flag icon by its
        // colour, or the grey one when removed. A removed type 1 entry gets vmg_atton_gray
        // whatever its flag.
        String name = item.type == 0 ? (item.removed ? "vmg_alarm_inactive" : "vmg_alarm")
                : (item.removed ? "vmg_atton_gray" : AttachmentController.iconName(AttachmentController.colorFor(item.flag)));
        icon.setImageDrawable(ResourceUtils.getDrawable("@drawable;" + name));
        TextView date = view.findViewById(R.id.historyItemDate);
        ViewUtils.setTextSize(date, FontSettings.getSmallSize());
        date.setText(item.date);
        TextView text = view.findViewById(R.id.historyItemText);
        ViewUtils.setTextSize(text, FontSettings.getMessageSize());
        // Both colours are set because a reused row may still be grey from a removed entry.
        text.setTextColor(item.removed ? Color.GRAY : Color.BLACK);
        text.setText(item.text);
        return view;
    }
}
