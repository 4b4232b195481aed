/*
 * Moves a favourite one place up or down in the owner's list by rewriting the order of every entry
 * in the conversation's favourites. The step is -1 for up, the default, or 1 for down, which is
 * what MoveDownClickListener passes.
 */
package app.marks;

import android.view.View;

import app.element.ElementFactory;
import app.favorites.FavoritesRepository;
import h7.CoreUtils;
import model.Element;

/**
 * "Подвинуть выше": swaps a pinned message with the one above it among the conversation's favourites
 * (MoveDownClickListener: with the one below).
 */
class MoveUpClickListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final CoreUtils.ElementTag mark;
    private final int step;

    MoveUpClickListener(ItemMenuClickListener itemMenu, CoreUtils.ElementTag mark) {
        this(itemMenu, mark, -1);
    }

    MoveUpClickListener(ItemMenuClickListener itemMenu, CoreUtils.ElementTag mark, int step) {
        this.itemMenu = itemMenu;
        this.mark = mark;
        this.step = step;
    }

    @Override
    public void onClick(View view) {
        ChatSectionLinks owner = itemMenu.owner;
        int from = owner.findItemPosition(mark.type, mark.id);
        int to = from + step;
        // Does nothing when the mark is not found, when the first entry would move up, or when the
        // last would move down.
        if (from < 0 || to < 0 || to >= owner.items.size()) return;
        Element chat = ElementFactory.create(owner.userId, Element.TYPE_USER);
        CoreUtils.ElementTag other = owner.items.get(to);
        // Every position is written with its index as the order and the two entries swapped.
        // Example: A, B, C with B moving up (from 1, to 0) is written B at 0, A at 1 and C at 2.
        for (int i = 0; i < owner.items.size(); i++) {
            CoreUtils.ElementTag item = i == from ? other : i == to ? mark : owner.items.get(i);
            FavoritesRepository.put(FavoritesRepository.USER_MESSAGES, item.type, item.id, chat, i, true);
        }
    }
}
