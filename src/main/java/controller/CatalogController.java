/*
 * Shows a directory of departments and their users, runs a paged search over it, and lets the user
 * add, move or remove contacts from the rows. bindViews must run before start(), because
 * loadStored and showState use the adapters and views it sets. start() first shows the departments
 * from the local store (storedGroups), then fetchDirectory asks the server on a background thread
 * and fills serverGroups on the UI thread. runSearch fetches search pages the same way and appends
 * them to searchItems. showState decides which of the three lists, or the "nothing found" caption,
 * is visible. A contact change started here is remembered as pending and matched against message
 * 15 in handleMessage.
 */
package controller;

import android.database.Cursor;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.AddToContactsDialog;
import app.animation.ContextMenuBuilder;
import app.animation.Logger;
import app.animation.MoveFromContactsDialog;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.contacts.ContactActions;
import app.core.ContactChangeEvent;
import app.core.ContactPending;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.BlacklistUser;
import app.element.ElementFactory;
import app.text.StringUtils;
import app.ui.adapter.ContactItem;
import app.ui.adapter.ContactLayoutHelper;
import app.ui.adapter.ContactListAdapter;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The users catalog ("Справочник"): the directory's departments with their users, first as last
 * stored, then as the server sends them; a search over the directory with further pages ("Ещё");
 * filter checkboxes (online only, not in contacts); a preloader while fetching and a "nothing
 * found" state. A user is added to the contacts (or moved, or removed) from the list.
 */
public class CatalogController {
    /** Told when a user was added to the contacts from the catalog. */
    public interface Listener {
        /**
         * Does nothing by default, so an owner overrides it only if it cares about additions.
         */
        default void onContactAdded(Element user) {
        }
    }

    private static final String TAG = "CATALOG";
    /**
     * Sent as the search limit. The next page's offset is the number of rows already shown: after
     * a first page of 20 rows plus the "Ещё" row, searchItems has 21 entries and the next offset
     * is 21 - 1 = 20.
     */
    private static final int PAGE_SIZE = 20;

    private final BaseActivity activity;
    private final Listener listener;
    private final Element defaultGroup;
    private final Element initialScroll;
    private final int groupsOnStart;

    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private ExpandableListView serverList;
    private ExpandableListView storedList;
    private ListView searchList;
    private EditText searchText;
    private ImageView clearImage;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    /**
     * The adapters hold these three lists, so they are cleared and refilled in place and never
     * replaced. serverGroups is filled by fetchDirectory, storedGroups by loadStored and
     * searchItems by runSearch.
     */
    private final ArrayList<Element> serverGroups = new ArrayList<>();
    private final ArrayList<Element> storedGroups = new ArrayList<>();
    private final ArrayList<ContactItem> searchItems = new ArrayList<>();
    private ContactLayoutHelper serverAdapter;
    private ContactLayoutHelper storedAdapter;
    private ContactListAdapter searchAdapter;

    private boolean onlineOnly = false;
    private boolean notInContacts = false;
    /**
     * Once set it is never reset, so after the first successful fetch showState always prefers the
     * server's list over the stored one.
     */
    private boolean serverLoaded = false;
    private boolean searching = false;
    /**
     * The text of the current search. runSearch compares it with the text it was started with, so
     * an answer to an older search is dropped.
     */
    private String search = "";
    /**
     * Counts the requests in flight: each request adds one and each answer takes one away. A
     * filter change starts two requests (the directory and the search), and the preloader stays
     * visible until the last of them answers.
     */
    private int loading = 0;
    /**
     * Makes sure the start-up expansion and scroll happen only after the first successful fetch,
     * not on every refetch.
     */
    private boolean expandedOnStart = false;
    /**
     * Only one change is tracked at a time; remembering a new one overwrites the earlier one, and
     * an answer for the earlier one is then no longer matched.
     */
    private ContactPending pending = null;
    private Element pendingUser = null;

