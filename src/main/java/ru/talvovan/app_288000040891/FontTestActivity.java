/*
 * Lets the user preview a system font name, a size in sp and an extra line spacing on an editable
 * sample text, and also offers buttons that open other screens, start an update check and, in
 * debug builds, clear the database. Font names come from Typeface's private sSystemFontMap and go
 * into a static list that is rebuilt on each lookup. Settings are read from PreferencesStore in
 * onCreate, onStart and onResume, and written back in onPause and onStop. User edits go through
 * updateFontViews, which fills in missing values and syncs the label and fields, and then through
 * applyFontToPreview, which restyles the preview. Two ignore flags let a programmatic setText skip
 * its TextWatcher once.
 */
package ru.talvovan.app_288000040891;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.data.DataUtils;

import app.animation.Logger;

import app.text.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.animation.BundleUtils;
import app.animation.DrawableHelper;
import app.animation.PreferencesStore;
import app.animation.ResourceUtils;
import app.animation.UpdateChecker;
import app.animation.ViewUtils;

import ru.talvovan.app_288000040891.utils.MessageDialog;

public class FontTestActivity extends BaseActivity implements View.OnClickListener {
  private EditText previewText;
  private Button setFontButton;
  private Button setDefFontButton;
  private TextView currentFontName;
  private EditText fontSizeValue;
  private Button incSizeButton;
  private Button decSizeButton;
  private TextView lineSpacingCaption;
  private EditText lineSpacingValue;
  private Button incLineSpacingButton;
  private Button decLineSpacingButton;
  private LinearLayout updateLayout;
  private Button updateButton;
  private TextView dpiWidthTextView;
  /**
   * Null means no saved name. The default-font button and the findFontName fallback both set
   * "unknown", and updateFontViews then resolves that from the label's typeface.
   */
  private String fontName = null;
  /**
   * Size in sp. A value of 0 or less means not yet known, and updateFontViews fills it from the
   * label's current text size.
   */
  private float fontSize = 0;
  private float lineSpacing = 0;
  /**
   * Each flag is set just before a programmatic setText on its field. The matching watcher clears
   * the flag and returns without reparsing, so the value written is not parsed again and the
   * preview is not restyled.
   */
  private boolean ignoreSizeChange = false;
  private boolean ignoreLineSpacingChange = false;
  /**
   * Set when no spacing string is saved. The next updateFontViews call then reads the label's own
   * extra spacing.
   */
  private boolean resetLineSpacing = false;

  /**
   * Static, so every instance shares it. Picker positions and indexOfFont results are indices into
   * this list.
   */
  private static List<String> fontNames = new ArrayList<>();

  private boolean isFontKnown(String fontName) {
    return (indexOfFont(fontName) >= 0);
  }

  /**
   * Reloads the list on each call, so the index matches the list the picker is about to show.
   * Returns -1 for a null name or a missing one, and the picker treats -1 as no item checked.
   */
  private int indexOfFont(String fontName) {
    if (fontName != null) {
      loadSystemFontNames();
      return fontNames.indexOf(fontName);
    }
    return -1;
  }

