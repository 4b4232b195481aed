/*
 * Builds and shows the context menu for one item of the owner's links list when that item's view
 * is tapped. The view's tag identifies the item; its favourite record is looked up under
 * "msgs_with_user", and the item's position in owner.items decides which move entries appear. Each
 * entry gets its own click listener that holds this object, so those listeners reach the owner and
 * activity through it. Entries are added in a fixed order: mark, flag and reminder (favourites
 * only), move up, move down, then remove.
 */
package app.marks;

import android.graphics.Point;
import android.view.View;

import app.about.ElementMarksController;

import h7.CoreUtils;

import i7.FavoriteStore;

import java.util.ArrayList;

import app.animation.ContextMenuBuilder;

import ru.talvovan.app_288000040891.BaseActivity;

class ItemMenuClickListener implements View.OnClickListener
{
    ChatSectionLinks owner;
    BaseActivity baseActivity;

    ItemMenuClickListener(ChatSectionLinks owner, BaseActivity baseActivity)
    {
        this.owner = owner;
        this.baseActivity = baseActivity;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        Object mark = view.getTag();
        // Views without a tag, or whose tag is not an element tag, get no menu at all.
        if (mark == null || !(mark instanceof CoreUtils.ElementTag))
            return;
        app.animation.Logger.ElementId msgId = new app.animation.Logger.ElementId(((CoreUtils.ElementTag) mark).type, ((CoreUtils.ElementTag) mark).id);

        FavoriteStore.MarkRecord msgFav = FavoriteStore.findMark(new FavoriteStore.MarkQuery(msgId,
                "msgs_with_user"));
        // The record counts as a favourite only if it exists, is enabled and points at a target
        // with a positive type or id; otherwise the mark, flag and reminder entries are left out.
        boolean msgIsFavorite = (msgFav != null && msgFav.exists && msgFav.enabled &&
                msgFav.target != null && (msgFav.target.type > 0 || msgFav.target.id > 0));

        int msgPosition = owner.findItemPosition(((CoreUtils.ElementTag) mark).type,
                ((CoreUtils.ElementTag) mark).id);
        int linksCount = owner.items.size();
        // Example with three items: position 0 allows only down, position 2 only up, position 1
        // both; -1, an item not found in the list, allows neither.
        boolean canMoveUp = msgPosition > 0;
        boolean canMoveDown = msgPosition >= 0 && msgPosition < linksCount - 1;

        ContextMenuBuilder.ContextMenuEntry elem;
        ArrayList<ContextMenuBuilder.ContextMenuEntry> mnuItems = new ArrayList<>();
        if (msgIsFavorite)
        {
            elem = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    "К пометке",
                    new MarksMenuClickListener(this, msgFav));
            mnuItems.add(elem);
            String marksIcon = String.format("@drawable;vmg_empty;%s",
                    ElementMarksController.getFlagIcon(FavoriteStore.getFlag(msgFav.target), false));
            elem = new ContextMenuBuilder.ContextMenuEntry(marksIcon,
                    "Установить флажок",
                    new FlagClickListener(this, msgFav, view));
            mnuItems.add(elem);

            // The clock icon shows whether the target already has a reminder, so the menu reflects
            // the current state.
            String reminderIcon = String.format("@drawable;vmg_empty;%s",
                    FavoriteStore.hasReminder(msgFav.target) ?
                            "vmg_clock_color" :
                            "vmg_clock_empty");
            elem = new ContextMenuBuilder.ContextMenuEntry(reminderIcon,
                    "Установить напоминание",
                    new RemindClickListener(this, msgFav));
            mnuItems.add(elem);
        }
        if (canMoveUp)
        {
            elem = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_more_btn_up",
                    "Подвинуть выше",
                    new MoveUpClickListener(this, (CoreUtils.ElementTag) mark));
            mnuItems.add(elem);
        }
        if (canMoveDown)
        {
            elem = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_more_btn_down",
                    "Подвинуть ниже",
                    new MoveDownClickListener(this, (CoreUtils.ElementTag) mark));
            mnuItems.add(elem);
        }
        // The remove entry is added in every case, even when msgFav is null; the removal callback
        // then falls back to the item tag.
        elem = new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_favorites_star_standard",
                "Удалить из избранного",
                new RemoveFavoriteClickListener(this, msgFav, ((CoreUtils.ElementTag) mark)));
        mnuItems.add(elem);

        BaseActivity mainActivity = owner.getMainActivity();
        // Position and size come from the main activity, not from the tapped view, which is passed
        // only as the anchor view.
        Point point = mainActivity.getMenuAnchor();
        ContextMenuBuilder.show(
                mnuItems,
                mainActivity,
                view,
                point.x,
                point.y,
                mainActivity.getMenuWidth(),
                mainActivity.getMenuHeight(),
                false);
    }
}
