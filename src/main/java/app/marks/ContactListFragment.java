/*
 * Shows the contact list as an expandable list of groups with user rows, along with an
 * important-notifications banner, an alarms banner and a preloader, and keeps them in step with
 * messages from the rest of the app. The group elements are rebuilt from a ContactCache into one
 * list that is handed to a ContactLayoutHelper adapter. refreshContacts records the scroll
 * position, rebuilds the list and, when asked, posts a UI task that notifies the adapter again,
 * re-applies the saved group expansion and scrolls back. Expansion state is kept in preferences as
 * "|id=bool|" blocks. These are written on pause, on stop and before rebuilds, and read on start,
 * on resume and after rebuilds. Group and user context menus start moves and deletes through
 * ContactActions and keep the returned ContactPending in static soft references, which
 * handleMessage later matches against incoming ContactChangeEvent replies to report failures.
 */
package app.marks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.about.ElementTabsController;
import app.about.FontSettings;
import app.animation.ActivityMessenger;
import app.animation.BundleUtils;
import app.animation.ConnectivityUtils;
import app.animation.ContextMenuBuilder;
import app.animation.DialogBuilder;
import app.animation.GroupRenameDialog;
import app.animation.ListEdgeChecks;
import app.animation.NotificationAlarmView;
import app.animation.PreferencesStore;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.animation.DrawableHelper;
import app.element.BlacklistUser;
import app.contacts.ContactActions;
import app.contacts.ContactCache;
import model.Element;
import app.element.ElementFactory;
import app.core.ContactChangeEvent;
import app.core.ContactPending;
import app.animation.Logger;
import app.build.BuildFlavor;
import app.data.DataUtils;
import app.data.ElementStore;
import app.text.ErrorText;
import app.text.StringUtils;
import app.ui.adapter.BlinkState;
import app.ui.adapter.ContactLayoutHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.TalvovanNotificationsActivity;
import ru.talvovan.app_288000040891.ContactsMainMenuActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.UsersCatalogActivity;
import ru.talvovan.app_288000040891.utils.MessageDialog;

