package app.animation;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Builds the app's custom dialogs around an inflated layout. The layout becomes the content when
 * the dialog is created (on show), so callers may still call requestWindowFeature after create.
 */
public class DialogBuilder {
    public static Dialog create(Context context, View content) {
        return new ContentDialog(context, content);
    }

    private static class ContentDialog extends Dialog {
        private final View content;

        ContentDialog(Context context, View content) {
            super(context);
            this.content = content;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (content != null) {
                setContentView(content);
            }
        }
    }
}
