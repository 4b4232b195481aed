/*
 * Shows the users this account has blocked, and lets the user unblock one or clear the whole list.
 * init wires the views and click handlers and draws the first state. onResume posts fetch to the
 * ServiceManager thread, which requests "blacklist", saves the users through ElementFactory and
 * hands the resulting list to the UI thread, where users is replaced and showState runs.
 * Unblocking and clearing both pass through confirm and then change, which calls fetch again after
 * a successful answer. The users list is shared with the adapter and is changed only inside
 * UI-thread runnables.
 */
package app.about;

import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.animation.ContextMenuBuilder;
import app.animation.ListViewStyler;
import app.animation.Logger;
import app.animation.ViewUtils;
import app.element.ElementFactory;
import app.ui.adapter.BlacklistUserAdapter;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.utils.MessageDialog;

/**
 * The blacklist screen's logic: fetches the users the account blocked, lists them (avatar, name,
 * menu), unblocks one or clears the list after a confirm, and shows the empty state.
 */
public class BlacklistController {
    private static final String TAG = "BLC";

    private final BaseActivity activity;
    /**
     * The adapter gets this same instance in init, so the list is cleared and refilled in place
     * and never reassigned; the adapter shows the changes after notifyDataSetChanged.
     */
    private final ArrayList<Element> users = new ArrayList<>();
    private BlacklistUserAdapter adapter;

    private LinearLayout mainLayout;
    private LinearLayout clearListLayout;
    private ListView usersListView;
    private LinearLayout noUsersLayout;
    /**
     * Set by the first successful fetch. Until then an empty list hides the list and also the
     * empty-state layout, so nothing says the list is empty before the server has answered.
     */
    private boolean loaded = false;

