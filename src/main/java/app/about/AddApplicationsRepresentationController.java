/*
 * Lists the services the account can add, page by page, and adds the one tapped. bindViews wires
 * two lists over the same adapter type and loads the first page: available holds the unsearched
 * list and found holds search results. load requests services_available in a worker, counting
 * requests in flight for the preloader. Its reply goes through show, which rebuilds the list from
 * the given offset and appends a "more" item when the server has more. updateState chooses the
 * visible list or the empty text from search. Tapping a service runs add, which sends service_add,
 * syncs AppRegistry and closes the screen.
 */
package app.about;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ListViewStyler;
import app.animation.Logger;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.ui.adapter.ApplicationItem;
import app.ui.adapter.ApplicationListAdapter;
import apps.AppRegistry;
import core.RequestCodes;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The add-service screen: the services the account can add, page by page ("More" loads the
 * next), a search over them, the empty state and the preloader. Tapping a service adds it to the
 * account's services and closes the screen (the services tab then lists it).
 */
public class AddApplicationsRepresentationController {
    private static final String TAG = "ADDAPP";
    /** Services asked for per page. */
    public static final int PAGE_SIZE = 20;

    private final BaseActivity activity;
    /**
     * Unsearched services in server order, possibly ending with the "more" item.
     */
    private final ArrayList<ApplicationItem> available = new ArrayList<>();
    /**
     * Results of the current search, in the same shape as available.
     */
    private final ArrayList<ApplicationItem> found = new ArrayList<>();
    /**
     * Shared by both adapters, so both lists use one icon store.
     */
    private final HashMap<String, Drawable> iconCache = new HashMap<>();
    private final HashMap<Element, String> iconKeys = new HashMap<>();
    private ApplicationListAdapter availableAdapter;
    private ApplicationListAdapter searchAdapter;
    private ListView availableList;
    private ListView searchList;
    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private EditText searchText;
    private ImageView clearImage;
    private LinearLayout preloader;
    /**
     * Text of the last search started; "" means browsing. load replies are used only while their
     * text still equals it.
     */
    private String search = "";
    /**
     * Loads in flight. It keeps the preloader up and keeps the empty text hidden until it reaches
     * zero.
     */
    private int requests = 0;
    /**
     * True while service_add is in flight. It ignores further taps and suppresses reloads from
     * handleMessage.
     */
    private boolean adding = false;