    /**
     * defaultGroup: the contact group offered first when adding (or null); initialScroll: a
     * department or user to show at start (or null); groupsOnStart: how many departments start
     * expanded (-1: all).
     */
    public CatalogController(BaseActivity activity, Listener listener, Element defaultGroup, Element initialScroll,
                             int groupsOnStart) {
        this.activity = activity;
        this.listener = listener;
        this.defaultGroup = defaultGroup;
        this.initialScroll = initialScroll;
        this.groupsOnStart = groupsOnStart;
    }

    /**
     * Wires the three lists, the search box, the clear button and two filter checkboxes that are
     * created here at runtime. It ends with showState so the screen starts in a consistent state.
     */
    public void bindViews(LinearLayout nothingLayout, TextView nothingCaption, ExpandableListView serverList,
                          ExpandableListView storedList, ListView searchList, ImageView searchButton, EditText searchText,
                          ImageView clearImage, LinearLayout searchButtonLayout, ImageView searchTextImage,
                          LinearLayout nothingCaptionLayout, HorizontalScrollView filtersScroll, LinearLayout filtersLayout,
                          LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.serverList = serverList;
        this.storedList = storedList;
        this.searchList = searchList;
        this.searchText = searchText;
        this.clearImage = clearImage;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;

        View.OnClickListener userMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Directory rows are tagged "userId;departmentId". A missing part reads as -1, so
                // findDepartment then gets -1 and returns null unless some department has that id.
                StringUtils.Tokenizer t = new StringUtils.Tokenizer(String.valueOf(v.getTag()));
                int userId = t.nextInt(";", -1);
                Element department = findDepartment(t.nextInt(";", -1));
                // The in-contacts icon starts the contact change directly; any other tagged view
                // opens the user's menu with the same department.
                if (v.getId() == R.id.contactListContactInContactsImg) {
                    changeContact(userId, department);
                } else {
                    showUserMenu(userId, department, v);
                }
            }
        };
        View.OnClickListener openUser = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a positive id opens the user; a missing or unparsable tag gives -1 and the
                // click does nothing.
                int userId = StringUtils.getIntTag(v, -1);
                if (userId > 0) BaseActivity.openElement(CatalogController.this.activity, userId, Element.TYPE_USER);
            }
        };
        // Both expandable lists share the same handlers, because the row tag carries the
        // department and findDepartment searches both group lists.
        serverAdapter = new ContactLayoutHelper(activity, serverGroups, userMenu, null, null, openUser, openUser, false, null, null, null);
        storedAdapter = new ContactLayoutHelper(activity, storedGroups, userMenu, null, null, openUser, openUser, false, null, null, null);
        serverList.setGroupIndicator(null);
        serverList.setAdapter(serverAdapter);
        storedList.setGroupIndicator(null);
        storedList.setAdapter(storedAdapter);

        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactItem item = (ContactItem) v.getTag();
                if (item == null) return;
                // The "Ещё" row asks for the next page, starting after the rows already shown (the
                // "Ещё" row itself is not counted).
                if (item.isMore) {
                    runSearch(searchItems.size() - 1);
                } else {
                    BaseActivity.openElement(CatalogController.this.activity, item.userId, item.type);
                }
            }
        };
        // Search rows belong to no department, so the menu and the contact change get a null
        // department and no department name is offered for a new group.
        View.OnClickListener itemMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactItem item = (ContactItem) v.getTag();
                if (item != null && !item.isMore) showUserMenu(item.userId, null, v);
            }
        };
        View.OnClickListener itemStatus = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactItem item = (ContactItem) v.getTag();
                if (item != null && !item.isMore) changeContact(item.userId, null);
            }
        };
        View.OnLongClickListener itemLong = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ContactItem item = (ContactItem) v.getTag();
                // Returning false on the "Ещё" row or an untagged view lets the long click fall
                // through to the list's default handling.
                if (item == null || item.isMore) return false;
                showUserMenu(item.userId, null, v);
                return true;
            }
        };
        searchAdapter = new ContactListAdapter(activity, searchItems, new HashMap<String, android.graphics.drawable.Drawable>(),
                itemMenu, itemClick, itemStatus, itemLong);
        searchList.setAdapter(searchAdapter);

        ViewUtils.applyTextStyle(nothingCaption, activity);
        searchText.setHint("Поиск по справочнику");
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Search and Done keyboard actions start a search; any other action is
                // left to the text field.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        View.OnClickListener searchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        };
        searchButton.setOnClickListener(searchClick);
        searchButtonLayout.setOnClickListener(searchClick);
        searchTextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CatalogController.this.searchText.requestFocus();
                BaseActivity.showKeyboard(CatalogController.this.activity, CatalogController.this.searchText);
            }
        });
        // Clearing leaves search mode but keeps `search` and searchItems. The old results stay
        // hidden until the next search replaces them at offset 0.
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CatalogController.this.searchText.setText("");
                BaseActivity.hideKeyboard(CatalogController.this.activity, CatalogController.this.searchText);
                searching = false;
                showState();
            }
        });

        // Each checkbox updates its flag and reloads every list with the new filters.
        addFilter(filtersLayout, "В сети", new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                onlineOnly = checked;
                refilter();
            }
        });
        addFilter(filtersLayout, "Не в контактах", new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                notInContacts = checked;
                refilter();
            }
        });
        preloaderImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_preloader"));
        showState();
    }

    private void addFilter(LinearLayout layout, String caption, CompoundButton.OnCheckedChangeListener l) {
        CheckBox box = new CheckBox(activity);
        box.setText(caption);
        ViewUtils.applyTextStyle(box, activity);
        box.setOnCheckedChangeListener(l);
        layout.addView(box);
    }

    /**
     * Filters the stored list locally through passes, asks the server again with the new filter
     * parameters, and, while searching, restarts the search at offset 0 so the pages fetched
     * earlier are replaced.
     */
    private void refilter() {
        loadStored();
        fetchDirectory();
        if (searching) runSearch(0);
    }

    /**
     * Builds a flat key/value list for ServiceManager.request. With both filters on and a search
     * it gives ["online","1","not_in_contacts","1","search",text,"offset","0","limit","20"].
     */
    private String[] filterParams(String... more) {
        ArrayList<String> params = new ArrayList<>();
        if (onlineOnly) {
            params.add("online");
            params.add("1");
        }
        if (notInContacts) {
            params.add("not_in_contacts");
            params.add("1");
        }
        for (String s : more) params.add(s);
        return params.toArray(new String[0]);
    }

    private boolean passes(Element user) {
        // With the online filter on, only a BlacklistUser reporting online passes; any other kind
        // of element is filtered out.
        if (onlineOnly && !(user instanceof BlacklistUser && ((BlacklistUser) user).isOnline())) return false;
        return !notInContacts || !BlacklistUser.isInContacts(user.getId());
    }

    /** The departments as last stored, filtered here. */
    private void loadStored() {
        // Clearing first means a failed query leaves an empty stored list rather than a stale one.
        storedGroups.clear();
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.ElementQuery.ofType(Element.TYPE_DEPARTMENT));
            while (c.moveToNext()) {
                // Column 1 of the query row is read as the department's id; the element itself is
                // then looked up through ElementFactory.
                Element stored = ElementFactory.getElement(c.getInt(1), Element.TYPE_DEPARTMENT);
                // "users" is the comma-separated id list that fetchDirectory saves, and only for
                // an unfiltered fetch.
                if (stored != null) storedGroups.add(department(stored, stored.getProperty("users", "")));
            }
        } catch (Exception e) {
            // A failure mid-way is only logged; the departments read before it stay in the list.
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        storedAdapter.notifyDataSetChanged();
    }

    /** A department for the list: its users (ids "8,11") as children, filtered. */
    private Element department(Element stored, String userIds) {
        Element d = new Element(Element.TYPE_DEPARTMENT, stored.getId());
        d.setName(stored.getName());
        // An id that does not parse becomes -1. A user is added only when the lookup returns an
        // element and that element passes the current filters.
        for (String id : userIds.split(",")) {
            Element user = ElementFactory.getElement(StringUtils.parseIntOr(id.trim(), -1), Element.TYPE_USER);
            if (user != null && passes(user)) d.getChildren().add(user);
        }
        return d;
    }

    private Element findDepartment(int id) {
        // Server departments are searched first, so when both lists hold the same id the server's
        // copy is returned.
        for (Element d : serverGroups) if (d.getId() == id) return d;
        for (Element d : storedGroups) if (d.getId() == id) return d;
        return null;
    }

    private void setLoading(boolean on) {
        loading += on ? 1 : -1;
        boolean show = loading > 0;
        // The preloader animation and its layout are switched on or off together, following the
        // counter.
        ViewAnimations.updateTarget(ViewAnimations.ANIMATION_MENU_NEW_MESSAGES_ICON_FLASH, preloaderImage, show, "catalog.load", activity);
        preloaderLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Stores the users of an answer (keeping their contact group) and returns their elements. */
    private static ArrayList<Element> storeUsers(JSONArray ju, ArrayList<Element> copies) {
        ArrayList<Element> users = new ArrayList<>();
        // A null or missing array gives an empty result, and nothing is added to copies.
        for (int i = 0; ju != null && i < ju.length(); i++) {
            Element copy = ServiceManager.userFrom(ju.optJSONObject(i));
            Element known = ElementFactory.getElement(copy.getId(), Element.TYPE_USER);
            // The server's copy takes its contact group (parent type and id) from the already
            // known user, so saving it does not drop the user from their contact group; an unknown
            // user gets 0 and 0.
            copy.setParent(known != null ? known.getParentType() : 0, known != null ? known.getParentId() : 0);
            // copies collects every element so the caller can save them all in one
            // ElementFactory.save.
            copies.add(copy);
            users.add(copy);
        }
        return users;
    }

    /** Fetches the directory's departments (filtered by the server) and stores them. */
    private void fetchDirectory() {
        setLoading(true);
        // The parameters are built on the UI thread before posting, so the request uses the
        // filters as they were when it was started.
        final String[] params = filterParams();
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = ServiceManager.request("catalog", params);
                // Read straight after the request, so the toast shows this request's error.
                final String error = ServiceManager.getLastError();
                final ArrayList<Object[]> departments = new ArrayList<>();
                if (answer != null) {
                    ArrayList<Element> copies = new ArrayList<>();
                    JSONArray jg = answer.optJSONArray("groups");
                    for (int i = 0; jg != null && i < jg.length(); i++) {
                        JSONObject g = jg.optJSONObject(i);
                        StringBuilder ids = new StringBuilder();
                        // Saves the department's users and builds its comma-separated id list; for
                        // users 8 and 11 the list is "8,11".
                        for (Element u : storeUsers(g.optJSONArray("users"), copies)) {
                            if (ids.length() > 0) ids.append(',');
                            ids.append(u.getId());
                        }
                        Element d = new Element(Element.TYPE_DEPARTMENT, g.optInt("id"));
                        d.setName(g.optString("name"));
                        // The department's position in the server's answer becomes its sort order.
                        d.setSortOrder(i);
                        d.setProperty(app.element.FileAreaResolver.getPublishFlagKey(), g.optBoolean("public_files") ? "1" : "0");
                        // Department membership is saved only for an unfiltered answer. A filtered
                        // answer holds only part of each department's users and would otherwise
                        // overwrite the full lists that loadStored reads.
                        if (!onlineOnly && !notInContacts) {
                            d.setProperty("users", ids.toString());
                            copies.add(d);
                        }
                        // Each entry pairs the department with its id list and is handed to the UI
                        // thread, which rebuilds the rows from it.
                        departments.add(new Object[]{d, ids.toString()});
                    }
                    ElementFactory.save(copies);
                }
                final boolean ok = answer != null;
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // The counter goes down whether or not the request succeeded.
                        setLoading(false);
                        if (!ok) {
                            Toast.makeText(activity, "Справочник: " + error, Toast.LENGTH_SHORT).show();
                        } else {
                            // The rows are rebuilt from the saved elements through ElementFactory.
                            // The server already applied the filters, so passes is not called
                            // here; an empty id list splits into one empty string, which parses to
                            // -1.
                            serverGroups.clear();
                            for (Object[] d : departments) {
                                Element group = new Element(Element.TYPE_DEPARTMENT, ((Element) d[0]).getId());
                                group.setName(((Element) d[0]).getName());
                                for (String id : ((String) d[1]).split(",")) {
                                    Element user = ElementFactory.getElement(StringUtils.parseIntOr(id, -1), Element.TYPE_USER);
                                    if (user != null) group.getChildren().add(user);
                                }
                                serverGroups.add(group);
                            }
                            serverLoaded = true;
                            serverAdapter.notifyDataSetChanged();
                            // Runs only once, after the first successful fetch; later refetches
                            // keep the user's expansion state.
                            expandOnStart();
                        }
                        showState();
                    }
                });
            }
        });
    }

    /** Expands the first groupsOnStart departments (all for -1) and shows initialScroll, once. */
    private void expandOnStart() {
        if (expandedOnStart) return;
        expandedOnStart = true;
        for (int i = 0; i < serverGroups.size(); i++) {
            // With 5 departments, groupsOnStart 2 expands groups 0 and 1, 0 expands none, and -1
            // expands all 5.
            if (groupsOnStart < 0 || i < groupsOnStart) serverList.expandGroup(i);
        }
        if (initialScroll == null) return;
        // The first department that either equals initialScroll or contains it as a child is
        // expanded and scrolled to; later matches are ignored.
        for (int i = 0; i < serverGroups.size(); i++) {
            Element d = serverGroups.get(i);
            if (d.equals(initialScroll)) {
                serverList.expandGroup(i);
                serverList.setSelectedGroup(i);
                return;
            }
            int child = d.getChildren().indexOf(initialScroll);
            if (child >= 0) {
                serverList.expandGroup(i);
                serverList.setSelectedChild(i, child, true);
                return;
            }
        }
    }

    private void startSearch() {
        search = searchText.getText().toString().trim();
        BaseActivity.hideKeyboard(activity, searchText);
        // Empty or blank text leaves search mode and only redraws the state, without sending a
        // request.
        searching = search.length() > 0;
        if (searching) {
            runSearch(0);
        } else {
            showState();
        }
    }

    /**
     * Fetches the search's rows from offset (0: a new search); further rows replace the "Ещё" row.
     */
    private void runSearch(final int offset) {
        setLoading(true);
        // The text is captured so the answer can be checked against the search that is current
        // when it arrives.
        final String text = search;
        final String[] params = filterParams("search", text, "offset", String.valueOf(offset), "limit", String.valueOf(PAGE_SIZE));
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = ServiceManager.request("catalog_search", params);
                final String error = ServiceManager.getLastError();
                final ArrayList<ContactItem> rows = new ArrayList<>();
                if (answer != null) {
                    JSONArray ju = answer.optJSONArray("users");
                    ArrayList<Element> copies = new ArrayList<>();
                    // The users are saved before the rows are built, so opening a row or its menu
                    // finds the element through ElementFactory.
                    storeUsers(ju, copies);
                    ElementFactory.save(copies);
                    for (int i = 0; ju != null && i < ju.length(); i++) {
                        JSONObject u = ju.optJSONObject(i);
                        ContactItem item = new ContactItem();
                        item.userId = u.optInt("id");
                        item.name = u.optString("name");
                        item.company = u.optString("company");
                        item.blocked = u.optBoolean("blocked");
                        item.iconKey = "catalog:" + item.userId;
                        rows.add(item);
                    }
                    // The server's "more" flag adds an "Ещё" row at the end, which asks for the
                    // next page when clicked.
                    if (answer.optBoolean("more")) {
                        ContactItem more = new ContactItem();
                        more.isMore = true;
                        rows.add(more);
                    }
                }
                final boolean ok = answer != null;
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        // An answer to an older search text is dropped after the counter is
                        // decreased. A repeated search with the same text is not told apart from
                        // the current one.
                        if (!text.equals(search)) return;
                        if (!ok) {
                            Toast.makeText(activity, "Поиск: " + error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Offset 0 replaces the results. A later page first removes the trailing
                        // "Ещё" row, so at most one "Ещё" row stays, and it is always last.
                        if (offset == 0) {
                            searchItems.clear();
                        } else if (!searchItems.isEmpty() && searchItems.get(searchItems.size() - 1).isMore) {
                            searchItems.remove(searchItems.size() - 1);
                        }
                        searchItems.addAll(rows);
                        searchAdapter.notifyDataSetChanged();
                        showState();
                    }
                });
            }
        });
    }

    /**
     * Which list shows: the search results while searching, else the server's directory once
     * fetched, else the stored one; the "nothing found" caption when that list is empty.
     */
    private void showState() {
        boolean empty;
        if (searching) {
            empty = searchItems.isEmpty();
            nothingCaption.setText("Ничего не найдено");
        } else {
            // Emptiness counts users rather than departments, so departments that all have no
            // users show the "nothing found" state.
            empty = serverLoaded ? countUsers(serverGroups) == 0 : countUsers(storedGroups) == 0;
            nothingCaption.setText(onlineOnly || notInContacts ? "Никого не найдено" : "Справочник пуст");
        }
        searchList.setVisibility(searching && !empty ? View.VISIBLE : View.GONE);
        serverList.setVisibility(!searching && serverLoaded && !empty ? View.VISIBLE : View.GONE);
        storedList.setVisibility(!searching && !serverLoaded && !empty ? View.VISIBLE : View.GONE);
        // Before the server has answered, an empty stored list shows no caption while a request is
        // running, so only the preloader is visible. In search mode or once the server has loaded,
        // the caption shows as soon as the list is empty.
        nothingLayout.setVisibility(empty && (searching || serverLoaded || loading == 0) ? View.VISIBLE : View.GONE);
        clearImage.setVisibility(searching ? View.VISIBLE : View.GONE);
    }

    private static int countUsers(ArrayList<Element> groups) {
        int n = 0;
        for (Element g : groups) n += g.getChildCount();
        return n;
    }

    private void showUserMenu(final int userId, final Element department, View anchor) {
        final Element user = ElementFactory.getElement(userId, Element.TYPE_USER);
        if (user == null) return;
        ArrayList<ContextMenuBuilder.ContextMenuEntry> items = new ArrayList<>();
        items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_info", "Информация о пользователе",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.openElement(activity, userId, Element.TYPE_USER);
                    }
                }));
        // For one's own user the menu offers only the information entry.
        if (userId != app.config.AppConfig.getMyUserId()) {
            boolean inContacts = BlacklistUser.isInContacts(userId);
            items.add(new ContextMenuBuilder.ContextMenuEntry(
                    inContacts ? "@drawable;vmg_empty;vmg_context_menu_move_from" : "@drawable;vmg_empty;vmg_plus_white",
                    inContacts ? "Переместить или удалить из контактов" : "Добавить в контакты",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeContact(userId, department);
                        }
                    }));
        }
        ContextMenuBuilder.show(items, activity, anchor, 0, 0, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    /**
     * Adds the user to the contacts (the department's name is offered for a new group), or, for
     * a contact, offers to remove or move them.
     */
    private void changeContact(int userId, Element department) {
        final Element user = ElementFactory.getElement(userId, Element.TYPE_USER);
        // Only BlacklistUser elements can be changed, and never one's own user.
        if (!(user instanceof BlacklistUser) || userId == app.config.AppConfig.getMyUserId()) return;
        final BlacklistUser contact = (BlacklistUser) user;
        if (contact.isInContacts()) {
            MoveFromContactsDialog.show(activity, userId, contact.group, contact.getContact(), new MoveFromContactsDialog.GroupChooserListener() {
                @Override
                public void onGroupChosen(int resultCode, Element.ContactGroup group, String name) {
                    // Result 0 removes the contact. Result 1 moves it into a chosen existing
                    // group, or else into a new group with the typed name. Any other result, or 1
                    // with neither a group nor a name, does nothing.
                    if (resultCode == 0) {
                        remember(user, ContactActions.removeContact(user, contact.group, ContactActions.PAGE_CATALOG, null));
                    } else if (resultCode == 1 && group != null) {
                        remember(user, ContactActions.moveToGroup(user, contact.group, group, ContactActions.PAGE_CATALOG, null));
                    } else if (resultCode == 1 && StringUtils.isNotEmpty(name)) {
                        remember(user, ContactActions.createGroupAndMove(user, contact.group, name, ContactActions.PAGE_CATALOG, null));
                    }
                }
            });
            return;
        }
        AddToContactsDialog.showAddToContactsDialog(activity, userId, department, defaultGroup, new AddToContactsDialog.ResultCallback() {
            @Override
            public void onResult(int returnCode, Element.ContactGroup group, String groupName) {
                // Only result 0 confirms. A chosen group wins over a typed group name, and with
                // neither nothing is sent.
                if (returnCode != 0) return;
                if (group != null) {
                    remember(user, ContactActions.addToGroup(user, group, ContactActions.PAGE_CATALOG, null));
                } else if (StringUtils.isNotEmpty(groupName)) {
                    remember(user, ContactActions.addToNewGroup(user, groupName, ContactActions.PAGE_CATALOG, null));
                }
            }
        }, 0);
    }

    private void remember(Element user, ContactPending p) {
        // A null from ContactActions leaves the earlier pending change in place.
        if (p == null) return;
        pending = p;
        pendingUser = user;
    }

    private void redraw() {
        serverAdapter.notifyDataSetChanged();
        storedAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * 15: the answer to a contact change started here (a failure is shown); 1, 9, 63, 86:
     * contacts, statuses or pictures changed, the rows are redrawn.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 15:
                // Only the answer to the last remembered change is handled here; any other answer
                // returns false so that other handlers can take it.
                if (pending != null && pending.equals(msg.obj)) {
                    ContactChangeEvent e = (ContactChangeEvent) msg.obj;
                    pending = null;
                    if (e.resultCode != 0) {
                        Toast.makeText(activity, "Контакт не изменен: " + e.describe(), Toast.LENGTH_SHORT).show();
                    } else if (pendingUser != null && BlacklistUser.isInContacts(pendingUser.getId())) {
                        listener.onContactAdded(pendingUser);
                    }
                    redraw();
                    return true;
                }
                return false;
            case 1:
            case 9:
            case 63:
            case 86:
                // Returns false even after redrawing, so other handlers still receive these
                // messages.
                redraw();
                return false;
            default:
                return false;
        }
    }

    /** Coming back to the window: the rows are redrawn (contacts may have changed elsewhere). */
    public void applyFocus(boolean on) {
        if (on) redraw();
    }

    /** The stored directory shows at once; the server's is fetched. */
    public void start() {
        // The stored list is loaded and shown before the request is sent, so the screen has
        // content while the server answers.
        loadStored();
        showState();
        fetchDirectory();
    }

    public void resume() {
        redraw();
    }

    public void pause() {
        BaseActivity.hideKeyboard(activity, searchText);
    }

    /** Nothing runs while the screen is hidden. */
    public void stop() {
    }
}
