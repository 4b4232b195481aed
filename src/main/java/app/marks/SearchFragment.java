/*
 * One page of the global search, keeping its search type, text, checkbox string and default
 * element from its arguments. Results show as two-line rows, each paired with the Intent opened on
 * a tap. runSearch clears both lists and fills them in one of two ways: directly for marks and
 * contacts, or through a server request posted off the UI thread whose answer showFound draws on
 * the UI thread. Rows and Intents are only added together through add, so a row's position is its
 * Intent's index.
 */
package app.marks;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import app.about.MarkListController;
import app.animation.BundleUtils;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.text.StringUtils;
import app.ui.adapter.SearchPagerAdapter;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.GlobalSearchActivity;
import ru.talvovan.app_288000040891.R;

/**
 * One page of the global search. Type 0 finds users and channels (on the server, or among the
 * account's contacts when "only my contacts" is checked), 1 the account's messages and 2 the posts
 * of its channels (on the server), 3 its marks (in the local database). A default element limits
 * the search to it. A tap opens the element, the chat, the post in its feed or the mark.
 */
public class SearchFragment extends BaseFragment {
    /**
     * -1 until the arguments are read.
     */
    public int searchType = -1;
    private String search = "";
    private String checkbox = "";
    private String defaultElement = "";
    private EditText text;
    private CheckBox onlyContacts;
    private TextView empty;
    /**
     * Each row is {title, second line}; targets holds its Intent at the same index.
     */
    private final ArrayList<String[]> rows = new ArrayList<>();
    private final ArrayList<Intent> targets = new ArrayList<>();
    private ArrayAdapter<String[]> adapter;

    public static SearchFragment newInstance(int type, SearchPagerAdapter.TabItem item) {
        SearchFragment f = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt("search_fragment_type", type);
        args.putString("search_fragment_search_string", item.search);
        args.putString("search_fragment_checkbox_string", item.checkbox);
        args.putString("SEARCH_FRAGMENT_DEFAULT_ELEMENT", item.defaultElement);
        f.setArguments(args);
        return f;
    }

