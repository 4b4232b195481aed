/*
 * Carries out the removal once the confirmation dialog returns. A favourite record with a valid
 * target removes the pinned mark from the owner's user element (type 2); failing that, the tag's
 * mark is removed directly after an event is sent. Any other dialog result leaves everything
 * unchanged.
 */
package app.marks;

import model.Element;
import app.element.ElementFactory;

import i7.FavoriteStore;
import app.favorites.FavoritesRepository;

import app.animation.Logger;

import ru.talvovan.app_288000040891.utils.MessageDialog;

class RemoveMarkCallback implements MessageDialog.AlertDialogListener
{
    RemoveFavoriteClickListener removeFavorite;

    RemoveMarkCallback(RemoveFavoriteClickListener removeFavorite)
    {
        this.removeFavorite = removeFavorite;
    }

    @Override
    public void onDialogResult(MessageDialog dialog, int result)
    {
        // Only result 2 goes on to remove anything; any other result returns without changes.
        if (result != 2)
            return;
        // The target test is the same positive type-or-id check as the menu uses, but it ignores
        // the exists and enabled flags.
        if (removeFavorite.favorite != null &&
                removeFavorite.favorite.target != null &&
                (removeFavorite.favorite.target.type > 0 || removeFavorite.favorite.target.id > 0))
        {
            // Если это закрепленное сообщение
            try
            {
                Element pinnedMessagesAdapter = ElementFactory.getElement(
                        removeFavorite.itemMenu.owner.userId,
                        2);
                FavoriteStore.removePinnedMark(pinnedMessagesAdapter,
                        removeFavorite.favorite.target.type,
                        removeFavorite.favorite.target.id,
                        removeFavorite.mark.type,
                        removeFavorite.mark.id,
                        "msgs_with_user");
            }
            catch (Exception e)
            {
                // A failure is logged and not rethrown, so the dialog callback always returns
                // normally.
                Logger.logException(e);
                Logger.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
            }
        }
        else if (removeFavorite.mark != null)
        {
            // The event is sent before the mark is removed locally.
            FavoritesRepository.sendEvent(
                    123, removeFavorite.mark.type, removeFavorite.mark.id,
                    0);
            FavoriteStore.removeMark(removeFavorite.mark.type,
                    removeFavorite.mark.id,
                    "msgs_with_user");
        }
    }
}
