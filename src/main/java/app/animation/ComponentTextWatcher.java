/*
 * Keeps one colour component in step with what the user types into its numeric field.
 * onTextChanged stores the latest text, and afterTextChanged passes it to
 * MarkRepresentationController.setComponent. That call's callback moves the matching seek bar and
 * refreshes the hex field and preview. Changes made by the controller itself are skipped through
 * its shared updating flag.
 */
package app.animation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000040891.BaseActivity;

class ComponentTextWatcher implements TextWatcher {
  final int mode;
  final BaseActivity activity;
  final SeekBar bar;
  final EditText text;
  final LinearLayout layout;
  private String lastText;

  ComponentTextWatcher(int component, BaseActivity baseActivity, SeekBar seekBar, EditText editText, LinearLayout linearLayout) {
    mode = component;
    activity = baseActivity;
    bar = seekBar;
    text = editText;
    layout = linearLayout;
    lastText = "";
  }

  @Override // android.text.TextWatcher
  public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
  }

  @Override // android.text.TextWatcher
  public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    // Only the text is kept here; it is parsed in afterTextChanged, once the edit is complete.
    lastText = charSequence.toString();
  }

  @Override // android.text.TextWatcher
  public void afterTextChanged(Editable editable) {
    if (MarkRepresentationController.updating) {
      return;
    }
    // A result of -1, the fallback passed here, lies outside 0–255, so setComponent rejects it
    // with a toast and leaves the colour unchanged.
    MarkRepresentationController.setComponent(app.text.StringUtils.parseIntOr(lastText, -1), mode, activity, new MarkRepresentationController.ColorChangeListener() {
      @Override
      public void onColorChanged() {
        MarkRepresentationController.updateComponentViewsWithBar(mode, bar, text, layout);
      }
    });
  }
}
