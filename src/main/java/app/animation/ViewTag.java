package app.animation;

import android.view.View;

import ru.talvovan.app_288000040891.BaseActivity;

/**
 * A view animated under a tag (an action-bar or menu icon) and the screen whose counters it
 * shows.
 */
public class ViewTag {
    public final View view;
    public final String tag;
    public final BaseActivity activity;

    public ViewTag(View view, String tag, BaseActivity activity) {
        this.view = view;
        this.tag = tag;
        this.activity = activity;
    }
}
