/*
 * Opens the add-to-contacts dialog for the user, passing the current group in both group slots and
 * mode 1, and turns its result into a contact move. A chosen group moves the user there. No group
 * but a typed name creates that group and moves the user into it. Either move is kept in
 * ContactListFragment.movedContactRef as a soft reference.
 */
package app.marks;

import android.view.View;

import java.lang.ref.SoftReference;

import app.animation.AddToContactsDialog;
import app.contacts.ContactActions;
import app.core.ContactPending;
import app.text.StringUtils;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The user menu's "move to group" entry: the group dialog (in its "move" form, the user's group
 * chosen) moves the user to another group or a new one; choosing their own group changes nothing.
 */
class MoveUserToGroupClickListener implements View.OnClickListener {
    private final UserMenuClickListener menu;
    private final Element user;
    private final Element group;

    MoveUserToGroupClickListener(UserMenuClickListener menu, Element user, Element group) {
        this.menu = menu;
        this.user = user;
        this.group = group;
    }

    @Override
    public void onClick(View view) {
        if (user == null) return;
        final ContactListFragment fragment = menu.fragment;
        BaseActivity activity = fragment.getMainActivity();
        // No dialog opens when the fragment's activity is no longer alive.
        if (!BaseActivity.isAlive(activity)) return;
        AddToContactsDialog.showAddToContactsDialog(activity, user.getId(), group, group, new AddToContactsDialog.ResultCallback() {
            @Override
            public void onResult(int returnCode, Element.ContactGroup chosen, String groupName) {
                // Any non-zero code leaves the contact where it is.
                if (returnCode != 0) return;
                ContactPending pending = null;
                if (chosen != null) {
                    // The fragment's page type goes with the move.
                    pending = ContactActions.moveToGroup(user, group, chosen, fragment.getPageType(), null);
                } else if (StringUtils.isNotEmpty(groupName)) {
                    pending = ContactActions.createGroupAndMove(user, group, groupName, fragment.getPageType(), null);
                }
                // Only a started move replaces the stored reference; an empty name leaves the
                // previous one in place.
                if (pending != null) ContactListFragment.movedContactRef = new SoftReference<>(pending);
            }
        }, 1);
    }
}
