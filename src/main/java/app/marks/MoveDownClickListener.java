package app.marks;

import android.view.View;

import app.element.ElementFactory;
import app.favorites.FavoritesRepository;
import h7.CoreUtils;
import model.Element;

/**
 * "Подвинуть ниже": swaps a pinned message with the one ниже it among the conversation's favourites.
 */
class MoveDownClickListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final CoreUtils.ElementTag mark;

    MoveDownClickListener(ItemMenuClickListener itemMenu, CoreUtils.ElementTag mark) {
        this.itemMenu = itemMenu;
        this.mark = mark;
    }

    @Override
    public void onClick(View view) {
        ChatSectionLinks owner = itemMenu.owner;
        int from = owner.findItemPosition(mark.type, mark.id);
        int to = from + (1);
        if (from < 0 || to < 0 || to >= owner.items.size()) return;
        Element chat = ElementFactory.create(owner.userId, Element.TYPE_USER);
        CoreUtils.ElementTag other = owner.items.get(to);
        for (int i = 0; i < owner.items.size(); i++) {
            CoreUtils.ElementTag item = i == from ? other : i == to ? mark : owner.items.get(i);
            FavoritesRepository.put(FavoritesRepository.USER_MESSAGES, item.type, item.id, chat, i, true);
        }
    }
}