    public AddApplicationsRepresentationController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Must be called once before anything else; it ends by loading the first unsearched page.
     */
    public void bindViews(ListView availableList, ListView searchList, LinearLayout nothingLayout, TextView nothingCaption,
                          EditText searchText, ImageView clearImage, LinearLayout searchButton, ImageView searchImage,
                          LinearLayout nothingCaptionLayout, LinearLayout preloader, ImageView preloaderImage) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.searchText = searchText;
        this.clearImage = clearImage;
        this.preloader = preloader;
        // One listener serves both click slots of both adapters and acts only on views tagged with
        // an ApplicationItem.
        View.OnClickListener onItem = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ApplicationItem) onItemClick((ApplicationItem) v.getTag());
            }
        };
        availableAdapter = new ApplicationListAdapter(activity, available, onItem, onItem, iconCache, iconKeys);
        searchAdapter = new ApplicationListAdapter(activity, found, onItem, onItem, iconCache, iconKeys);
        availableList.setAdapter(availableAdapter);
        searchList.setAdapter(searchAdapter);
        ListViewStyler.apply(availableList, activity, true);
        ListViewStyler.apply(searchList, activity, true);
        if (nothingCaption != null) ViewUtils.setTextSize(nothingCaption, FontSettings.getTextSize());
        if (searchImage != null) searchImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_search_contacts"));
        if (clearImage != null) {
            clearImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_app_close"));
            clearImage.setVisibility(View.GONE);
            clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Emptying the field triggers afterTextChanged, which leaves search mode.
                    AddApplicationsRepresentationController.this.searchText.setText("");
                }
            });
        }
        if (preloaderImage != null) preloaderImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_preloader"));
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSearch();
                }
            });
        }
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so the keyboard handles them.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                startSearch();
                return true;
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean empty = s.toString().trim().length() == 0;
                if (AddApplicationsRepresentationController.this.clearImage != null) {
                    AddApplicationsRepresentationController.this.clearImage.setVisibility(empty ? View.GONE : View.VISIBLE);
                }
                // The search is reset only when one was active. The available list is shown again
                // as it was, without a new request.
                if (empty && search.length() > 0) {
                    search = "";
                    found.clear();
                    searchAdapter.notifyDataSetChanged();
                    updateState();
                }
            }
        });
        load("", 0);
    }

    /**
     * Hides the keyboard and records the trimmed text. An empty text switches back to the
     * available list without a request.
     */
    private void startSearch() {
        String text = searchText.getText().toString().trim();
        BaseActivity.hideKeyboard(activity, searchText);
        // search is set before load, so the reply's text matches and is shown.
        search = text;
        if (text.length() == 0) {
            updateState();
            return;
        }
        load(text, 0);
    }

    /**
     * The "more" item is the last entry, so size - 1 equals the number of real items. For example,
     * 20 services plus "more" give offset 20; show then trims the list to 20 and appends the next
     * page after them.
     */
    private void onItemClick(ApplicationItem item) {
        if (item.isMore) {
            boolean searching = search.length() > 0;
            load(search, (searching ? found : available).size() - 1);
        } else {
            add(item);
        }
    }

    /**
     * Asks the server for a page of the services the account can add (matching search when set).
     */
    private void load(final String text, final int offset) {
        // Incremented before posting and decremented in the UI callback, so overlapping loads keep
        // the preloader on until the last one ends.
        requests++;
        activity.setLoadingState(true);
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = ServiceManager.request("services_available", "search", text,
                        "offset", String.valueOf(offset), "count", String.valueOf(PAGE_SIZE));
                final String error = ServiceManager.getLastError();
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        requests--;
                        activity.setLoadingState(requests > 0);
                        if (answer == null) {
                            Toast.makeText(activity, "Не удалось загрузить сервисы: " + error, Toast.LENGTH_LONG).show();
                        } else if (text.equals(search)) {
                            // The text, not the current mode, chooses the list to fill.
                            show(text.length() > 0 ? found : available, answer, offset);
                        }
                        updateState();
                    }
                });
            }
        });
    }

    private void show(ArrayList<ApplicationItem> list, JSONObject answer, int offset) {
        while (list.size() > offset) list.remove(list.size() - 1);
        JSONArray apps = answer.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject o = apps.optJSONObject(i);
            list.add(new ApplicationItem(o.optInt("id"), o.optInt("type"), o.optString("name"), o.optString("parent")));
        }
        // The "more" item is appended only when the server sets "more".
        if (answer.optBoolean("more")) list.add(ApplicationItem.more());
        availableAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * The list that fits the search (the found services while searching), or the empty state.
     */
    private void updateState() {
        // The empty text shows only when the active list is empty and no load is in flight, so it
        // does not flash during loading.
        boolean searching = search.length() > 0;
        boolean empty = (searching ? found : available).isEmpty();
        boolean loading = requests > 0;
        availableList.setVisibility(!searching && !empty ? View.VISIBLE : View.GONE);
        searchList.setVisibility(searching && !empty ? View.VISIBLE : View.GONE);
        if (nothingCaption != null) nothingCaption.setText(searching ? "Ничего не найдено" : "Нет доступных сервисов");
        if (nothingLayout != null) nothingLayout.setVisibility(empty && !loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the service to the account's services; when the server agrees, the list of services is
     * fetched again and the screen closes.
     */
    private void add(final ApplicationItem item) {
        // A second tap while a request is in flight is ignored.
        if (adding) return;
        adding = true;
        activity.setLoadingState(true);
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = ServiceManager.request("service_add", "el", Element.formatParam(item.getType(), item.getId()));
                final String error = ServiceManager.getLastError();
                // On success the service registry is synced in the worker, before the screen
                // closes.
                if (answer != null) AppRegistry.sync();
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        adding = false;
                        // The preloader stays on if loads are still running.
                        activity.setLoadingState(requests > 0);
                        if (answer == null) {
                            Toast.makeText(activity, "Не удалось добавить сервис: " + error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Logger.info(TAG, "added " + item.getName());
                        Toast.makeText(activity, "Сервис добавлен: " + item.getName(), Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                });
            }
        });
    }

    /** Shows or hides the preloader over the lists. */
    public void setLoadingState(boolean loading) {
        if (preloader != null) preloader.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * The account's services changed elsewhere: the list of those it can add is read again.
     */
    public boolean handleMessage(Message msg) {
        // Message 66 with arg1 SERVICES_LIST reloads the first page of the available list and,
        // during a search, of the results. It is skipped while an add is in flight.
        if (msg.what == 66 && msg.arg1 == RequestCodes.SERVICES_LIST && !adding) {
            load("", 0);
            if (search.length() > 0) load(search, 0);
            return true;
        }
        return false;
    }
}
