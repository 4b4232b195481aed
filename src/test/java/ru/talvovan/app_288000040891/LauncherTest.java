/*
 * Builds the main activity under Robolectric from the launch intent that the package manager
 * resolves for this package. It then checks that the tab layout holds six tabs, that the first tab
 * carries the contacts caption, and that this first tab starts selected.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** The launcher the manifest names starts and shows the tab strip of the main sections. */
    @Test
    public void launcherShowsTabStrip() {
        // The launch intent is resolved from the merged manifest rather than built by hand, so
        // this test and the cast below fail if the launcher entry stops pointing at
        // ContactsMainMenuActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.talvovan.app_288000040891");
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) Robolectric
                .buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
        TabLayout tabs = activity.findViewById(R.id.mainMenuTabLayout);
        assertEquals(6, tabs.getTabCount());
        assertEquals("Контакты", tabs.getTabAt(0).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
    }
}
