package app.marks;

import h7.CoreUtils;

/**
 * "Подвинуть ниже": swaps a pinned message with the one below it among the conversation's favourites.
 */
class MoveDownClickListener extends MoveUpClickListener {
    MoveDownClickListener(ItemMenuClickListener itemMenu, CoreUtils.ElementTag mark) {
        super(itemMenu, mark, 1);
    }
}
