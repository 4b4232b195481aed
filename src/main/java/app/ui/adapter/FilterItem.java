package app.ui.adapter;

/**
 * One entry of a flag or reminder spinner (FilterAdapter): its caption, the icon (a
 * ResourceUtils drawable spec) shown in the closed spinner and the one shown in its drop-down
 * list, each optionally swinging (the alarm animation).
 */
public class FilterItem {
    public final String label;
    public final String icon;
    public final boolean animated;
    public final String dropDownIcon;
    public final boolean dropDownAnimated;

    public FilterItem(String label, String icon, boolean animated, String dropDownIcon, boolean dropDownAnimated) {
        this.label = label;
        this.icon = icon;
        this.animated = animated;
        this.dropDownIcon = dropDownIcon;
        this.dropDownAnimated = dropDownAnimated;
    }
}
