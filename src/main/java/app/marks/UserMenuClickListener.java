/*
 * Handles taps on a user row's menu button by building and showing a context menu for that user.
 * The row tag is split into a user id and a group id, and both are looked up through
 * ElementFactory. The entries depend on whether the user is the signed-in one, on connectivity, on
 * whether the user has a forum and on the build flavor. Entry actions go through the fragment's
 * host activity, which must be a ContactsMainMenuActivity. A confirmed removal stores its
 * ContactPending in the fragment's static deletedContactRef, so the fragment's handleMessage can
 * match the reply.
 */
package app.marks;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import app.animation.ConnectivityUtils;
import app.animation.ContextMenuBuilder;
import app.contacts.ContactActions;
import model.Element;
import app.element.ElementFactory;
import app.core.ContactPending;
import app.core.Session;
import app.build.BuildFlavor;
import app.text.StringUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.ContactsMainMenuActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.UsersCatalogActivity;
import ru.talvovan.app_288000040891.utils.MessageDialog;

// Builds the context menu of a user row in the contact list.
class UserMenuClickListener implements View.OnClickListener {
    /**
     * Supplies the host activity, the main activity and the page type to every entry.
     */
    final ContactListFragment fragment;

    UserMenuClickListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Rows without a tag show no menu.
        if (view != null && view.getTag() != null) {
            String tag = view.getTag().toString();
            // the tag holds the user id and the group id separated by ';'
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
            // Example: the tag "42;7" gives user 42 in group 7. A first token that yields the
            // default -1 stops here. The group id is not checked and is looked up even when it is
            // -1.
            final int userId = tokenizer.nextInt(";", -1);
            int groupId = tokenizer.nextInt(";", -1);
            if (userId < 0) {
                return;
            }
            final Element user = ElementFactory.getElement(userId, 2);
            final Element group = ElementFactory.getElement(groupId, -1);
            // Chooses the own-account wording for the first entries and decides which files and
            // contact-management entries appear.
            boolean isMe = userId == Session.getMyUserId();
            ArrayList<ContextMenuBuilder.ContextMenuEntry> items = new ArrayList<>();
            items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_info",
                    StringUtils.getString(isMe ? R.string.action_show_my_user_info : R.string.action_show_user_info),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each action re-checks user, so a failed lookup leaves the entries in
                            // the menu but they do nothing.
                            if (user == null) return;
                            ((ContactsMainMenuActivity) fragment.getActivity()).showUserInfo(userId, true);
                        }
                    }));
            items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_new_messages",
                    StringUtils.getString(isMe ? R.string.action_my_messages_name : R.string.action_messages_name),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (user == null) return;
                            ((ContactsMainMenuActivity) fragment.getActivity()).openMessages(user.getId(), true);
                        }
                    }));
            // The forum entry needs a loaded user that reports a forum.
            if (user != null ? user.hasForum() : false) {
                items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_forums_white",
                        StringUtils.getString(isMe ? R.string.action_show_my_user_forum : R.string.action_show_user_forum),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (user == null) return;
                                ((ContactsMainMenuActivity) fragment.getActivity()).openUserForum(user.getId(), user.getParentId(), true);
                            }
                        }));
            }
            items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    StringUtils.getString(isMe ? R.string.action_show_my_user_marks : R.string.action_show_user_marks),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (user == null) return;
                            ((ContactsMainMenuActivity) fragment.getActivity()).openUserMarks(userId, true);
                        }
                    }));
            boolean connected = ConnectivityUtils.isConnected();
            // Another user gets shared-files and user-files entries, with the first starting a new
            // block, while the signed-in user gets only their own files. When offline, neither set
            // appears.
            if (connected && userId != Session.getMyUserId()) {
                ContextMenuBuilder.ContextMenuEntry entry = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                        "Общие файлы с пользователем",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (user == null) return;
                                BaseActivity.openFiles((ContactsMainMenuActivity) fragment.getActivity(), user, 2, null, null);
                            }
                        });
                entry.continuesGroup = false;
                entry.startsGroup = true;
                items.add(entry);
                items.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_files_of_user",
                        "Файлы пользователя",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (user == null) return;
                                BaseActivity.openFiles((ContactsMainMenuActivity) fragment.getActivity(), user, 3, null, null);
                            }
                        }));
            }
            if (connected && userId == Session.getMyUserId()) {
                ContextMenuBuilder.ContextMenuEntry entry = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_files_of_user",
                        "Мои файлы",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (user == null) return;
                                BaseActivity.openFiles((ContactsMainMenuActivity) fragment.getActivity(), user, 7, null, null);
                            }
                        });
                entry.continuesGroup = false;
                entry.startsGroup = true;
                items.add(entry);
            }
            boolean moveAdded;
            // Move and remove are offered only for other users. The move entry starts a new block,
            // and moveAdded lets remove join it.
            if (userId != Session.getMyUserId()) {
                ContextMenuBuilder.ContextMenuEntry entry = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_move_from",
                        StringUtils.getString(R.string.action_move_user_to_group_name),
                        new MoveUserToGroupClickListener(this, user, group));
                entry.continuesGroup = false;
                entry.startsGroup = true;
                items.add(entry);
                moveAdded = true;
            } else {
                moveAdded = false;
            }
            if (userId != Session.getMyUserId()) {
                ContextMenuBuilder.ContextMenuEntry entry = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
                        StringUtils.getString(R.string.action_remove_user_from_contacts),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (user == null) return;
                                // Removal is dropped without notice while the session is not
                                // ready.
                                if (!Session.isReady()) return;
                                MessageDialog dialog = new MessageDialog("Контакты",
                                        "Удалить пользователя из группы контактов?", 2, -1);
                                DialogActivity.showDialog((BaseActivity) fragment.getActivity(), dialog, new MessageDialog.AlertDialogListener() {
                                    @Override
                                    public void onDialogResult(MessageDialog bd, int result) {
                                        // Only dialog result 2 removes the contact from this
                                        // group.
                                        if (result == 2) {
                                            ContactPending pending = ContactActions.removeContact(user, group, fragment.getPageType(), null);
                                            if (pending != null) {
                                                ContactListFragment.deletedContactRef = new SoftReference<>(pending);
                                            }
                                        }
                                    }
                                }, false);
                            }
                        });
                entry.continuesGroup = moveAdded;
                entry.startsGroup = !moveAdded;
                items.add(entry);
            }
            // The catalog entry appears only in flavors with a users catalog and is ignored at
            // click time while the catalog is blocked.
            if (BuildFlavor.hasUsersCatalog()) {
                ContextMenuBuilder.ContextMenuEntry entry = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_com_app_icon_inverted",
                        "Справочник и добавление контактов",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (BuildFlavor.isCatalogBlocked()) return;
                                Intent intent = new Intent((ContactsMainMenuActivity) fragment.getActivity(), UsersCatalogActivity.class);
                                BaseActivity.launchActivity((ContactsMainMenuActivity) fragment.getActivity(), intent,
                                        "cmma:userCatalogueMenuItemClick>app_catalogue");
                            }
                        });
                entry.continuesGroup = false;
                entry.startsGroup = true;
                items.add(entry);
            }
            BaseActivity bma = fragment.getMainActivity();
            Point mainRect = bma.getScreenSize();
            // The menu is anchored to the tapped view and sized from the main activity's screen
            // and menu dimensions.
            ContextMenuBuilder.show(items, bma, view, mainRect.x, mainRect.y, bma.getMenuWidth(), bma.getMenuHeight(), false);
        }
    }
}
