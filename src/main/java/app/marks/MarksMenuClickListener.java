/*
 * Opens the user's marks tab with start arguments naming the pinned message's mark. It works only
 * when the menu sits in an OtherUserActivity that has a representation controller; otherwise, or
 * without a mark target, the tap does nothing.
 */
package app.marks;

import android.view.View;

import java.util.HashMap;

import i7.FavoriteStore;
import ru.talvovan.app_288000040891.OtherUserActivity;
import ru.talvovan.app_288000040891.R;

/**
 * "К пометке": opens the user's marks tab at the mark linked to the pinned message.
 */
class MarksMenuClickListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final FavoriteStore.MarkRecord favorite;

    MarksMenuClickListener(ItemMenuClickListener itemMenu, FavoriteStore.MarkRecord favorite) {
        this.itemMenu = itemMenu;
        this.favorite = favorite;
    }

    @Override
    public void onClick(View view) {
        if (favorite == null || favorite.target == null) return;
        if (!(itemMenu.baseActivity instanceof OtherUserActivity)) return;
        OtherUserActivity activity = (OtherUserActivity) itemMenu.baseActivity;
        if (activity.userRepresentationController == null) return;
        HashMap<String, String> args = new HashMap<>();
        // All values go as strings: first the increment id looked up from the target's type and
        // id, then that type and id as the mark's ser and num ids.
        args.put("start_mark_increment_id", String.valueOf(FavoriteStore.incrementIdOf(favorite.target.type, favorite.target.id)));
        args.put("start_mark_ser_id", String.valueOf(favorite.target.type));
        args.put("start_mark_num_id", String.valueOf(favorite.target.id));
        activity.userRepresentationController.launchFragment(activity.getString(R.string.action_marks_with_user), args, false);
    }
}