public class ContactListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared by all instances. Each showPublicNoteToast call first dismisses whatever dialog is
     * stored here, so at most one public-note dialog is tracked at a time, and every close path
     * resets the field to null.
     */
    private static Dialog publicNoteToast;

    /**
     * Null until initViews runs, so the update methods check it before use.
     */
    private ExpandableListView contactsListView;

    /**
     * Makes a second initViews call do nothing; onCreateView resets it to false only when it
     * inflates a fresh layout.
     */
    private boolean viewCreated = false;
    /** Set while a rebuilt list waits for its groups' restore: new groups are not open yet, so nothing is stored. */
    private boolean restorePending = false;

    /**
     * Group rows, indexed by group position in the long-click handler and searched by indexOf in
     * the group menu. invalidateContactsCache clears and refills this same list object, which is
     * also the one passed to the adapter.
     */
    private ArrayList<Element> contacts = new ArrayList<>();
    /**
     * Created lazily by invalidateContactsCache and rebuilt on every call to it.
     */
    private ContactCache contactCache;
    private ContactLayoutHelper adapter;

    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmCountText;
    /**
     * Returned by NotificationAlarmView.update and passed back in on the next call, so the blink
     * state carries over between updates.
     */
    private BlinkState alarmBlinker;

    private LinearLayout notificationsLayout;
    private ImageView notificationsImage;
    private TextView notificationsCaption;
    private RelativeLayout notificationsAnimationLayout;
    private TextView notificationsCountText;
    /**
     * Created on the first updateNotifications call and rebound to the badge and counter views on
     * each call.
     */
    private BlinkState notificationsBlinker;

    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    /**
     * Read from the "tab_name" argument or saved state and reported to the host activity's
     * onTabEvent on create, start and resume.
     */
    private String tabName;

    /**
     * Pending operations started from the menus; handleMessage compares incoming
     * ContactChangeEvent objects with them by equals. These are soft references, so the garbage
     * collector may clear one under memory pressure, after which its reply is no longer
     * recognised. The package-visible fields can also be written from UserMenuClickListener, which
     * sets deletedContactRef.
     */
    static SoftReference<ContactPending> movedContactRef;
    static SoftReference<ContactPending> deletedContactRef;
    private static SoftReference<ContactPending> movedGroupRef;
    static SoftReference<ContactPending> deletedGroupRef;

    /**
     * Builds and shows the context menu for a group row and returns true only when the menu was
     * shown. It returns false when there is no anchor view or when the group is not in contacts.
     * The move options depend on the group's index: index 0 never gets the move submenu, and index
     * 1 has no start or higher entry, so it gets the submenu only if ListEdgeChecks allows lower
     * or end. Example: with five groups, index 3 has top and hi true, so the submenu is offered
     * with at least those two entries.
     */
    private boolean showGroupContextMenu(final Element ce, View contextMenuView) {
        if (contextMenuView == null) return false;
        // groups with id -1000 get no context menu
        if (ce.getId() == -1000) {
            return false;
        }
        // indexOf uses equals, so a group that is no longer in the current contacts list cancels
        // the menu.
        int idx = contacts.indexOf(ce);
        if (idx < 0) return false;
        // Index 0 is never movable; for the other indexes, the four flags below choose which
        // directions are offered.
        boolean enableMove = idx != 0;
        boolean top = idx > 1;
        boolean hi = idx > 1;
        boolean lo = ListEdgeChecks.canMoveLower(idx, contacts.size());
        boolean bot = ListEdgeChecks.canMoveToEnd(idx, contacts.size());
        // A movable index with no allowed direction would give an empty submenu, so the submenu is
        // dropped.
        if (enableMove && !(top || hi || lo || bot)) {
            enableMove = false;
        }
        ArrayList<ContextMenuBuilder.ContextMenuEntry> items = new ArrayList<>();
        boolean menuLoaded = false;
        if (ce instanceof Element.ContactGroup) {
            Element.ContactGroup cg = (Element.ContactGroup) ce;
            // The channel entries need a channel whose parent id or id is positive. Otherwise the
            // channel is treated as absent and only the generic group entries follow.
            Element t = cg.channel;
            if (!(t == null || t.getParentId() > 0 || t.getId() > 0)) t = null;
            if (t != null) {
                final Element grpChat = t;
                String strTitle = ElementTabsController.getElementTitle(t);
                items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_info", String.format("Информация о %s", strTitle),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (grpChat == null) return;
                                ContactsMainMenuActivity cmma = (ContactsMainMenuActivity) getActivity();
                                BaseActivity.openElementInfo(cmma, grpChat, false);
                            }
                        }));
                items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_forums_white", String.format("Канал %s", strTitle),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (grpChat == null) return;
                                ContactsMainMenuActivity cmma = (ContactsMainMenuActivity) getActivity();
                                BaseActivity.openChannel(cmma, grpChat);
                            }
                        }));
                items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group", String.format("Пометки к %s", strTitle),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (grpChat == null) return;
                                ContactsMainMenuActivity cmma = (ContactsMainMenuActivity) getActivity();
                                BaseActivity.openMarks(cmma, grpChat, false);
                            }
                        }));
                // The files entry is offered only while connected, and its startsGroup flag opens
                // a new visual block.
                if (ConnectivityUtils.isConnected()) {
                    ContextMenuBuilder.ContextMenuEntry fileEntry = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", String.format("Файлы %s", strTitle),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (grpChat == null) return;
                                    ContactsMainMenuActivity cmma = (ContactsMainMenuActivity) getActivity();
                                    BaseActivity.openFiles(cmma, grpChat, 1, null, null);
                                }
                            });
                    fileEntry.startsGroup = true;
                    fileEntry.continuesGroup = false;
                    items.add(fileEntry);
                }
                // Records that a block of channel entries was added, which decides whether the
                // following entries join that block or start a new one.
                menuLoaded = true;
            }
        }
        // opposite is true when no channel block exists, so the next entry continues the current
        // block instead of starting one. After the move submenu it is forced to true, so rename
        // joins the submenu's block. Example: a group with a channel and move options gives a
        // channel block, then the move submenu starting a new block, then rename continuing it.
        boolean opposite = !menuLoaded;
        ContextMenuBuilder.ContextMenuEntry groupSubMenuEntry;
        if (enableMove) {
            // The direction entries are collected here and shown as a second menu only when the
            // submenu entry is tapped.
            final ArrayList<ContextMenuBuilder.ContextMenuEntry> subItems = new ArrayList<>();
            if (top) {
                // Each direction listener calls moveGroup with two flags that pair with its label:
                // (true,true) start, (true,false) higher, (false,false) lower, (false,true) end.
                subItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_start), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Element _ce = ce;
                        if (_ce == null) return;
                        if (!top) return;
                        ContactPending cp = ContactActions.moveGroup(ce, true, true, getPageType(), null);
                        // Replaces any earlier pending group move, so only the latest one is
                        // matched when replies arrive.
                        if (cp != null) movedGroupRef = new SoftReference<>(cp);
                    }
                }));
            }
            if (hi) {
                subItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_higher), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Element _ce = ce;
                        if (_ce == null) return;
                        if (!hi) return;
                        ContactPending cp = ContactActions.moveGroup(ce, true, false, getPageType(), null);
                        if (cp != null) movedGroupRef = new SoftReference<>(cp);
                    }
                }));
            }
            if (lo) {
                subItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_lower), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Element _ce = ce;
                        if (_ce == null) return;
                        if (!lo) return;
                        ContactPending cp = ContactActions.moveGroup(ce, false, false, getPageType(), null);
                        if (cp != null) movedGroupRef = new SoftReference<>(cp);
                    }
                }));
            }
            if (bot) {
                subItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_end), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Element _ce = ce;
                        if (_ce == null) return;
                        if (!bot) return;
                        ContactPending cp = ContactActions.moveGroup(ce, false, true, getPageType(), null);
                        if (cp != null) movedGroupRef = new SoftReference<>(cp);
                    }
                }));
            }
            ContextMenuBuilder.ContextMenuEntry groupMoveInListSubmenuEntry =
                    new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_contacts_group_in_list), false, false, true, false, false, false,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Element _ce = ce;
                                    if (_ce == null) return;
                                    if (view == null) return;
                                    // the submenu is anchored to the item's total layout
                                    LinearLayout lo = (LinearLayout) (view.getId() != R.id.contextMenuItemLayoutTotalLayout ? view.getParent() : view);
                                    // The submenu is sized from the same screen size and menu
                                    // dimensions as the main menu; it differs in its items, its
                                    // anchor and the last flag.
                                    BaseActivity bma = getMainActivity();
                                    Point mainRect = bma.getScreenSize();
                                    ContextMenuBuilder.show(
                                            subItems,
                                            bma,
                                            lo,
                                            mainRect.x, mainRect.y,
                                            bma.getMenuWidth(),
                                            bma.getMenuHeight(), true);
                                }
                            });
            groupMoveInListSubmenuEntry.startsGroup = !opposite;
            groupMoveInListSubmenuEntry.continuesGroup = opposite;
            groupSubMenuEntry = groupMoveInListSubmenuEntry;
            items.add(groupSubMenuEntry);
            opposite = true;
        }
        ContextMenuBuilder.ContextMenuEntry groupMenuEntry =
                new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_rename_contact_group_name), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Element _ce = ce;
                        if (_ce == null) return;
                        GroupRenameDialog.show(getMainActivity(), ce, null);
                    }
                });
        groupMenuEntry.continuesGroup = opposite;
        groupMenuEntry.startsGroup = !opposite;
        items.add(groupMenuEntry);

        groupMenuEntry = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_add_user_contact_to_group_name), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Element _ce = ce;
                if (_ce == null) return;
                BaseActivity bma = getMainActivity();
                if (!BaseActivity.isAlive(bma)) return;
                // Only a ContactsMainMenuActivity host can open the add-contacts screen; with any
                // other host, this entry does nothing.
                if (bma instanceof ContactsMainMenuActivity) {
                    ((ContactsMainMenuActivity) bma).showAddContactsToGroup(false, ce);
                }
            }
        });
        // The add-to-group, delete and new-group entries always continue the block that rename
        // belongs to.
        groupMenuEntry.continuesGroup = true;
        groupMenuEntry.startsGroup = false;
        items.add(groupMenuEntry);

        groupMenuEntry = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getString(R.string.action_delete_contacts_group_name), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Element _ce = ce;
                if (_ce == null) return;
                // The prompt wording depends on whether the group still has children.
                String msg = (ce.getChildCount() == 0 ? "Удалить группу из контактов?" : "Удалить группу вместе с пользователями из контактов?");
                MessageDialog ad = new MessageDialog("Контакты", msg, 2, -1);
                DialogActivity.showDialog(
                        (BaseActivity) getActivity(),
                        ad,
                        new MessageDialog.AlertDialogListener() {
                            @Override
                            public void onDialogResult(MessageDialog bd, int result) {
                                // Only dialog result 2 starts the deletion, and the pending result
                                // is kept so handleMessage can match the reply.
                                if (result == 2) {
                                    ContactPending pending = ContactActions.deleteGroup(ce, getPageType(), null);
                                    if (pending != null) {
                                        deletedGroupRef = new SoftReference<>(pending);
                                    }
                                }
                            }
                        },
                        false);
            }

        });
        groupMenuEntry.continuesGroup = true;
        groupMenuEntry.startsGroup = false;
        items.add(groupMenuEntry);

        // Calls the same activity method as add-to-group, with true instead of false as the first
        // flag.
        groupMenuEntry = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_plus_white", "Новая группа контактов", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ContactsMainMenuActivity) getActivity()).showAddContactsToGroup(true, ce);
            }
        });
        groupMenuEntry.continuesGroup = true;
        groupMenuEntry.startsGroup = false;
        items.add(groupMenuEntry);

        // The catalog entry exists only in flavors that have a users catalog, does nothing at
        // click time while the catalog is blocked, and starts its own block.
        if (BuildFlavor.hasUsersCatalog()) {
            groupMenuEntry = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_com_app_icon_inverted", "Справочник и добавление контактов", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checkUser = BuildFlavor.isCatalogBlocked();
                    if (checkUser) return;
                    Intent i = new Intent((ContactsMainMenuActivity) getActivity(), UsersCatalogActivity.class);
                    BaseActivity.launchActivity((ContactsMainMenuActivity) getActivity(), i, "cmma:userCatalogueMenuItemClick>app_catalogue");
                }
            });

            groupMenuEntry.continuesGroup = false;
            groupMenuEntry.startsGroup = true;
            items.add(groupMenuEntry);
        }
        // The main menu is anchored to the view passed in: the tapped header from a click, or the
        // header's menu-button layout from a long press.
        BaseActivity bma = getMainActivity();
        Point mainRect = bma.getScreenSize();
        ContextMenuBuilder.show(
                items,
                bma,
                contextMenuView,
                mainRect.x, mainRect.y,
                bma.getMenuWidth(),
                bma.getMenuHeight(), false);
        return true;
    }

    /**
     * Gives "main:contacts", which getScreenTag also returns.
     */
    public static String getMainTag() {
        return "main:" + "contacts";
    }

    /**
     * Rebuilds contacts while keeping the scroll position. It records the first visible position
     * and that row's offset below the list's top padding, then rebuilds the cache and notifies the
     * adapter if one exists. With invalidate true it also posts a UI task that notifies again,
     * restores group expansion and scrolls back. Example: first visible position 4, row top 10 and
     * padding 6 restore to position 4 at offset 4.
     */
    private void refreshContacts(boolean invalidate, final String tag) {
        View v;
        int index = -1, top = 0;
        // With no visible child (an empty list or one not yet laid out), index stays -1 and the
        // scroll restore is skipped.
        if (contactsListView != null && (v = contactsListView.getChildAt(0)) != null) {
            index = contactsListView.getFirstVisiblePosition();
            top = v.getTop() - contactsListView.getPaddingTop();
        }
        // Skipped before initViews creates the adapter, so the first call only records the
        // position.
        if (adapter != null) {
            invalidateContactsCache("CLA.initCatalogs>" + StringUtils.orDefault(tag, "(null)"));
            adapter.notifyDataSetChanged();
        }
        final int idx = index;
        final int t = top;
        if (invalidate) {
            // Raised before the task is posted, so any store that happens before the task runs is
            // skipped; the task lowers it before restoring.
            restorePending = true;
            BaseActivity.runOnUi(this, new Runnable() {
                @Override
                public void run() {
                    restorePending = false;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        restoreExpandedGroups();
                    }
                    if (idx >= 0 && contactsListView != null) {
                        contactsListView.setSelectionFromTop(idx, t);
                    }
                    return;
                }
            });
        }
    }

    /**
     * Rebuilds the cache and copies its items into contacts in place, keeping the list object the
     * adapter was given. The cache is created on first use, and callers notify the adapter
     * afterwards.
     */
    private void invalidateContactsCache(String tag) {
        Logger.debug("CONTACTS_CHECK", String.format("invalidateContactsCache>%s", StringUtils.orDefault(tag, "(null)")));
        if (contactCache == null) contactCache = new ContactCache();
        ContactCache cc = contactCache;
        cc.rebuild("CLA.invalidateContactsCache>" + StringUtils.orDefault(tag, "(null)"));
        contacts.clear();
        contacts.addAll(contactCache.getItems());
        return;
    }


    /**
     * Stores the tab name under "tab_name"; initViews reads it back through resolveBundle.
     */
    public static ContactListFragment newInstance(String tabName) {
        Bundle contactListFragmentArgs = new Bundle();
        contactListFragmentArgs.putString("tab_name", tabName);
        ContactListFragment fragment = new ContactListFragment();
        fragment.setArguments(contactListFragmentArgs);
        return fragment;
    }

    /**
     * Posts a repaint of the list to the UI thread. With compareWithValue false the adapter is
     * always notified. With true it is notified only when a row between the first and last visible
     * positions matches user by Element.matches, so a null user or an off-screen match repaints
     * nothing. Nothing happens before the list view exists.
     */
    private void updateItemStatus(final boolean compareWithValue, final Object user) {
        BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {
                if (contactsListView != null) {
                    int first = contactsListView.getFirstVisiblePosition();
                    int last = contactsListView.getLastVisiblePosition();
                    boolean notify = true;
                    if (compareWithValue) {
                        notify = false;
                        for (int i = first; i <= last; i++) {
                            Element ce = (Element) contactsListView.getItemAtPosition(i);
                            if (user != null && Element.matches(user, ce)) {
                                notify = true;
                                break;
                            }
                        }
                    }
                    if (notify) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }
        });
    }

    /**
     * Re-applies the saved expansion state. The first group is always expanded, and every other
     * group, except id -1000, is expanded unless the stored string holds "|id=false|" for it.
     * Example: with "|5=true||8=false|", the group with id 8 is collapsed, while 5 and any id
     * missing from the string are expanded, so new groups open by default.
     */
    private void restoreExpandedGroups() {
        String allExpandingValue = "";
        allExpandingValue = PreferencesStore.getString("ini_section_contacts", "ini_expanded_groups_value", allExpandingValue, true);
        Logger.debug("CLA", "restore:expand>" + allExpandingValue);
        if (adapter.getGroupCount() > 0) contactsListView.expandGroup(0);
        if (contactsListView == null || adapter == null) {
            Logger.debug("CLA", "restore:!!!no lv or adapter");
            return;
        }
        int count = adapter.getGroupCount();
        Logger.debug("CLA", "restore:expand>count=" + count);
        for (int i = 0; i < count; i++) {
            Element g = (Element) adapter.getGroup(i);
            if (g == null) continue;
            int t = g.getId();
            if (t == -1000) continue;
            // Both bars are part of the pattern, so "|8=false|" cannot match inside "|18=false|".
            String expandingPattern = String.format("|%d=%s|", t, String.valueOf(false));
            boolean expand = (allExpandingValue.length() > 0 && allExpandingValue.contains(expandingPattern) ? false : true);
            if (expand) {
                Logger.debug("CLA", "restore:expand>group_" + i);
                contactsListView.expandGroup(i);
            } else {
                Logger.debug("CLA", "restore:collapse>group_" + i);
                contactsListView.collapseGroup(i);
            }
        }
    }

    /**
     * Shows a dialog with the public note of the given user and returns true only when it is
     * shown; the long-click listener returns that value to consume the press. The note needs
     * non-empty text and a non-empty formatted date. Ids of 0 or below, users not found and users
     * without a public note return false. Any previous note dialog is dismissed first, even when
     * no new one is shown.
     */
    private boolean showPublicNoteToast(int userId) {
        BaseActivity.dismissDialog(publicNoteToast);
        publicNoteToast = null;
        boolean res = false;
        BlacklistUser bu = null;
        if (userId > 0) {
            bu = (BlacklistUser) ElementFactory.getElement(userId, 2);
            if (bu != null && bu.hasPublicNote()) {
                BlacklistUser.NoteInfo info = bu.note;
                String noteText = info.text;
                String dateText = StringUtils.formatDate(info.date);
                if (noteText != null && noteText.length() > 0 && dateText.length() > 0) {
                    res = true;
                    BaseActivity ma = getMainActivity();
                    LinearLayout toastLayout = (LinearLayout) BaseActivity.getInflater(ma).inflate(R.layout.livemsg_toast_layout, null);
                    LinearLayout ll;
                    TextView tv;
                    ImageView iv;
                    ImageButton ib;

                    publicNoteToast = DialogBuilder.create(ma, toastLayout);
                    // Window features must be requested before the dialog is shown. The
                    // transparent background leaves the nine-patch pieces below as the visible
                    // frame.
                    publicNoteToast.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    publicNoteToast.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    LinearLayout layTop = (LinearLayout) toastLayout.findViewById(R.id.liveMsgToastTopLayout);
                    DrawableHelper.setBackground(layTop, (NinePatchDrawable) ResourceUtils.getDrawable(ma, R.mipmap.login_top));
                    // 15 dp and 10 dp are converted to pixels for the display density before they
                    // are used as padding.
                    int paddingET = ViewUtils.dpToPx(15.0f, ma);
                    LinearLayout layTopCaption = (LinearLayout) toastLayout.findViewById(R.id.liveMsgToastTopCaptionLayout);
                    DrawableHelper.setBackground(layTopCaption, (NinePatchDrawable) ResourceUtils.getDrawable(ma, R.mipmap.login_top_content));
                    layTopCaption.setPadding(0, 0, 0, paddingET);
                    int paddingE = ViewUtils.dpToPx(10.0f, ma);
                    LinearLayout layMiddlePart = (LinearLayout) toastLayout.findViewById(R.id.liveMsgToastMiddlePartLayout);
                    DrawableHelper.setBackground(layMiddlePart, (NinePatchDrawable) ResourceUtils.getDrawable(ma, R.mipmap.login_bottom_content));
                    layMiddlePart.setPadding(paddingE, 0, paddingE, paddingE);
                    LinearLayout layBottom = (LinearLayout) toastLayout.findViewById(R.id.liveMsgToastBottomLayout);
                    DrawableHelper.setBackground(layBottom, (NinePatchDrawable) ResourceUtils.getDrawable(ma, R.mipmap.login_bottom));

                    tv = (TextView) toastLayout.findViewById(R.id.liveMsgToastCaptionText);
                    ViewUtils.applyTextStyle(tv, ma);
                    tv.setText("Публичная заметка");
                    tv = (TextView) toastLayout.findViewById(R.id.liveMsgToastDateText);
                    ViewUtils.applyTextStyle(tv, ma);
                    tv.setText(dateText);
                    iv = (ImageView) toastLayout.findViewById(R.id.liveMsgToastImg);
                    // Mutating a new drawable built from the constant state keeps changes to this
                    // image from reaching other users of the shared drawable.
                    Drawable d = ResourceUtils.getDrawable("@drawable;vmg_live").getConstantState().newDrawable().mutate();
                    iv.setImageDrawable(d);
                    tv = (TextView) toastLayout.findViewById(R.id.liveMsgToastText);
                    ViewUtils.applyTextStyle(tv, ma);
                    tv.setText(noteText);
                    // Lets long note text scroll inside the dialog.
                    tv.setMovementMethod(new ScrollingMovementMethod());

                    // Both close buttons and the dismiss listener clear the static field, so the
                    // next call does not try to dismiss a dialog that is already gone.
                    View.OnClickListener closeToast = new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            BaseActivity.dismissDialog(publicNoteToast);
                            publicNoteToast = null;
                        }
                    };
                    ib = (ImageButton) toastLayout.findViewById(R.id.liveMsgToastBtnOk);
                    ib.setOnClickListener(closeToast);
                    ib = (ImageButton) toastLayout.findViewById(R.id.liveMsgToastCaptionBtnClose);
                    ib.setOnClickListener(closeToast);
                    ll = (LinearLayout) toastLayout.findViewById(R.id.liveMsgToastBtnsLayout);
                    // The button bar is hidden; the dialog closes through the two image buttons or
                    // by being dismissed.
                    ll.setVisibility(View.GONE);
                    publicNoteToast.setOnDismissListener(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            BaseActivity.dismissDialog(publicNoteToast);
                            publicNoteToast = null;
                        }
                    });
                    publicNoteToast.show();
                }
            }
        }
        return res;
    }

    /**
     * Writes the expansion state of groups 1 and up to preferences as "|id=true|" or "|id=false|"
     * blocks. Group 0 is left out because restore always expands it, and id -1000 is skipped.
     * Example: later groups with ids 5 (expanded) and 8 (collapsed) give "|5=true||8=false|".
     * Without a list view or adapter an empty string is written, and while restorePending is set
     * nothing is written.
     */
    private void storeExpandedGroups() {
        if (restorePending) return;
        StringBuilder sb = new StringBuilder();
        if (contactsListView != null && adapter != null) {
            int count = adapter.getGroupCount();
            for (int i = 1; i < count; i++) {
                Element g = (Element) adapter.getGroup(i);
                if (g == null) continue;
                int t = g.getId();
                if (t == -1000) continue;
                boolean b = contactsListView.isGroupExpanded(i);
                String block = String.format("|%d=%s|", t, String.valueOf(b));
                sb.append(block);
            }
        }
        String str = sb.toString();
        Logger.debug("CLA", "store:expand>" + str);
        PreferencesStore.putString("ini_section_contacts", "ini_expanded_groups_value", str, true);
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles hiding of offline contacts; the new state is the opposite of the item's current
        // check. The preference is saved only when an adapter exists, but the checkbox flips
        // either way.
        int id = item.getItemId();
        if (id == R.id.action_hide_offline) {
            boolean checked = item.isChecked();
            if (adapter != null) {
                adapter.setHideOffline(!checked);
                PreferencesStore.putBoolean("contact_list_settings", "hide_offline_contacts", !checked, true);
            }
            item.setChecked(!checked);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onStop; onStart and onResume read back what is stored here.
        storeExpandedGroups();
    }

    /**
     * Returns the caption for the notifications banner from the important-notification query. It
     * gives an empty string when there are none, the first row's text from column 1 (cleaned, with
     * a placeholder default) when there is exactly one, and a generic message for two or more. The
     * cursor is closed in finally even if reading throws.
     */
    public String getLastNotificationText() {
        Cursor c = null;
        int notifycnt = 0;
        String text = null;
        try {
            c = DataUtils.queryImportantNotifications(ElementStore.AccountHolder.get());
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {
                            // only the first text is shown; a second row is enough to know there are several
                            if (notifycnt != 0) {
                                notifycnt++;
                                break;
                            }
                            text = c.getString(1);
                            notifycnt++;
                        } while (c.moveToNext());
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        // The early break stops the count at 2, so 2 means several notifications.
        return notifycnt > 0 ? (notifycnt == 1 ? StringUtils.orDefault(ErrorText.clean(text), "<без текста>") : "Есть важные уведомления") : "";
    }

    /**
     * Binds the inflated layout once. It resolves the tab name, fills contacts, creates the
     * adapter with the group-menu, long-press, message and user-info listeners, configures the
     * list, and sets up the preloader, alarm and notification banners in a hidden state. The host
     * activity must be a ContactsMainMenuActivity, and the views looked up here are used without
     * null checks except the test button.
     */
    public void initViews(View layout, Bundle savedInstanceState) {
        if (viewCreated) {
            return;
        }
        if (layout == null) {
            return;
        }
        Bundle b = resolveBundle(savedInstanceState);
        if (b != null) {
            this.tabName = BundleUtils.getString(b, "tab_name", "");
        }
        // Runs before the adapter exists, so it only records the scroll position; the next line
        // fills contacts directly.
        refreshContacts(false, "CLA.onCreateView");
        invalidateContactsCache("CLA.onCreateView");
        // Group headers carry their Element as the view tag. User rows carry an int tag read by
        // getIntTag, which defaults to -1, and ids of 0 or below are ignored.
        adapter = new ContactLayoutHelper((BaseActivity) getActivity(), contacts, new UserMenuClickListener(this), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) return;
                Object tag = view.getTag();
                if (tag == null) return;
                if (!(tag instanceof Element)) return;
                Element ce = (Element) tag;
                showGroupContextMenu(ce, view);
                return;
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int userId = StringUtils.getIntTag(view, -1);
                boolean res = showPublicNoteToast(userId);
                return res;
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) return;
                int userId = StringUtils.getIntTag(view, -1);
                if (userId > 0) {
                    ContactsMainMenuActivity cmma = (ContactsMainMenuActivity) getActivity();
                    cmma.openMessages(userId, true);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int userId = StringUtils.getIntTag(view, -1);
                if (userId > 0) {
                    ContactsMainMenuActivity cmma = (ContactsMainMenuActivity) getActivity();
                    cmma.showUserInfo(userId, true);
                }
            }
        }, false, null, null, this);
        // The hide-offline preference is applied before the adapter is attached to the list.
        boolean hide_offline = PreferencesStore.getBoolean("contact_list_settings", "hide_offline_contacts", false, true);
        adapter.setHideOffline(hide_offline);
        contactsListView = (ExpandableListView) layout.findViewById(R.id.contactsListView);
        contactsListView.setGroupIndicator(null);
        contactsListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        contactsListView.setAdapter(adapter);
        contactsListView.setDividerHeight(0);
        // A long press converts the flat position to a packed one and reacts only on group
        // headers, using the header's menu-button layout as the anchor. Child rows return false,
        // so the press is not consumed.
        contactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                long pos = contactsListView.getExpandableListPosition(position);
                int pos_type = ExpandableListView.getPackedPositionType(pos);
                int pos_caption = ExpandableListView.getPackedPositionGroup(pos);
                if (pos_type == ExpandableListView.PACKED_POSITION_TYPE_GROUP && pos_caption >= 0 && pos_caption <= contacts.size()) {
                    Element ce = contacts.get(pos_caption);
                    if (ce == null) return false;
                    View contextMenuView = view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
                    return showGroupContextMenu(ce, contextMenuView);
                }
                return false;
            }
        });
        preloaderLayout = (LinearLayout) layout.findViewById(R.id.contactListActivityPreloaderLayout);
        preloaderImage = (ImageView) layout.findViewById(R.id.contactListActivityPreloaderImageView);
        // The preloader starts hidden; onMessageResult shows or hides it later.
        preloaderLayout.setVisibility(View.GONE);
        BaseActivity.initPreloader(preloaderImage);

        alarmsLayout = (LinearLayout) layout.findViewById(R.id.contactlistAlarmsLayout);
        alarmImage = (ImageView) layout.findViewById(R.id.contactlistAlarmImage);
        alarmCaption = (TextView) layout.findViewById(R.id.contactlistAlarmCaption);
        alarmAnimationLayout = (RelativeLayout) layout.findViewById(R.id.contactlistAlarmAnimationLayout);
        alarmCountText = (TextView) layout.findViewById(R.id.contactlistAlarmAnimationCountText);
        ViewUtils.applyTextStyle(alarmCaption, getMainActivity());
        alarmCaption.setIncludeFontPadding(false);
        // The caption uses the base text size and the counter five sixths of it; with a base of
        // 18, the counter gets 15.
        ViewUtils.setTextSize(alarmCaption, FontSettings.getTextSize() * 1.0f);
        ViewUtils.applyTextStyle(alarmCountText, getMainActivity());
        alarmCountText.setIncludeFontPadding(false);
        ViewUtils.setTextSize(alarmCountText, FontSettings.getTextSize() * 5.0f / 6.0f);
        ViewUtils.styleCounter(alarmCountText, getMainActivity());
        alarmCountText.setText("0");
        // Stays hidden until updateAlarms decides otherwise.
        alarmsLayout.setVisibility(View.GONE);

        notificationsLayout = (LinearLayout) layout.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        notificationsImage = (ImageView) layout.findViewById(R.id.contactlistTalvovanNotificationsImage);
        notificationsCaption = (TextView) layout.findViewById(R.id.contactlistTalvovanNotificationsCaption);
        notificationsAnimationLayout = (RelativeLayout) layout.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
        notificationsCountText = (TextView) layout.findViewById(R.id.contactlistTalvovanNotificationsCountText);
        ViewUtils.applyTextStyle(notificationsCaption, getMainActivity());
        notificationsCaption.setIncludeFontPadding(false);
        // The notification caption is three quarters of the base size; with a base of 20, that is
        // 15.
        ViewUtils.setTextSize(notificationsCaption, FontSettings.getTextSize() * 0.75f);
        ViewUtils.applyTextStyle(notificationsCountText, getMainActivity());
        notificationsCountText.setIncludeFontPadding(false);
        ViewUtils.setTextSize(notificationsCountText, FontSettings.getTextSize() * 5.0f / 6.0f);
        ViewUtils.styleCounter(notificationsCountText, getMainActivity());
        notificationsCountText.setText("0");
        // Stays hidden until updateNotifications finds important notifications.
        notificationsLayout.setVisibility(View.GONE);

        Button tbut = (Button) layout.findViewById(R.id.contactlistButtonTest);
        // The test button may be absent from the layout.
        if (tbut != null) tbut.setOnClickListener(this);

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "contactListActivity_create");
        // Set only after all binding is done.
        viewCreated = true;
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: refreshContacts rebuilds and posts its deferred restore, expansion is
        // restored at once against the current adapter, and the posted task restores again after
        // its own notify.
        refreshContacts(true, "CLA.onResume");
        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "contactListActivity_resume");
        restoreExpandedGroups();
        // Forces an unconditional repaint, then refreshes both banners from the current counts.
        updateItemStatus(false, null);
        updateAlarms();
        updateNotifications();
    }

    /**
     * Hands banner drawing to NotificationAlarmView and keeps the returned BlinkState for the next
     * call; a tap on the banner goes to onAlarmClick.
     */
    public void updateAlarms() {
        alarmBlinker = NotificationAlarmView.update(this, null, alarmsLayout, alarmImage, alarmCaption, alarmBlinker, alarmAnimationLayout, alarmCountText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationAlarmView.onAlarmClick(ContactListFragment.this);
            }
        });
    }

    /**
     * Shows the important-notifications banner when the count from BaseActivity is positive, with
     * a blinking counter, the caption from getLastNotificationText and a warning icon, and hides
     * it otherwise. Returns early when any banner view is missing, as it is before initViews. The
     * counter blinks only when the formatted count is non-empty; an empty format hides the badge
     * while the banner stays visible.
     */
    public void updateNotifications() {
        getMainActivity();
        int notifycnt = BaseActivity.getImportantNotificationsCount();
        if (notificationsLayout == null) return;
        if (notificationsImage == null) return;
        if (notificationsCaption == null) return;
        if (notificationsAnimationLayout == null) return;
        if (this.notificationsCountText == null) return;
        // Created once, then rebound to the current views, tag and owner on each call.
        if (this.notificationsBlinker == null) this.notificationsBlinker = new BlinkState();
        BlinkState b = this.notificationsBlinker;
        b.badgeView = this.notificationsAnimationLayout;
        b.counterView = this.notificationsCountText;
        final String TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
        b.tag = TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG;
        b.owner = getMainActivity();
        boolean showNotificationIcon = notifycnt > 0;
        if (showNotificationIcon) {
            String notifycntText = StringUtils.formatCount(notifycnt);
            this.notificationsCountText.setText(notifycntText);
            if (notifycntText.length() != 0) {
                ViewAnimations.updateTarget(3*111, this.notificationsBlinker, true, "talvovanNotifCountBlinnk", this);
            } else {
                ViewAnimations.updateTarget(3*111, this.notificationsBlinker, false, "talvovanNotifCountBlinnk", this);
                this.notificationsAnimationLayout.setVisibility(View.GONE);
            }
        } else {
            ViewAnimations.updateTarget(3*111, this.notificationsBlinker, false, "talvovanNotifCountBlinnk", this);
            this.notificationsAnimationLayout.setVisibility(View.GONE);
        }
        notificationsCaption.setText(getLastNotificationText());
        Drawable d = null;
        d = ResourceUtils.getDrawable("@drawable;vmg_menu_warning_yellow");
        notificationsImage.setImageDrawable(d);
        notificationsLayout.setVisibility(showNotificationIcon ? View.VISIBLE : View.GONE);
        // One listener goes on the banner and each of its parts, so a tap anywhere opens
        // notifications; a new listener is set on each call.
        View.OnClickListener onNotificationsClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNotifications();
            }


        };
        notificationsLayout.setOnClickListener(onNotificationsClick);
        notificationsImage.setOnClickListener(onNotificationsClick);
        notificationsCaption.setOnClickListener(onNotificationsClick);
        notificationsAnimationLayout.setOnClickListener(onNotificationsClick);
        notificationsCountText.setOnClickListener(onNotificationsClick);
    }

    @Override
    public void onStart() {
        super.onStart();
        ContactsMainMenuActivity cmma0 = (ContactsMainMenuActivity) getActivity();
        cmma0.onTabEvent(this.tabName, "contactListActivity_start");
        // Re-applies the expansion state on start; onStop stores it.
        restoreExpandedGroups();
    }

    @Override
    public void onStop() {
        super.onStop();
        storeExpandedGroups();
    }

    /**
     * Opens the notifications screen for important notifications when at least one exists. The
     * loop keeps column 0 of the first row as id and resets id to -1 for every later row. So with
     * three rows, id ends as -1 and only the type goes into the intent. With no rows, nothing is
     * launched.
     */
    public void openNotifications() {
        Cursor c = null;
        int notifycnt = 0;
        Intent intent = null;
        long id = -1;
        boolean exists = false;
        int notifycntOpenMax = 0;
        try {
            c = DataUtils.queryImportantNotifications(ElementStore.AccountHolder.get());
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {
                            if (notifycnt == notifycntOpenMax) {
                                exists = true;
                                id = c.getInt(0);
                                notifycnt++;
                            } else {
                                id = -1;
                                notifycnt++;
                            }
                        } while (c.moveToNext());
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        if (exists) {
            intent = new Intent(getMainActivity(), TalvovanNotificationsActivity.class);
            BundleUtils.putString(intent, "talvovan_notification_type", "Важные");
            // a single notification is opened directly
            if ((notifycnt == 1) && id >= 0) {
                BundleUtils.putInt(intent, "talvovan_notification_id", (int) id);
            }
        }
        if (intent != null) BaseActivity.launchActivity(this, intent, "cla:talvovan_notifications id=" + id);
    }

    @Override
    public void saveState(Bundle outState) {
        // Saves only tab_name, and any exception while writing is swallowed.
        if (outState == null) return;
        try {
            BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(this.tabName, ""));
        }
        catch (Exception ex) {
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        if (savedInstanceState == null) return;
        // Overwrites tabName only when the key is present, otherwise keeping the current value.
        BundleUtils.BundleValue bv = BundleUtils.getStringValue(savedInstanceState,"tab_name",this.tabName);
        if (bv != null && bv.present) this.tabName = bv.stringValue;
    }

    @Override
    public String getScreenTag() {
        return getMainTag();
    }

    @Override
    public String getDescription() {
        return "ContactListActivity";
    }

    public String getLoadingCaption() {
        return "Актуализация данных";
    }

    /** Contact changes started here come back with this page type (ContactActions). */
    public int getPageType() {
        return ContactActions.PAGE_CONTACT_LIST;
    }

    /**
     * Handles messages after the base class, refreshing rows, banners or the whole list depending
     * on the code. Returns true only when the base handles the message or when a code 15 reply
     * matches one of the pending operations. Every other path returns false, even when it did some
     * work.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case 1:
                // A -1 anywhere among the tab codes saves the expansion state and then rebuilds
                // fully. Example: {2, -1} rebuilds, while {2, 3} does nothing.
                if (msg.obj != null && msg.obj instanceof int[]) {
                    int[] tabs = (int[]) msg.obj;
                    boolean clear_data = false;
                    for (int i = 0; i < tabs.length; i++) {
                        if (tabs[i] == -1) {
                            clear_data = true;
                            break;
                        }
                    }
                    if (clear_data) storeExpandedGroups();
                    if (clear_data) refreshContacts(true, "CLA.RM_CATALOGS_LOADED");
                }
                break;
            case 3:
                updateItemStatus(false, msg.obj);
                break;
            // Storing before refreshing saves the expansion the user saw, before refreshContacts
            // raises restorePending and rebuilds the groups.
            case 63:
                System.out.println("contactlist changed");
                storeExpandedGroups();
                refreshContacts(true, "CLA.RM_CONTACTLIST_CHANGED");
                break;
            case 9:
                System.out.println("RM_USER_STATUS_CHANGED");
                Logger.record("STATUSES","RM_USER_STATUS_CHANGED");
                // First a repaint only if a visible row matches, then the adapter takes the new
                // user data and is notified regardless.
                updateItemStatus(true, msg.obj);
                if (adapter != null) {
                    adapter.updateUser(msg.obj);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 66:
                // Only arg1 values 36 and 37 trigger a repaint.
                if (msg.arg1 == 36 || msg.arg1 == 37) {
                    updateItemStatus(false, null);
                }
                break;
            case 65:
                updateItemStatus(false, null);
                updateAlarms();
                break;
            case 56:
            case 64:
            case 67:
                updateItemStatus(false, null);
                if (msg.what == 64) {
                    updateAlarms();
                }
                break;
            case 60:
                updateAlarms();
                break;
            case 78:
                updateNotifications();
                break;
            case 86:
                updateItemStatus(false, msg.obj);
                break;
            case 15:
                // The page-type check ignores replies to other pages' operations. A match is
                // looked for by equals against the four pending references in order. Success is
                // silent, failure shows a toast, and either way the message is consumed.
                if ((msg.obj != null) && (msg.obj instanceof ContactChangeEvent)) {
                    ContactChangeEvent cce = (ContactChangeEvent) msg.obj;
                    if (cce.getPageType() == getPageType()) {
                        cce = (ContactChangeEvent) msg.obj;
                        boolean ok = (cce.resultCode == 0);
                        if (movedContactRef != null && movedContactRef.get() != null && movedContactRef.get().equals(cce)) {
                            if (!ok) {
                                String stg = (ok ? "перемещен" : "не перемещен");
                                Toast.makeText(getActivity(), String.format("Контакт %s", stg), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                        else if (deletedContactRef != null && deletedContactRef.get() != null && deletedContactRef.get().equals(cce)) {
                            if (!ok) {
                                String stg = (ok ? "удален" : "не удален");
                                Toast.makeText(getActivity(), String.format("Контакт %s", stg), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                        else if (movedGroupRef != null && movedGroupRef.get() != null && movedGroupRef.get().equals(cce)) {
                            if (!ok) {
                                String stg = (ok ? "перемещена" : "не перемещена");
                                Toast.makeText(getActivity(), String.format("Группа %s", stg), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                        else if (deletedGroupRef != null && deletedGroupRef.get() != null && deletedGroupRef.get().equals(cce)) {
                            if (!ok) {
                                String stg = (ok ? "удалена" : "не удалена");
                                Toast.makeText(getActivity(), String.format("Группа %s", stg), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    }
                }
                break;
            default:
                break;

        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long timeBefore = Logger.trace("CLA.onActivityCreated>", 0L);
        timeBefore = Logger.trace("CLA.onActivityCreated<", timeBefore);
        return;
    }

    @Override
    public void onClick(View v) {
        // Renames element 0 and user 7 locally and sends both with code 9, the code handleMessage
        // treats as a user status change.
        if (v.getId() == R.id.contactlistButtonTest) {
            List<Element> changedElements = new ArrayList<>();
            Element el = ElementFactory.getElement(0, -1);
            el.setTitle("gr 0 changed", "", 0);
            Element user = ElementFactory.getElement(7, 2);
            user.setTitle("user 7 changed", "", 0);
            changedElements.add(el);
            changedElements.add(user);
            ActivityMessenger.send(9, 0, 2, changedElements);
        }
    }

    @Override
    public void onCreate(Bundle a) {
        super.onCreate(a);
        // Lets this fragment take part in the options menu, which carries the hide-offline item
        // handled above.
        setHasOptionsMenu(true);
    }

    @Override
    public void onMessageResult(boolean success) {
        // A success of true shows the preloader and starts its animation; false stops the
        // animation and hides it. Nothing happens before initViews has bound both views.
        if (preloaderLayout != null && preloaderImage != null) {
            if (success) {
                ViewAnimations.updateTarget(111*4, this.preloaderImage, true, "cla.load->show", this);
            } else {
                ViewAnimations.updateTarget(111*4, this.preloaderImage, false, "cla.load->hide", this);
            }
            preloaderLayout.setVisibility(success ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and bound only when no cached view exists; resetting viewCreated
        // lets initViews run again for the new layout.
        if (getCachedView() == null) {
            View layout = inflater.inflate(
                    R.layout.activity_contactlist, container, false);
            viewCreated = false;
            cacheView(layout);
            initViews(layout, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }
}