    public BlacklistController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Must run before onResume's first fetch reaches the UI thread, because that step calls
     * adapter.notifyDataSetChanged and showState on the fields set here.
     */
    public void init(LinearLayout mainLayout, LinearLayout clearListLayout, TextView clearListCaption, ListView usersListView,
                     LinearLayout noUsersLayout, LinearLayout noUsersCaptionLayout, TextView noUsersCaption) {
        this.mainLayout = mainLayout;
        this.clearListLayout = clearListLayout;
        this.usersListView = usersListView;
        this.noUsersLayout = noUsersLayout;
        ViewUtils.applyTextStyle(clearListCaption, activity);
        clearListCaption.setText("Очистить черный список");
        ViewUtils.applyTextStyle(noUsersCaption, activity);
        noUsersCaption.setText("Черный список пуст");
        clearListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClear();
            }
        });
        // Rows carry their Element as the view tag, and tags of any other type are ignored. The
        // adapter gets this listener for two row areas, so both of them open the user's page.
        View.OnClickListener openUser = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof Element) {
                    Element user = (Element) v.getTag();
                    BaseActivity.openElement(BlacklistController.this.activity, user.getId(), user.getType());
                }
            }
        };
        View.OnClickListener menu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof Element) showUserMenu((Element) v.getTag(), v);
            }
        };
        adapter = new BlacklistUserAdapter(activity, users, openUser, openUser, menu);
        usersListView.setAdapter(adapter);
        ListViewStyler.apply(usersListView, activity, true);
        // At this point loaded is false, so an empty list shows only mainLayout.
        showState();
    }

    /**
     * Builds a two-entry menu anchored at the tapped view: open the user's page, or confirm and
     * send "blacklist_remove" with the user's id as the "user" parameter.
     */
    private void showUserMenu(final Element user, View anchor) {
        ArrayList<ContextMenuBuilder.ContextMenuEntry> items = new ArrayList<>();
        items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_info", "Информация о пользователе",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.openElement(activity, user.getId(), user.getType());
                    }
                }));
        items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_black_list", "Убрать из черного списка",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirm("Убрать пользователя из черного списка?", "blacklist_remove", "user", String.valueOf(user.getId()));
                    }
                }));
        ContextMenuBuilder.show(items, activity, anchor, 0, 0, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    private void confirmClear() {
        // A clear with nothing listed returns before any dialog opens.
        if (users.isEmpty()) return;
        confirm("Очистить черный список?", "blacklist_clear");
    }

    /**
     * params go to ServiceManager.request after action, unchanged. Only the yes button sends the
     * request; any other result does nothing.
     */
    private void confirm(String question, final String action, final String... params) {
        DialogActivity.showDialog(activity, new MessageDialog("Черный список", question,
                MessageDialog.BUTTON_YES, MessageDialog.BUTTON_CANCEL),
                new MessageDialog.AlertDialogListener() {
                    @Override
                    public void onDialogResult(MessageDialog dialog, int result) {
                        if (result == MessageDialog.BUTTON_YES) change(action, params);
                    }
                }, false);
    }

    /**
     * Sends the change; then the list is fetched again, or the failure shown.
     */
    private void change(final String action, final String... params) {
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = ServiceManager.request(action, params);
                // The error is read right after this request so that the toast reports this
                // request's failure; it is used only when answer is null.
                final String error = ServiceManager.getLastError();
                if (answer != null) {
                    // On success fetch runs directly on this worker thread instead of being posted
                    // again, so the refreshed list is requested right after the change. The screen
                    // is updated from the server's list, not by removing the row locally.
                    fetch();
                    return;
                }
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Черный список: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * On the connection's thread: the blocked users, stored as such, then shown.
     */
    private void fetch() {
        JSONObject answer = ServiceManager.request("blacklist");
        final ArrayList<Element> list = new ArrayList<>();
        if (answer != null) {
            JSONArray ju = answer.optJSONArray("users");
            ArrayList<Element> copies = new ArrayList<>();
            // A successful answer with no "users" array gives an empty list, and the screen then
            // switches to the empty state.
            for (int i = 0; ju != null && i < ju.length(); i++) {
                JSONObject u = ju.optJSONObject(i);
                Element copy = ServiceManager.userFrom(u);
                // Each parsed copy takes over the parent type and id of the user already stored,
                // so saving the copies keeps that parent.
                Element known = ElementFactory.getElement(copy.getId(), Element.TYPE_USER);
                if (known != null) copy.setParent(known.getParentType(), known.getParentId());
                copies.add(copy);
            }
            ElementFactory.save(copies);
            // The rows hold the elements read back from ElementFactory after the save, not the
            // parsed copies.
            for (Element c : copies) list.add(ElementFactory.getElement(c.getId(), Element.TYPE_USER));
        } else {
            Logger.warn(TAG, "blacklist: " + ServiceManager.getLastError());
        }
        // On failure the shown list is left unchanged and loaded is not set; only a toast appears.
        final boolean ok = answer != null;
        final String error = ServiceManager.getLastError();
        BaseActivity.runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                if (!ok) {
                    Toast.makeText(activity, "Черный список: " + error, Toast.LENGTH_SHORT).show();
                    return;
                }
                users.clear();
                users.addAll(list);
                loaded = true;
                adapter.notifyDataSetChanged();
                showState();
            }
        });
    }

    private void reload() {
        // fetch makes a blocking request, so it is posted to the ServiceManager thread rather than
        // run on the caller's thread.
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    /** The list with its clear row, or the empty state (only once the list was fetched). */
    private void showState() {
        // Example: a fetch that returns no users leaves empty and loaded both true, so the list
        // and the clear row hide and the empty-state layout shows. mainLayout becomes visible in
        // every case.
        boolean empty = users.isEmpty();
        usersListView.setVisibility(empty ? View.GONE : View.VISIBLE);
        clearListLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        noUsersLayout.setVisibility(empty && loaded ? View.VISIBLE : View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    /** User statuses changed (9) or the contacts were synced (63): redraw the rows. */
    public boolean handleMessage(Message msg) {
        if (msg.what == 9 || msg.what == 63) {
            // Only the existing rows are redrawn; no fetch is made. The method always returns
            // false.
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        return false;
    }

    /** The list is fetched each time the screen comes to the front. */
    public void onResume() {
        reload();
    }

    /** Nothing to do: the list lives only while the screen is shown. */
    public void onStart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }
}
