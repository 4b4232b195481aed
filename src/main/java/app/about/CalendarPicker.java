/*
 * Lists the server's channels, searches them, and switches the user's subscription to one on tap.
 * bindViews puts two lists over two row arrays, available for the full list and found for search
 * results. Every edit to the search box calls load, and bindViews also starts the first load. load
 * posts a "forums_available" request to the ServiceManager thread and stores the channels as
 * elements. On the UI thread it drops any answer that is no longer the newest, then fills the
 * array that matches the request's text. toggleSubscription posts "forum_subscribe", copies the
 * server's state into the tapped row and sends message 3.
 */
package app.about;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.animation.ActivityMessenger;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.element.ElementFactory;
import app.text.StringUtils;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The controller of the channels screen (ManageForumsActivity; the code names it CalendarPicker):
 * the server's open channels with the user's subscription, a search over them, a tap that
 * subscribes or unsubscribes, and the "+" row that asks the screen to open the new-channel page.
 * The list is asked for again when the screen regains focus (e.g. back from that page) and when a
 * channel changes (message 3 with arg1 4); the channels listed are stored as elements.
 */
public class CalendarPicker {
    /**
     * Implemented by the owning screen. bindViews calls it from the add row's click, and a null
     * listener makes that click do nothing.
     */
    public interface OnAddNewListener {
        void onAddNew();
    }

    /**
     * One channel of the list, as the server describes it.
     */
    public static class ForumRow {
        public int id;
        public String name, uniqname, description;
        public int members, posts;
        public boolean member, subscribed;

        /**
         * The opt getters return defaults instead of throwing, so a missing field becomes 0, an
         * empty string or false; a row with no "id" gets id 0.
         */
        static ForumRow from(JSONObject o) {
            ForumRow row = new ForumRow();
            row.id = o.optInt("id");
            row.name = o.optString("name");
            row.uniqname = o.optString("uniqname");
            row.description = o.optString("description");
            row.members = o.optInt("members");
            row.posts = o.optInt("posts");
            row.member = o.optBoolean("member");
            row.subscribed = o.optBoolean("subscribed");
            return row;
        }
    }

    private final BaseActivity activity;
    private final OnAddNewListener listener;
    /**
     * Each list's adapter wraps one of these arrays directly, so load and showList refill them in
     * place on the UI thread.
     */
    private final ArrayList<ForumRow> available = new ArrayList<>();
    private final ArrayList<ForumRow> found = new ArrayList<>();
    private ListView availableList, searchList;
    private EditText searchText;
    private ImageView clearImage;
    private LinearLayout nothingLayout, preloader;
    private TextView nothingCaption;
    /**
     * The trimmed search text. An empty string means the full list is shown and loaded into
     * available.
     */
    private String search = "";
    /**
     * Incremented by each load. Example: typing "a" and then "ab" sends serials 1 and 2; when
     * answer 1 arrives, 1 != 2 and it is dropped, so only the "ab" rows are shown.
     */
    private int requestSerial = 0;
    /**
     * True from load until the newest answer is applied; answers dropped for being overtaken leave
     * it true.
     */
    private boolean loading = false;
    private boolean loaded = false;