  /**
   * Reverse lookup that returns the key of the first map entry, in map iteration order, whose
   * Typeface equals the given one. A null typeface, no match or a reflection failure all give
   * "unknown".
   */
  private String findFontName(Typeface typeface) {
    String result = "unknown";
    if (typeface != null) {
      try {
        // The system font map is hidden, so it is read through reflection
        Typeface tTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        Field field = Typeface.class.getDeclaredField("sSystemFontMap");
        field.setAccessible(true);
        Map<String, Typeface> map = (Map<String, Typeface>)field.get(tTypeface);
        Iterator<Map.Entry<String, Typeface>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
          Map.Entry<String, Typeface> entry = entries.next();
          if (entry.getValue().equals(typeface)) {
            result = entry.getKey();
            break;
          }
        }
      } catch (Exception e) {
        Logger.logException(e);
      }
    }
    return result;
  }

  private void loadSystemFontNames() {
    // Clearing first keeps repeated calls from adding duplicates. If reflection fails the list
    // stays empty, so the picker shows nothing and isFontKnown is false for every name.
    fontNames.clear();
    try {
      Typeface tTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
      Field field = Typeface.class.getDeclaredField("sSystemFontMap");
      field.setAccessible(true);
      Map<String, Typeface> map = (Map<String, Typeface>)field.get(tTypeface);
      for (Map.Entry<String, Typeface> font : map.entrySet()) {
        fontNames.add(font.getKey());
      }
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  /**
   * Builds a line such as "DPI=440, SD=392, w=1080 px, h=2280 px". It runs again from
   * onConfigurationChanged, so rotating the screen swaps w and h.
   */
  private void updateDeviceInfo() {
    if (dpiWidthTextView != null) {
      String text = String.format("DPI=%s", ResourceUtils.getDensityDpi());
      text += String.format(", SD=%s", ResourceUtils.getSmallestWidthDp());
      Point scaledSize = getScreenSize();
      int swidth = scaledSize.x;
      int sheight = scaledSize.y;
      text += String.format(", w=%d px, h=%d px", swidth, sheight);

      dpiWidthTextView.setText(text);
    }
  }

  /**
   * First fills missing state from the label, then pushes the state to the views. Pass updateTexts
   * as false when the field already holds the user's text and must not be overwritten.
   */
  private void updateFontViews(boolean updateTexts) {
    if (currentFontName != null) {
      // A null or unrecognised name is replaced by the name found for the label's typeface. For
      // example, after the default button sets "unknown", this lookup turns it into the label's
      // font name.
      if (!isFontKnown(fontName)) {
        fontName = findFontName(currentFontName.getTypeface());
      }
      if (fontSize <= 0) {
        fontSize = ViewUtils.pxToSp(currentFontName.getTextSize(), this);
      }
      // The one-shot flag is cleared before the read. Below API 16 lineSpacing keeps the 0 parsed
      // from the empty string.
      if (resetLineSpacing) {
        resetLineSpacing = false;
        if (Logger.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
          lineSpacing = currentFontName.getLineSpacingExtra();
        }
      }
    }
    if (currentFontName != null) {
      currentFontName.setText(fontName);
    }
    if (fontSizeValue != null) {
      if (updateTexts) {
        // For example, a loaded size of 16 writes "16.0" without the size watcher restyling the
        // preview a second time.
        ignoreSizeChange = true;
        fontSizeValue.setText(String.valueOf(fontSize));
      }
    }
    if (lineSpacingValue != null) {
      if (updateTexts) {
        ignoreLineSpacingChange = true;
        lineSpacingValue.setText(String.valueOf(lineSpacing));
      }
    }
  }

  /**
   * An empty saved name becomes null, and a missing or unparsable size becomes -1. Both are later
   * filled from the label by updateFontViews. State is set before updateFontViews(true) so the
   * fields show the loaded values.
   */
  private void loadPreferences() {
    ignoreSizeChange = true;
    fontName = PreferencesStore.getString("fonttests", "fonttests_name", "", true);
    if (fontName.length() == 0) {
      fontName = null;
    }
    {
      String sizeStr = PreferencesStore.getString("fonttests", "fonttests_spsize", "", true);
      fontSize = StringUtils.parseFloat(sizeStr, -1f);
    }
    String spacingStr = PreferencesStore.getString("fonttests", "fonttests_linespacingsize", "", true);
    resetLineSpacing = (spacingStr.trim().length() == 0);
    lineSpacing = StringUtils.parseFloat(spacingStr, 0f);
    updateFontViews(true);
    String text = PreferencesStore.getString("fonttests", "fonttests_text", "Test text", true);
    if (previewText != null) {
      previewText.setText(text);
    }
  }

  private void savePreferences() {
    // A null name is saved as the empty string, which loadPreferences turns back into null.
    String fName = StringUtils.orDefault(fontName, "");
    PreferencesStore.putString("fonttests", "fonttests_name", fName, true);
    PreferencesStore.putFloat("fonttests", "fonttests_spsize", fontSize, true);
    PreferencesStore.putFloat("fonttests", "fonttests_linespacingsize", lineSpacing, true);
    String text = previewText != null ? previewText.getText().toString() : "";
    PreferencesStore.putString("fonttests", "fonttests_text", text, true);
  }

  /**
   * Builds the typeface from fontName in NORMAL style, then applies the size and spacing through
   * the ViewUtils helpers.
   */
  private void applyFontToPreview() {
    if (previewText != null) {
      Typeface tFont = Typeface.create(fontName, Typeface.NORMAL);
      previewText.setTypeface(tFont);
      ViewUtils.setTextSize(previewText, fontSize);
      ViewUtils.setLineSpacingExtra(previewText, lineSpacing);
    }
  }

  /**
   * Reloads the list and checks the current font's entry. Choosing an item sets fontName from the
   * same list index, updates only the label, restyles the preview and dismisses the dialog.
   */
  private void showFontPicker(final Activity activity) {
    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
    dlgBuilder.setTitle("Выбрать шрифт");
    dlgBuilder.setNegativeButton("Отмена", null);
    loadSystemFontNames();
    ArrayAdapter<String> arrAdapter = new ArrayAdapter<>(
        activity, android.R.layout.select_dialog_singlechoice, fontNames
    );
    dlgBuilder.setSingleChoiceItems(arrAdapter, indexOfFont(fontName), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        if (which >= 0) {
          fontName = fontNames.get(which);
          updateFontViews(false);
          applyFontToPreview();
        }
        try {
          dialog.dismiss();
        } catch (Exception ignored) {}
      }
    });
    dlgBuilder.show();
  }

  @Override public void updateTitle() {
    super.updateTitle();
    setActionBarTitle(StringUtils.getString(this, R.string.action_font_tests));
    refreshOptionsMenu();
  }

  public void updateUpdateLayoutVisibility() {
    // The update row is shown only when UpdateChecker reports a state of 0 or more.
    boolean isUpdateReady = (UpdateChecker.getUpdateState() >= 0);
    if (updateLayout != null) {
      updateLayout.setVisibility((isUpdateReady) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Only messages the base class did not process are checked. The what 3 / arg1 7 case refreshes
   * the update row and still returns false.
   */
  @Override public boolean handleMessage(Message message) {
    boolean processed = super.handleMessage(message);
    if (!processed) {
      if (message.what == 3) {
        if (message.arg1 == 7) {
          updateUpdateLayoutVisibility();
          processed = false;
        }
      }
    }
    return processed;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data == null) return;
    if ((requestCode == 10) && (resultCode == Activity.RESULT_OK)) {
      String clickedItemTag = BundleUtils.getString(data, "chosen_item_fragment", "");
      if (clickedItemTag.startsWith("base_activity_")) {
        clickedItemTag = clickedItemTag.replace("base_activity_", "");
        if (clickedItemTag.equals("font_test")) {
        }
      }
    }
  }

  /**
   * Dispatches by view id. The size and spacing buttons change the field, and the field's watcher
   * then applies the new value.
   */
  @Override public void onClick(View v) {
    Intent intent;
    switch (v.getId()) {
      case R.id.activityFontTestSetFontBtn:
        showFontPicker(FontTestActivity.this);
        break;
      case R.id.activityFontTestSetDefFontBtn:
        // The preview is reset, then the name "unknown" makes updateFontViews resolve the real
        // name from the label's typeface before the preview is restyled with it.
        ViewUtils.resetTypeface(previewText, this);
        fontName = "unknown";
        updateFontViews(false);
        applyFontToPreview();
        break;
      case R.id.activityFontTestIncSizeBtn:
        if (fontSizeValue != null) {
          // No ignore flag is set here, so the size watcher reparses the new text, for example
          // "17.0" after 16, and restyles the preview.
          fontSize += 1f;
          fontSizeValue.setText(String.valueOf(fontSize));
        }
        break;
      case R.id.activityFontTestDecSizeBtn:
        // Sizes of 1 or less are not decremented. For example, 2.0 goes to 1.0 and further presses
        // do nothing.
        if ((fontSizeValue != null) && (fontSize > 1)) {
          fontSize -= 1f;
          fontSizeValue.setText(String.valueOf(fontSize));
        }
        break;
      case R.id.activityFontTestIncLineSpacingBtn:
        if (lineSpacingValue != null) {
          lineSpacing += 0.1f;
          lineSpacingValue.setText(String.valueOf(lineSpacing));
        }
        break;
      case R.id.activityFontTestDecLineSpacingBtn:
        if (lineSpacingValue != null) {
          // Unlike font size there is no lower bound here, so the spacing can go below zero in
          // steps of 0.1.
          lineSpacing -= 0.1f;
          lineSpacingValue.setText(String.valueOf(lineSpacing));
        }
        break;
      case R.id.activityFontTestVMG:
        intent = new Intent(FontTestActivity.this, VMGDemoActivity.class);
        BaseActivity.launchActivity(this, intent, "fta:vmg");
        break;
      case R.id.activityFontTestINI:
        intent = new Intent(FontTestActivity.this, IniContentsActivity.class);
        BaseActivity.launchActivity(this, intent, "fta:ini");
        break;
      case R.id.activityFontTestShowDB:
        intent = new Intent(FontTestActivity.this, AndroidDatabaseManager.class);
        BaseActivity.launchActivity(this, intent, "fta:db");
        break;
      case R.id.activityFontTestUpdate:
        // A check started from this screen opens the newer build's download address.
        UpdateChecker.init(this);
        new UpdateChecker().execute();
        break;
      case R.id.activityFontTestClearDB:
        {
          MessageDialog dlgMsg = new MessageDialog(
              "База данных",
              "Удалить все данные из базы данных?",
              2, -3);
          MessageDialog.AlertDialogListener dialogListener = new MessageDialog.AlertDialogListener() {
            @Override public void onDialogResult(MessageDialog msg, int buttonTag) {
              // A result with button tag 2 empties the database and ends the process with
              // System.exit(0).
              if (buttonTag == 2) {
                DataUtils.clearDatabase();
                System.exit(0);
              }
            }
          };
          final boolean dlgLight = false;
          DialogActivity.showDialog(this, dlgMsg, dialogListener, dlgLight);
        }
        break;
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateDeviceInfo();
  }

  /**
   * Binds and styles the views and registers the click listeners and both watchers. The watchers
   * are registered before loadPreferences, which is why that method sets the ignore flags before
   * writing the fields.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_font_tests);
    currentFontName = (TextView)findViewById(R.id.activityFontTestCurrFontName);
    dpiWidthTextView = (TextView)findViewById(R.id.activityFontTestsDPIWidthTextView);
    ViewUtils.applyTextStyle(currentFontName);
    ViewUtils.applyTextStyle(dpiWidthTextView);
    View fontNameCaption = findViewById(R.id.activityFontTestFontNameCaption);
    ViewUtils.applyTextStyle(fontNameCaption);
    View fontSizeCaption = findViewById(R.id.activityFontTestFontSizeCaption);
    ViewUtils.applyTextStyle(fontSizeCaption);
    fontSizeValue = (EditText)findViewById(R.id.activityFontTestFontSizeValue);
    ViewUtils.applyTextStyle(fontSizeValue);
    setFontButton = (Button)findViewById(R.id.activityFontTestSetFontBtn);
    ViewUtils.applyTextStyle(setFontButton);
    setDefFontButton = (Button)findViewById(R.id.activityFontTestSetDefFontBtn);
    ViewUtils.applyTextStyle(setDefFontButton);
    incSizeButton = (Button)findViewById(R.id.activityFontTestIncSizeBtn);
    ViewUtils.applyTextStyle(incSizeButton);
    decSizeButton = (Button)findViewById(R.id.activityFontTestDecSizeBtn);
    ViewUtils.applyTextStyle(decSizeButton);
    lineSpacingCaption = (TextView)findViewById(R.id.activityFontTestLineSpacingCaption);
    ViewUtils.applyTextStyle(lineSpacingCaption);
    lineSpacingValue = (EditText)findViewById(R.id.activityFontTestLineSpacingValue);
    ViewUtils.applyTextStyle(lineSpacingValue);
    incLineSpacingButton = (Button)findViewById(R.id.activityFontTestIncLineSpacingBtn);
    ViewUtils.applyTextStyle(incLineSpacingButton);
    decLineSpacingButton = (Button)findViewById(R.id.activityFontTestDecLineSpacingBtn);
    ViewUtils.applyTextStyle(decLineSpacingButton);
    {
      Button vmgBtn = (Button)findViewById(R.id.activityFontTestVMG);
      ViewUtils.applyTextStyle(vmgBtn);
      vmgBtn.setOnClickListener(this);
      Button iniBtn = (Button)findViewById(R.id.activityFontTestINI);
      ViewUtils.applyTextStyle(iniBtn);
      iniBtn.setOnClickListener(this);
    }
    {
      Button showDBBtn = (Button)findViewById(R.id.activityFontTestShowDB);
      ViewUtils.applyTextStyle(showDBBtn);
      showDBBtn.setOnClickListener(this);
      Button clearDBBtn = (Button)findViewById(R.id.activityFontTestClearDB);
      ViewUtils.applyTextStyle(clearDBBtn);
      clearDBBtn.setOnClickListener(this);
      // The clear-database button is visible only when Logger.isDebugBuild is true.
      final boolean dbOperationsEnabled = Logger.isDebugBuild();
      clearDBBtn.setVisibility((dbOperationsEnabled) ? View.VISIBLE : View.GONE);
    }
    updateLayout = (LinearLayout)findViewById(R.id.activityFontTestUpdateLayout);
    updateButton = (Button)findViewById(R.id.activityFontTestUpdate);
    ViewUtils.applyTextStyle(updateButton);
    // Stays hidden until onStart or onResume calls updateUpdateLayoutVisibility.
    updateLayout.setVisibility(View.GONE);
    setFontButton.setOnClickListener(this);
    setDefFontButton.setOnClickListener(this);
    incSizeButton.setOnClickListener(this);
    decSizeButton.setOnClickListener(this);
    incLineSpacingButton.setOnClickListener(this);
    decLineSpacingButton.setOnClickListener(this);
    updateButton.setOnClickListener(this);
    previewText = (EditText)findViewById(R.id.activityFontTestText);
    ViewUtils.applyTextStyle(previewText);
    // The cast requires msg_bg_in to load as a nine-patch drawable.
    NinePatchDrawable bgndDrawable = (NinePatchDrawable)ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
    DrawableHelper.setBackground(previewText, bgndDrawable);
    previewText.setMovementMethod(new ScrollingMovementMethod());
    fontSizeValue.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        if (ignoreSizeChange) {
          ignoreSizeChange = false;
          return;
        }
        // Unparsable text gives -1. Any value of 0 or less is clamped to 1 and written back, for
        // example "abc" becomes "1.0". Passing true sets ignoreSizeChange, so that rewrite does
        // not trigger this watcher again.
        fontSize = StringUtils.parseFloat(s.toString(), -1f);
        boolean updateSize = (fontSize <= 0);
        if (updateSize) {
          fontSize = 1;
        }
        updateFontViews(updateSize);
        applyFontToPreview();
      }
    });
    lineSpacingValue.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        if (ignoreLineSpacingChange) {
          ignoreLineSpacingChange = false;
          return;
        }
        // Unparsable text gives 0 spacing.
        lineSpacing = StringUtils.parseFloat(s.toString(), 0f);
        // Passing false leaves the typed text in place, so entry of digits and decimals is not
        // disturbed.
        updateFontViews(false);
        applyFontToPreview();
      }
    });

    loadPreferences();
    applyFontToPreview();
    updateDeviceInfo();
  }

  @Override protected void onPause() {
    super.onPause();
    savePreferences();
  }

  @Override public void onResume() {
    super.onResume();
    // Because state is reloaded here, values saved in onPause come straight back when the screen
    // returns.
    loadPreferences();
    updateUpdateLayoutVisibility();
  }

  @Override public void onStart() {
    super.onStart();
    loadPreferences();
    updateUpdateLayoutVisibility();
  }

  @Override public void onStop() {
    super.onStop();
    savePreferences();
  }

  @Override public String getLogTag() {
    return "FontTestActivity";
  }
}
