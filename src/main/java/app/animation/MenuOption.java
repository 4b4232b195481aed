package app.animation;

import java.util.ArrayList;

/**
 * One entry of an options (sub)menu: its option id, its place in the chain of visible entries,
 * its icon name (null for none) and its own sub entries.
 */
public class MenuOption {
    public final int id;
    public final boolean hidden;
    public final boolean hasPrevious;
    public final boolean hasNext;
    public final String icon;
    public final ArrayList<MenuOption> subItems;
    public final boolean checked;
    public final boolean enabled;

    public MenuOption(int id, boolean hidden, boolean hasPrevious, boolean hasNext, String icon,
                      ArrayList<MenuOption> subItems, boolean checked, boolean enabled) {
        this.id = id;
        this.hidden = hidden;
        this.hasPrevious = hasPrevious;
        this.hasNext = hasNext;
        this.icon = icon;
        this.subItems = subItems;
        this.checked = checked;
        this.enabled = enabled;
    }
}
