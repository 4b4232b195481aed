/*
 * Shows the six flag choices for the mark behind a pinned message as a submenu, and stores the
 * picked flag index on that mark. The listener holds three things: the item menu, for its activity
 * and the owner's user id; the mark record; and the anchor view the menu opens at. onClick looks
 * up the mark's increment id once, and each entry's callback captures that id together with its
 * own index.
 */
package app.marks;

import android.view.View;

import java.util.ArrayList;

import app.about.ElementMarksController;
import app.animation.ContextMenuBuilder;
import i7.FavoriteStore;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * "Установить флажок": the six flags of the mark linked to a pinned message, as a submenu; the
 * picked one is stored on the mark.
 */
class FlagClickListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final FavoriteStore.MarkRecord favorite;
    final View anchor;

    FlagClickListener(ItemMenuClickListener itemMenu, FavoriteStore.MarkRecord favorite, View anchor) {
        this.itemMenu = itemMenu;
        this.favorite = favorite;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View view) {
        if (favorite == null || favorite.target == null) return;
        final int incrementId = FavoriteStore.incrementIdOf(favorite.target.type, favorite.target.id);
        // A negative increment id means no stored mark is found, so no menu opens.
        if (incrementId < 0) return;
        BaseActivity activity = itemMenu.baseActivity;
        int current = FavoriteStore.getFlag(favorite.target);
        ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
        // The position in names is both the stored flag value and the icon index, so 0 is no
        // colour. The entry whose index equals current is built with true in the slot after the
        // enabled flag.
        String[] names = {"Без цвета", "Синий", "Чёрный", "Жёлтый", "Красный", "Зелёный"};
        for (int i = 0; i < names.length; i++) {
            final int flag = i;
            entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;" + ElementMarksController.getFlagIcon(i, false),
                    names[i], true, flag == current, false, false, false, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag goes through the owner's user chat, the same chat
                    // RemindClickListener uses. Only the flag slot is filled and the other two
                    // stay null.
                    Element chat = app.element.ElementFactory.create(itemMenu.owner.userId, Element.TYPE_USER);
                    FavoriteStore.updateMark(chat, incrementId, null, flag, null);
                }
            }));
        }
        ContextMenuBuilder.show(entries, activity, anchor, 0, 0, activity.getMenuWidth(), activity.getMenuHeight(), true);
    }
}