    public CalendarPicker(BaseActivity activity, OnAddNewListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The optional views are null-checked, but availableList, searchList and searchText are used
     * directly and so must be given. The text watcher also calls clearImage without a check.
     */
    public void bindViews(LinearLayout addBtn, TextView plusText, TextView captionText, ListView availableList,
                          ListView searchList, EditText searchText, ImageView clearImage, LinearLayout nothingLayout,
                          TextView nothingCaption, LinearLayout nothingCaptionLayout, LinearLayout searchBtn,
                          ImageView searchImg, LinearLayout preloader, ImageView preloaderImg) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.searchText = searchText;
        this.clearImage = clearImage;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.preloader = preloader;
        if (addBtn != null) {
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onAddNew();
                }
            });
        }
        if (searchImg != null) searchImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_search_forums"));
        if (clearImage != null) {
            clearImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_app_close"));
            clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CalendarPicker.this.searchText.setText("");
                }
            });
        }
        if (preloaderImg != null) preloaderImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_preloader"));
        if (searchBtn != null) {
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.showKeyboard(activity, CalendarPicker.this.searchText);
                }
            });
        }
        availableList.setAdapter(new ForumAdapter(available));
        searchList.setAdapter(new ForumAdapter(found));
        // One listener serves both lists; getItemAtPosition reads from that list's own adapter, so
        // the row comes from the array the list shows.
        AdapterView.OnItemClickListener toggle = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object row = parent.getItemAtPosition(position);
                if (row instanceof ForumRow) toggleSubscription((ForumRow) row);
            }
        };
        availableList.setOnItemClickListener(toggle);
        searchList.setOnItemClickListener(toggle);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new load, even one that trims to the same text; the older
                // answer is then dropped by its serial.
                search = StringUtils.trim(s.toString());
                CalendarPicker.this.clearImage.setVisibility(search.length() > 0 ? View.VISIBLE : View.GONE);
                load();
            }
        });
        // The first load runs with an empty search, so its rows fill available.
        load();
    }

    /**
     * Back in focus (e.g. from the new-channel page): the list may have changed.
     */
    public void setFocused(boolean focused) {
        // Skipped before the first answer and while a load runs, so coming back into focus does
        // not start a second request on top of one still pending.
        if (focused && loaded && !loading) load();
    }

    public boolean handleMessage(Message msg) {
        // Uses the same guard as setFocused: no reload before the first answer or while a load is
        // pending.
        if (msg.what == 3 && msg.arg1 == Element.TYPE_CHANNEL && loaded && !loading) load();
        return false;
    }

    /**
     * Asks the server for the channels matching the current search (all without one); an answer
     * that a newer request overtook is dropped.
     */
    private void load() {
        // The serial and the text are captured now, because search may change before the worker
        // runs.
        final int serial = ++requestSerial;
        final String text = search;
        loading = true;
        showPreloader(true);
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = ServiceManager.request("forums_available", "search", text);
                final ArrayList<ForumRow> rows = new ArrayList<>();
                JSONArray list = answer == null ? null : answer.optJSONArray("forums");
                for (int i = 0; list != null && i < list.length(); i++) rows.add(ForumRow.from(list.optJSONObject(i)));
                // Stored on the worker thread for every answer, including ones the UI later drops.
                // A failed request stores nothing.
                store(rows);
                // A failed request leaves rows empty, so the target list is cleared and the
                // "nothing" caption shows along with the toast.
                final boolean failed = answer == null;
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (serial != requestSerial) return;
                        loading = false;
                        loaded = true;
                        showPreloader(false);
                        if (failed) {
                            Toast.makeText(activity, "Не удалось получить список каналов", Toast.LENGTH_LONG).show();
                        }
                        // The target follows this request's own text. Only the newest request gets
                        // past the serial check, so that text matches the current search.
                        ArrayList<ForumRow> target = text.length() > 0 ? found : available;
                        target.clear();
                        target.addAll(rows);
                        showList();
                    }
                });
            }
        });
    }

    /**
     * The listed channels become known to the app (name and unique name; what else it holds on
     * them is kept), so their pages and forms can name them.
     */
    private static void store(ArrayList<ForumRow> rows) {
        ArrayList<Element> channels = new ArrayList<>();
        for (ForumRow row : rows) {
            Element known = ElementFactory.getElement(row.id, Element.TYPE_CHANNEL);
            // A fresh Element is filled from the stored one, so name and uniqname are the only
            // fields the listing overwrites. Properties, status, parent and sort order carry over.
            Element channel = new Element(Element.TYPE_CHANNEL, row.id);
            if (known != null) {
                channel.getProperties().putAll(known.getProperties());
                channel.setStatus(known.getStatus());
                channel.setParent(known.getParentType(), known.getParentId());
                channel.setSortOrder(known.getSortOrder());
            }
            channel.setName(row.name);
            channel.setProperty("uniqname", row.uniqname);
            channels.add(channel);
        }
        // An empty listing saves nothing.
        if (!channels.isEmpty()) ElementFactory.save(channels);
    }

    private void showPreloader(boolean show) {
        if (preloader != null) preloader.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The search results while a search text is set, else all channels; an empty one shows why.
     */
    private void showList() {
        // Example: with search "x" the search list shows with the not-found caption; with an empty
        // search the full list shows with the no-channels caption. The caption is visible only
        // when the shown array is empty.
        boolean searching = search.length() > 0;
        ArrayList<ForumRow> shown = searching ? found : available;
        availableList.setVisibility(searching ? View.GONE : View.VISIBLE);
        searchList.setVisibility(searching ? View.VISIBLE : View.GONE);
        ((BaseAdapter) (searching ? searchList : availableList).getAdapter()).notifyDataSetChanged();
        if (nothingLayout != null) nothingLayout.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        if (nothingCaption != null) {
            nothingCaption.setText(searching ? "Каналы не найдены" : "Нет доступных каналов");
        }
    }

    /**
     * Subscribes to the channel, or unsubscribes when subscribed; the new state comes from the
     * server and is announced to the other screens.
     */
    private void toggleSubscription(final ForumRow row) {
        // The direction comes from the row's state at tap time, so two taps before the first
        // answer both send the same direction.
        final boolean subscribe = !row.subscribed;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = ServiceManager.request("forum_subscribe", "forum_id", String.valueOf(row.id),
                        "subscribe", subscribe ? "1" : "0");
                // An answer without a "forum" object is handled the same way as no answer.
                final JSONObject forum = answer == null ? null : answer.optJSONObject("forum");
                final String error = ServiceManager.getLastError();
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (forum == null) {
                            Toast.makeText(activity, "Не удалось изменить подписку: " + error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only member, subscribed and members are copied back; the name, posts and
                        // description keep their listed values.
                        ForumRow fresh = ForumRow.from(forum);
                        row.member = fresh.member;
                        row.subscribed = fresh.subscribed;
                        row.members = fresh.members;
                        showList();
                        ActivityMessenger.send(3, Element.TYPE_CHANNEL, row.id, ElementFactory.create(row.id, Element.TYPE_CHANNEL));
                    }
                });
            }
        });
    }

    /**
     * Reads its array live, so changes to it show after notifyDataSetChanged. Item ids are channel
     * ids.
     */
    private class ForumAdapter extends BaseAdapter {
        private final ArrayList<ForumRow> rows;

        ForumAdapter(ArrayList<ForumRow> rows) {
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return rows.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = BaseActivity.getInflater(activity).inflate(R.layout.manage_forums_item_layout, parent, false);
                // Text styling is applied only when a row is inflated; recycled rows keep it.
                ViewUtils.applyTextStyle(view, activity);
            }
            ForumRow row = rows.get(position);
            ((ImageView) view.findViewById(R.id.manageForumsItemIcon))
                    .setImageDrawable(ResourceUtils.getDrawable(row.subscribed ? "@drawable;vmg_forums_blue" : "@drawable;vmg_forums_yellow"));
            ((TextView) view.findViewById(R.id.manageForumsItemName)).setText(row.name);
            // Example: uniqname "news" with 12 members and 340 posts gives "@news · участников: 12
            // · сообщений: 340". A non-empty description goes on its own line above this.
            String info = String.format("@%s · участников: %d · сообщений: %d", row.uniqname, row.members, row.posts);
            if (row.description != null && row.description.length() > 0) info = row.description + "\n" + info;
            ((TextView) view.findViewById(R.id.manageForumsItemInfo)).setText(info);
            ((TextView) view.findViewById(R.id.manageForumsItemState)).setText(row.subscribed ? "Подписан" : "Подписаться");
            return view;
        }
    }
}
