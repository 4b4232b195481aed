/*
 * Shows a reminder submenu at the tapped view, where each entry carries a choice code. The codes
 * are 0 for an hour ahead, 1 for tomorrow at 9:00 and 2 for removal, and the removal entry appears
 * only when the mark already has a reminder. On a pick the time is computed from now and written
 * as Unix seconds onto the mark, in the owner's user chat.
 */
package app.marks;

import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

import app.animation.ContextMenuBuilder;
import i7.FavoriteStore;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * "Установить напоминание": ready reminder times for the mark linked to a pinned message (in an
 * hour, tomorrow at 9:00), or taking its reminder off.
 */
class RemindClickListener implements View.OnClickListener {
    final ItemMenuClickListener itemMenu;
    final FavoriteStore.MarkRecord favorite;

    RemindClickListener(ItemMenuClickListener itemMenu, FavoriteStore.MarkRecord favorite) {
        this.itemMenu = itemMenu;
        this.favorite = favorite;
    }

    @Override
    public void onClick(View view) {
        if (favorite == null || favorite.target == null) return;
        final int incrementId = FavoriteStore.incrementIdOf(favorite.target.type, favorite.target.id);
        // A negative increment id means no stored mark, so no menu opens.
        if (incrementId < 0) return;
        BaseActivity activity = itemMenu.baseActivity;
        ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
        entries.add(entry("Через час", 0, incrementId));
        entries.add(entry("Завтра в 9:00", 1, incrementId));
        if (FavoriteStore.hasReminder(favorite.target)) entries.add(entry("Снять напоминание", 2, incrementId));
        ContextMenuBuilder.show(entries, activity, view, 0, 0, activity.getMenuWidth(), activity.getMenuHeight(), true);
    }

    private ContextMenuBuilder.ContextMenuEntry entry(String title, final int choice, final int incrementId) {
        return new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_clock_color", title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar at = Calendar.getInstance();
                // Seconds are zeroed for both times. Example: at 14:37:52, choice 0 gives 15:37:00
                // and choice 1 gives 09:00:00 on the next day. Milliseconds are dropped by the
                // division into seconds.
                at.set(Calendar.SECOND, 0);
                if (choice == 0) at.add(Calendar.HOUR_OF_DAY, 1);
                else {
                    at.add(Calendar.DAY_OF_MONTH, 1);
                    at.set(Calendar.HOUR_OF_DAY, 9);
                    at.set(Calendar.MINUTE, 0);
                }
                // Choice 2 writes 0 instead of the computed time.
                int reminder = choice == 2 ? 0 : (int) (at.getTimeInMillis() / 1000L);
                Element chat = app.element.ElementFactory.create(itemMenu.owner.userId, Element.TYPE_USER);
                // Only the reminder slot is filled; the flag slot stays null.
                FavoriteStore.updateMark(chat, incrementId, null, null, reminder);
            }
        });
    }
}
