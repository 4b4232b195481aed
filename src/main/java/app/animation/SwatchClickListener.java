/*
 * Handles clicks on the colour tiles built by fillDefaultColors. The tile's tag, a colour string
 * such as #0080FF, goes to setColorFromHtml. Once all three components are set, the callback calls
 * syncAllViews to rewrite every component field and seek bar, the hex field and the preview.
 */
package app.animation;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000040891.BaseActivity;

class SwatchClickListener implements View.OnClickListener {
  final BaseActivity activity;
  final EditText redEdit;
  final EditText greenEdit;
  final EditText blueEdit;
  final SeekBar redBar;
  final SeekBar greenBar;
  final SeekBar blueBar;
  final EditText htmlEdit;
  final LinearLayout layout;

  SwatchClickListener(BaseActivity baseActivity, EditText redText, EditText greenText, EditText blueText, SeekBar redSeekBar, SeekBar greenSeekBar, SeekBar blueSeekBar, EditText htmlText, LinearLayout linearLayout) {
    activity = baseActivity;
    redEdit = redText;
    greenEdit = greenText;
    blueEdit = blueText;
    redBar = redSeekBar;
    greenBar = greenSeekBar;
    blueBar = blueSeekBar;
    htmlEdit = htmlText;
    layout = linearLayout;
  }

  @Override // android.view.View.OnClickListener
  public void onClick(View view) {
    if (view == null) {
      Logger.warn("CPD", "color view is null");
      return;
    }
    // The tag is cast to String, so only views tagged with strings may use this listener; a null
    // or empty tag is logged and the click does nothing.
    String tag = (String) view.getTag();
    if (tag == null || tag.length() == 0) {
      Logger.warn("CPD", "color view tag is null/empty");
    } else {
      MarkRepresentationController.setColorFromHtml(tag, activity, new MarkRepresentationController.ColorChangeListener() {
        @Override
        public void onColorChanged() {
          MarkRepresentationController.syncAllViews(redEdit, greenEdit, blueEdit, redBar, greenBar, blueBar, htmlEdit, layout);
        }
      });
    }
  }
}
