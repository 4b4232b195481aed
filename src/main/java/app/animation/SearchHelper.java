package app.animation;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import java.util.ArrayList;

/**
 * A search field shown over a page: its text, and the results to pick from under it.
 */
public class SearchHelper {

    /** One result: its caption and what it stands for. */
    public static class SearchItem {
        public final String title;
        public final Object tag;

        public SearchItem(String title, Object tag) {
            this.title = title;
            this.tag = tag;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /** What to do with a picked result. */
    public static class SearchOptions {
        public final OnPickListener listener;

        public SearchOptions(OnPickListener listener) {
            this.listener = listener;
        }
    }

    public interface OnPickListener {
        void onPick(SearchItem item);
    }

    /**
     * Puts the text into the field (cursor at its end) and lists the results under it; a picked
     * result goes to the options' listener.
     */
    public static void bind(EditText field, String text, ArrayList<SearchItem> results, final SearchOptions options) {
        if (field == null) return;
        field.setText(text == null ? "" : text);
        field.setSelection(field.getText().length());
        if (results == null || results.isEmpty()) return;
        final ListPopupWindow popup = new ListPopupWindow(field.getContext());
        final ArrayAdapter<SearchItem> adapter = new ArrayAdapter<>(field.getContext(),
                android.R.layout.simple_list_item_1, results);
        popup.setAdapter(adapter);
        popup.setAnchorView(field);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                if (options != null && options.listener != null) options.listener.onPick(adapter.getItem(position));
            }
        });
        popup.show();
    }
}
