package app.animation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

/**
 * The look of the app's lists: no selector highlight or cache colour, optionally no dividers
 * (rows that draw their own separators).
 */
public class ListViewStyler {
    public static void apply(ListView listView, Context context, boolean hideDividers) {
        if (listView == null) return;
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setVerticalFadingEdgeEnabled(false);
        if (hideDividers) {
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }
    }
}
