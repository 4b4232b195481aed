/*
 * Handles the remove entry of the item context menu by opening a confirmation dialog over the
 * owner's main activity; the stored favourite record and item tag go to RemoveMarkCallback, which
 * removes the mark once the dialog returns.
 */
package app.marks;

import android.view.View;

import h7.CoreUtils;

import i7.FavoriteStore;

import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.utils.MessageDialog;

class RemoveFavoriteClickListener implements View.OnClickListener
{
    ItemMenuClickListener itemMenu;
    /**
     * May be null when the item has no favourite record; the callback then works from the tag
     * alone.
     */
    FavoriteStore.MarkRecord favorite;
    CoreUtils.ElementTag mark;

    RemoveFavoriteClickListener(ItemMenuClickListener itemMenu, FavoriteStore.MarkRecord favorite,
                                CoreUtils.ElementTag mark)
    {
        this.itemMenu = itemMenu;
        this.favorite = favorite;
        this.mark = mark;
    }

    @Override
    public void onClick(View view)
    {
        MessageDialog dialog = new MessageDialog(
                "Переписка",
                "Убрать из избранного?",
                2,
                -1);
        DialogActivity.showDialog(itemMenu.owner.getMainActivity(), dialog, new RemoveMarkCallback(this), false);
    }
}