    /**
     * Absent keys keep the current values, so a bundle with only some keys changes only those.
     */
    private void readArgs(Bundle args) {
        if (args == null) return;
        searchType = BundleUtils.getInt(args, "search_fragment_type", searchType);
        search = BundleUtils.getString(args, "search_fragment_search_string", search);
        checkbox = BundleUtils.getString(args, "search_fragment_checkbox_string", checkbox);
        defaultElement = BundleUtils.getString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", defaultElement);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment_layout, container, false);
        readArgs(getArguments());
        text = view.findViewById(R.id.searchFragmentText);
        onlyContacts = view.findViewById(R.id.searchFragmentCheckBox);
        empty = view.findViewById(R.id.searchFragmentEmpty);
        ListView list = view.findViewById(R.id.searchFragmentList);
        // simple_list_item_2 has text1 and text2; getView sets both from the row pair, so text1
        // does not show the array's toString.
        adapter = new ArrayAdapter<String[]>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(rows.get(position)[0]);
                ((TextView) row.findViewById(android.R.id.text2)).setText(rows.get(position)[1]);
                return row;
            }
        };
        list.setAdapter(adapter);
        // The position indexes targets directly, which needs rows and targets in step.
        list.setOnItemClickListener((parent, v, position, id) ->
                BaseActivity.launchActivity(this, targets.get(position), "sf:open " + searchType));
        // The checkbox matters only on type 0; its checked state comes from the "contacts"
        // checkbox string.
        onlyContacts.setVisibility(searchType == 0 ? View.VISIBLE : View.GONE);
        onlyContacts.setChecked("contacts".equals(checkbox));
        view.findViewById(R.id.searchFragmentBtn).setOnClickListener(v -> runSearch());
        text.setOnEditorActionListener((v, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            runSearch();
            return true;
        });
        text.setText(search);
        // A page opened with a text searches straight away.
        if (search.length() > 0) runSearch();
        return view;
    }

    /** New start values (the search screen switched to this page with them): search again. */
    @Override
    protected void restoreState(Bundle args) {
        // Before the view exists nothing is refilled; onCreateView reads the arguments itself.
        if (args == null || text == null) return;
        readArgs(args);
        text.setText(search);
        onlyContacts.setChecked("contacts".equals(checkbox));
        runSearch();
    }

    public String searchString() {
        // The field's text once the view exists, else the argument value.
        return text != null ? text.getText().toString() : search;
    }

    public String checkboxString(String current) {
        // Other pages, or a page without its view, hand back the caller's value unchanged.
        if (searchType != 0 || onlyContacts == null) return current;
        return onlyContacts.isChecked() ? "contacts" : "";
    }

    @Override
    public String getScreenTag() {
        return GlobalSearchActivity.getScreenKey();
    }

    @Override
    public String getDescription() {
        return "search:" + searchType + ":" + searchString();
    }

    private void add(String title, String line, Intent target) {
        // A result without an Intent is dropped, which keeps rows and targets aligned.
        if (target == null) return;
        rows.add(new String[]{title, StringUtils.orDefault(line, "")});
        targets.add(target);
    }

    private void show(String message) {
        adapter.notifyDataSetChanged();
        // The message shows only when there are no rows.
        empty.setText(rows.isEmpty() ? message : "");
    }

    /**
     * Searches for the text in the field; an empty text only asks for one.
     */
    public void runSearch() {
        final String what = searchString().trim();
        rows.clear();
        targets.clear();
        if (what.isEmpty()) {
            show("Введите текст для поиска");
            return;
        }
        // Contact names are matched lower-cased in Locale.ROOT, not the default locale.
        String lower = what.toLowerCase(Locale.ROOT);
        // An invalid default element means no limit; the server then gets an empty el.
        Element.MessageRef only = Element.parseRef(defaultElement);
        if (searchType == 3) {
            searchMarks(what, only);
        } else if (searchType == 0 && onlyContacts.isChecked()) {
            ArrayList<Element> groups = new ArrayList<>();
            // Every contact group's children are scanned, so a user in two groups is listed once
            // per group, with that group's name as the second line.
            ElementFactory.getContactList(Element.TYPE_CONTACT_GROUP).fill(groups);
            for (Element g : groups) {
                for (Element u : g.getChildren()) {
                    if (u.getName().toLowerCase(Locale.ROOT).contains(lower)) {
                        add(u.getName(), g.getName(), BaseActivity.buildChatIntent(getContext(), u.getId(), u.getType(), false, null));
                    }
                }
            }
        } else {
            // Shows the cleared list and a progress text while the request runs.
            adapter.notifyDataSetChanged();
            empty.setText("Поиск…");
            final int type = searchType;
            ServiceManager.post(() -> {
                // The page type is read before posting, so the request uses the type at the time
                // of the search.
                final JSONObject answer = ServiceManager.request("search", "type", String.valueOf(type), "search", what,
                        "el", Element.isValid(only) ? defaultElement : "");
                final String error = ServiceManager.getLastError();
                // The result is drawn on the UI thread; with a null answer, the service's last
                // error text goes into the empty message.
                BaseActivity.runOnUi(this, () -> showFound(answer, what, error));
            });
            return;
        }
        // Reached only after the marks or contacts search.
        show("Ничего не найдено");
    }

    private void showFound(JSONObject answer, String what, String error) {
        // Cleared again, so the answer replaces whatever the lists hold when it arrives.
        rows.clear();
        targets.clear();
        JSONArray found = answer == null ? null : answer.optJSONArray("results");
        for (int i = 0; found != null && i < found.length(); i++) {
            JSONObject o = found.optJSONObject(i);
            // The opt getters give 0 or empty text for missing fields; a date of 0 adds no date to
            // the title.
            int type = o.optInt("type"), id = o.optInt("id");
            long date = o.optLong("date");
            String title = o.optString("name") + (date > 0 ? "  " + StringUtils.formatDate(date, true) : "");
            // Type 2 opens the post in its feed at ser_id/num_id with the search text. Other types
            // open the chat, and type 1 also passes the text.
            Intent target = searchType == 2
                    ? BaseActivity.createForumIntent(getContext(), id, type, false, what, o.optInt("ser_id"), o.optInt("num_id"))
                    : BaseActivity.buildChatIntent(getContext(), id, type, false, searchType == 1 ? what : null);
            add(title, o.optString("text"), target);
        }
        // No answer shows the server error; an answer with no usable result shows that nothing was
        // found.
        show(answer == null ? "Нет ответа сервера: " + error : "Ничего не найдено");
    }

    private void searchMarks(String what, Element.MessageRef only) {
        String lower = what.toLowerCase(Locale.ROOT);
        Cursor c = null;
        try {
            // Only marks with state 0, most recently modified first; with a valid default element,
            // only that element's marks.
            c = DataUtils.query(Element.isValid(only)
                    ? ElementStore.MarkQuery.where("state = 0 AND el_type = ? AND el_id = ?", "date_modify DESC", only.elementType, only.elementId)
                    : ElementStore.MarkQuery.where("state = 0", "date_modify DESC"));
            while (c.moveToNext()) {
                // Columns are read by index, so they follow MarkQuery's column order. Column 13 is
                // the text that the filter matches and the extras pass on.
                String markText = c.getString(13);
                if (!markText.toLowerCase(Locale.ROOT).contains(lower)) continue;
                Intent intent = MarkListController.editIntent(getActivity(), c.getInt(3), c.getInt(4));
                intent.putExtra("mark_increment_id", c.getInt(2)).putExtra("mark_ser_id", c.getInt(0))
                        .putExtra("mark_num_id", c.getInt(1)).putExtra("mark_flag", c.getInt(11))
                        .putExtra("mark_reminder", c.getInt(12)).putExtra("mark_periodic_reminder", c.getString(9))
                        .putExtra("mark_date_modify", c.getInt(8)).putExtra("mark_text", markText)
                        .putExtra("mark_folder_id", c.getInt(14)).putExtra("mark_search_text", what);
                // ElementFactory.create takes id then type, so here column 4 is the marked
                // element's id and column 3 its type.
                add(ElementFactory.create(c.getInt(4), c.getInt(3)).getName(), MarkListController.titleOf(markText), intent);
            }
        } finally {
            if (c != null) c.close();
        }
    }
}
