package app.tabs;

import android.widget.LinearLayout;

/**
 * Builds the view of one tab for app.about.TabsController from the tab's name; bright = false
 * asks for a dimmed tab.
 */
public interface TabViewFactory {
    LinearLayout createTabView(String name, boolean bright);
}
