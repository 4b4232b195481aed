/*
 * Applies seek bar movement to the picker's colour. The bar's integer tag selects the component,
 * setComponent stores the progress, and its callback rewrites the matching decimal field, the hex
 * field and the preview. Changes made while the controller's updating flag is raised are ignored,
 * which keeps programmatic setProgress calls from feeding back.
 */
package app.animation;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000040891.BaseActivity;

class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
  final EditText redEdit;
  final EditText greenEdit;
  final EditText blueEdit;
  final BaseActivity activity;
  final EditText htmlEdit;
  final LinearLayout layout;

  SeekBarChangeListener(EditText redText, EditText greenText, EditText blueText, BaseActivity baseActivity, EditText htmlText, LinearLayout linearLayout) {
    redEdit = redText;
    greenEdit = greenText;
    blueEdit = blueText;
    activity = baseActivity;
    htmlEdit = htmlText;
    layout = linearLayout;
  }

  @Override // android.widget.SeekBar.OnSeekBarChangeListener
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (MarkRepresentationController.updating) {
      return;
    }
    if (seekBar != null) {
      // A bar whose tag yields the -1 fallback is ignored.
      final int component = app.text.StringUtils.getIntTag(seekBar, -1);
      if (component >= 0) {
        // Tag 0 picks redEdit, 1 greenEdit and 2 blueEdit; any other number leaves null, and
        // setComponent then rejects that component.
        final EditText editText = component != 0 ? component != 1 ? component != 2 ? null : blueEdit : greenEdit : redEdit;
        MarkRepresentationController.setComponent(progress, component, activity, new MarkRepresentationController.ColorChangeListener() {
          @Override
          public void onColorChanged() {
            MarkRepresentationController.updateComponentViews(component, editText, htmlEdit, layout);
          }
        });
      }
    }
  }

  @Override // android.widget.SeekBar.OnSeekBarChangeListener
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override // android.widget.SeekBar.OnSeekBarChangeListener
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
