package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import core.ServiceManager;
import stub.StubServer;

/**
 * Marks and reminders against the stand-in server: the all-marks tab, the marks of one element,
 * the mark editor, the attention marks, the colour picker and the alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class MarksTest {
    private StubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        ServiceManager.stop();
    }

    private static ContactsMainMenuActivity launcher(String tab) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.talvovan.app_288000040891");
        intent.putExtra("start_tab_activity", tab);
        ContactsMainMenuActivity a = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static ArrayList<String> texts(View v, ArrayList<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void allMarksTabListsMarksAcrossElements() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity activity = launcher("all_marks_fragment_code");
        TestApp.waitForConnection();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.allMarksFragmentTotalMarksListView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertTrue(texts(activity.getWindow().getDecorView(), new ArrayList<>()).contains("Проверить новости"));
        assertEquals(4, list.getAdapter().getCount());
    }
}
