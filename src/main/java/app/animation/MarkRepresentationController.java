/*
 * Runs a modal RGB colour picker whose state is held in static fields: the red, green and blue
 * components, the open dialog and an updating flag. showColorPicker builds the dialog, seeds the
 * components from the initial colour and wires three listener classes. Each listener changes the
 * components through setComponent or setColorFromHtml, and its callback then rewrites the other
 * views through updateComponentViews, updateComponentViewsWithBar or syncAllViews. Those writers
 * raise updating while they work, so the text and seek-bar events they trigger are ignored instead
 * of looping back. Opening a picker dismisses any earlier one, so one dialog is tracked at a time.
 */
package app.animation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.about.FontSettings;
import ru.talvovan.app_288000040891.ApplicationCustom;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

public class MarkRepresentationController
{
    /**
     * Receives the outcome: status 0 with the chosen colour on OK, status 1 with colour 0 on
     * cancel or dismissal.
     */
    public interface ColorSelectedListener {
        public void onColorSelected(int status, int colorValue);
    }

    /**
     * setComponent and setColorFromHtml run this only after the components have changed
     * successfully, so views are refreshed only with valid values.
     */
    public interface ColorChangeListener {
        public void onColorChanged();
    }


    /**
     * Text scale for the picker's edit fields. showColorPicker sets it before any sizeForDigits call.
     */
    public static float scale;

    /**
     * Fills parentLayout with a 4 by 4 grid of clickable colour tiles, taking the hex strings
     * below in row order. Each tile carries its hex string as its tag so the click listener can
     * read the colour back. Nothing happens when the layout or context is null or the width is not
     * positive.
     */
    public static void fillDefaultColors(Context context, LinearLayout parentLayout, int viewWidth, View.OnClickListener listener)
    {
        if(parentLayout != null && context != null && viewWidth > 0) {
            parentLayout.removeAllViews();
            parentLayout.setOrientation(LinearLayout.VERTICAL);
            // Each tile is a sixth of viewWidth wide and half that tall; with viewWidth 720 a tile
            // is 120 by 60 pixels, so four tiles take two thirds of the row.
            int colViewWidth = viewWidth / 6;
            int[] colWidths = new int[4];
            for(int i=0;i<4;++i)
                colWidths[i] = colViewWidth;
            ArrayList<String> colors = new ArrayList<String>();
            colors.add("#000000");
            colors.add("#808080");
            colors.add("#0000FF");
            colors.add("#0080FF");

            colors.add("#00FFFF");
            colors.add("#FF0000");
            colors.add("#FF0080");
            colors.add("#FF00FF");

            colors.add("#008000");
            colors.add("#00FF00");
            colors.add("#80FF80");
            colors.add("#800080");

            colors.add("#8000FF");
            colors.add("#FFFF00");
            colors.add("#FF8080");
            colors.add("#FFFFFF");

            // len squared colours are read from the list, so the grid size from colWidths must
            // stay matched to the 16 entries or index would run past the end.
            int len = colWidths.length;
            int index = 0;
            int paddingDP = 3;
            int padding = ViewUtils.dpToPx(paddingDP, context);
            for(int i=0;i<len;++i) {
                LinearLayout rowLayout = new LinearLayout(context);
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                rowLayout.setLayoutParams(rowLayoutParams);
                for (int j = 0; j < len; ++j) {
                    LinearLayout cellLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Equal weights spread the four cells evenly across the row whatever the tile
                    // width.
                    cellLayoutParams.weight = 1;
                    cellLayout.setOrientation(LinearLayout.HORIZONTAL);
                    cellLayout.setGravity(Gravity.CENTER_VERTICAL);
                    cellLayout.setLayoutParams(cellLayoutParams);
                    cellLayout.setPadding(padding, padding, 0, 0);

                    LinearLayout  colorView = new LinearLayout(context);
                    LinearLayout.LayoutParams colorViewLayoutParams = new LinearLayout.LayoutParams(colWidths[i], colWidths[i] / 2);
                    colorView.setOrientation(LinearLayout.HORIZONTAL);
                    colorView.setLayoutParams(colorViewLayoutParams);
                    Drawable layoutBackgroundDrawable = ResourceUtils.getDrawable(context, R.drawable.color_tile_background);
                    String color = colors.get(index);
                    if(layoutBackgroundDrawable != null) {
                        // The drawable is copied and mutated so that setting this tile's colour
                        // does not recolour other tiles sharing the same constant state; the
                        // resource must be a shape drawable for the cast to hold.
                        GradientDrawable figureDrawable = (GradientDrawable)layoutBackgroundDrawable.getConstantState().newDrawable().mutate();
                        figureDrawable.setColor(Color.parseColor(color));
                        DrawableHelper.setBackground(colorView, figureDrawable);
                    }
                    // The swatch listener passes this tag to Color.parseColor, so it must stay a
                    // valid colour string.
                    colorView.setTag(color);
                    colorView.setOnClickListener(listener);
                    cellLayout.addView(colorView);
                    ++index;
                    rowLayout.addView(cellLayout);
                }
                parentLayout.addView(rowLayout);
            }
        }
    }
    /**
     * The shown picker dialog; showColorPicker dismisses any earlier one, and the OK and Cancel
     * handlers clear it.
     */
    private static Dialog dialog;
    private static PopupWindow popupWindow;
    /**
     * Components of the colour being edited, kept within 0–255 by setComponent's range check and
     * by setColor's extraction from a packed colour.
     */
    private static int red = 0, green = 0, blue = 0;
    /**
     * Raised while the picker writes to its own views. ComponentTextWatcher and
     * SeekBarChangeListener return at once while it is set, so setText and setProgress calls do
     * not re-enter setComponent.
     */
    static boolean updating = false;
    private static boolean parsed = false;
    /**
     * Packs the three components into an opaque colour int for the OK handler.
     */
    private static int currentColor()
    {
        return Color.rgb(red, green, blue);
    }
    /**
     * Each returned watcher drives one component (0 red, 1 green, 2 blue) and refreshes the given
     * seek bar, hex field and preview.
     */
    public static TextWatcher createTextWatcher(int component, final ru.talvovan.app_288000040891.BaseActivity activity,
                                                final SeekBar seekBar, final EditText htmlColorEdit, final LinearLayout chosenColorLayout)
    {
        return new ComponentTextWatcher(component, activity, seekBar, htmlColorEdit, chosenColorLayout);
    }

    /**
     * Refreshes views after a seek bar changes one component: that component's decimal field, the
     * six-digit hex field and the preview colour. An unknown component leaves value at -1, which
     * is logged and ends the call without touching any view.
     */
    static void updateComponentViews(int component, EditText htmlColorEdit,
                                     EditText html6Edit, LinearLayout chosenColorLayout)
    {
        updating = true;
        try
        {

            int value = -1;
            switch(component)
            {
                case 0:
                    value = red;
                    break;
                case 1:
                    value = green;
                    break;
                case 2:
                    value = blue;
                    break;
            }
            if(value < 0)
            {
                Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", component));
                return;
            }
            if(htmlColorEdit != null)
            {
                try {
                    // The cursor position is kept across setText and clamped to the new length; a
                    // cursor at 3 in "255" that becomes "7" moves to 1, keeping setSelection in
                    // range.
                    int start = htmlColorEdit.getSelectionStart();
                    String s = String.valueOf(value);
                    htmlColorEdit.setText(s);
                    if(start < 0 || start > s.length())
                        start = s.length();
                    htmlColorEdit.setSelection(start);
                } catch (Exception ex) {
                }
            }
            if(html6Edit != null)
            {
                try {
                    int start = html6Edit.getSelectionStart();
                    // Each component prints as two uppercase hex digits with no leading #, so red
                    // 255, green 128, blue 0 gives FF8000.
                    String s = String.format("%02X%02X%02X", red, green, blue);
                    html6Edit.setText(s);
                    if(start < 0 || start > s.length())
                        start = s.length();
                    html6Edit.setSelection(start);
                } catch (Exception ex) {
                }
            }
            if(chosenColorLayout != null)
            {
                chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
                // The parent is invalidated as well, asking it to redraw the area holding the
                // preview.
                if(chosenColorLayout.getParent() != null)
                    ((View)chosenColorLayout.getParent()).invalidate();
            }
        }
        finally
        {
            // Clearing the flag in finally means an early return or an exception cannot leave the
            // picker ignoring all later input.
            updating = false;
        }
    }

    /**
     * Does the same refresh as updateComponentViews for a value typed into a component's field.
     * The seek bar is moved instead of rewriting that field, so the user's text and cursor stay as
     * typed.
     */
    static void updateComponentViewsWithBar(int component, SeekBar seekBar,
                                     EditText html6Edit, LinearLayout chosenColorLayout)
    {
        updating = true;
        try
        {

            int value = -1;
            switch(component)
            {
                case 0:
                    value = red;
                    break;
                case 1:
                    value = green;
                    break;
                case 2:
                    value = blue;
                    break;
            }
            if(value < 0)
            {
                Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", component));
                return;
            }
            if(seekBar != null)
            {
                try {
                    // setProgress fires onProgressChanged, but with updating raised
                    // SeekBarChangeListener returns without calling setComponent again.
                    seekBar.setProgress(value);
                } catch (Exception ex) {
                }
            }
            if(html6Edit != null)
            {
                try {
                    int start = html6Edit.getSelectionStart();
                    String s = String.format("%02X%02X%02X", red, green, blue);
                    html6Edit.setText(s);
                    if(start < 0 || start > s.length())
                        start = s.length();
                    html6Edit.setSelection(start);
                } catch (Exception ex) {
                }
            }
            if(chosenColorLayout != null)
            {
                chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
                if(chosenColorLayout.getParent() != null)
                    ((View)chosenColorLayout.getParent()).invalidate();
            }
        }
        finally
        {
            updating = false;
        }
    }

    /**
     * Rewrites every view from the three components after the whole colour has changed, as when a
     * swatch is picked.
     */
    static void syncAllViews(EditText htmlRedEdit, EditText htmlGreenEdit, EditText htmlBlueEdit,
                             SeekBar redSeekBar, SeekBar greenSeekBar, SeekBar blueSeekBar,
                             EditText html6Edit, LinearLayout chosenColorLayout)
    {
        updating = true;
        try
        {
            if(htmlRedEdit != null)
                htmlRedEdit.setText(String.valueOf(red));
            if(htmlGreenEdit != null)
                htmlGreenEdit.setText(String.valueOf(green));
            if(htmlBlueEdit != null)
                htmlBlueEdit.setText(String.valueOf(blue));
            if(redSeekBar != null)
                redSeekBar.setProgress(red);
            if(greenSeekBar != null)
                greenSeekBar.setProgress(green);
            if(blueSeekBar != null)
                blueSeekBar.setProgress(blue);
            if(html6Edit != null)
                html6Edit.setText(String.format("%02X%02X%02X", red, green, blue));
            if(chosenColorLayout != null)
                chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
        }
        finally
        {
            updating = false;
        }
    }
    /**
     * Sets the range to 0–255 so progress equals the component value directly, and tints the thumb
     * and track. Any exception is swallowed, leaving the bar untinted.
     */
    public static void tintSeekBar(final SeekBar seekBar, final int color)
    {
        if(seekBar == null)
            return;
        try {
            seekBar.setMax(255);
            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception ex) {
        }
    }

    /**
     * Splits a packed colour into the three components. If extraction throws, the previous
     * components are restored so the colour is never left half-updated.
     */
    private static void setColor(final int color)
    {
        parsed = false;
        int saveR = red;
        int saveG = green;
        int saveB = blue;
        try
        {
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
            parsed = true;
        }
        catch (Exception ex)
        {
            red = saveR;
            green = saveG;
            blue = saveB;
        }
    }
    /**
     * Validates and stores one component, then runs the callback so the caller can refresh its
     * views. Unknown components are logged and ignored. Values outside 0–255 are logged, leave the
     * colour unchanged and skip the callback; the finally block then shows a toast naming the bad
     * component if the activity is still alive.
     */
    public static void setComponent(final int value, final int component, final BaseActivity activity, final ColorChangeListener runnable)
    {
        switch(component)
        {
            case 0:
            case 1:
            case 2:
                break;
            default:
                Logger.warn("CPD", String.format("setCurrentColorComponent wrong component=%d", component));
                return;
        }
        String msgText = null;
        try
        {
            // For example, 300 typed into the red field sets msgText to the red message and
            // returns before red is changed.
            if(value < 0 || value > 255)
            {
                switch(component)
                {
                    case 0:
                        msgText = "Неправильное значение оттенка красного!";
                        break;
                    case 1:
                        msgText = "Неправильное значение оттенка зеленого!";
                        break;
                    case 2:
                        msgText = "Неправильное значение оттенка синего!";
                        break;
                }
                Logger.warn("CPD", String.format("setCurrentColorComponent wrong value=%d for component=%d", value, component));
                return;
            }
            switch(component)
            {
                case 0:
                    red = value;
                    break;
                case 1:
                    green = value;
                    break;
                case 2:
                    blue = value;
                    break;
            }
            if(runnable != null)
                runnable.onColorChanged();
        }
        finally
        {
            // The toast is raised in finally so it still appears after the early return for an
            // out-of-range value.
            if(msgText != null && msgText.length() > 0 && BaseActivity.isAlive(activity))
            {
                Toast.makeText(activity, msgText, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets all three components from a colour string such as #FF0080 via Color.parseColor, which
     * throws on text it cannot parse. That case is logged, leaves the colour unchanged, skips the
     * callback and shows a toast if the activity is alive.
     */
    static void setColorFromHtml(final String htmlValue, final BaseActivity activity, final ColorChangeListener runnable)
    {
        try
        {
            setColor(Color.parseColor(htmlValue));
            if(runnable != null)
                runnable.onColorChanged();
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
            Logger.warn("CPD", String.format("setCurrentColorFromHtmlValue except htmlValue=%s",
                    app.text.StringUtils.orDefault(htmlValue, "(null)")));
            if(BaseActivity.isAlive(activity))
            {
                Toast.makeText(activity, "Неправильное значение html-цвета!", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Gives an edit field a fixed width for digitsCount characters. The field's text style and the
     * shared scale are applied first, then a string of that many '9' glyphs is measured with the
     * app typeface at the field's text size, and the horizontal padding is added. Zero weight
     * keeps LinearLayout from stretching the field.
     */
    public static void sizeForDigits(EditText editText, int digitsCount, Context context)
    {
        if(editText == null)
            return;
        ViewUtils.applyTextStyle(editText, context);
        ViewUtils.setTextSizeRaw(editText, scale);
        TextPaint mPaint = new TextPaint();
        mPaint.setTypeface(ViewUtils.getTypeface(ApplicationCustom.getContext()));
        mPaint.setTextSize(editText.getTextSize());
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<digitsCount;++i)
        {
            sb.append("9");
        }
        float width = mPaint.measureText(sb.toString(), 0, sb.length());
        width += (editText.getPaddingLeft() + editText.getPaddingRight());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 0f;
        editText.setLayoutParams(params);
    }
    /**
     * Opens the picker for initColor and reports the result to selectionListener. Order matters
     * here: components are reset and any open picker is dismissed first. Fields are filled and
     * seek bars positioned before their listeners are attached, so those first writes do not run
     * setComponent. scale is set before any sizeForDigits call.
     */
    public static void showColorPicker(final BaseActivity activity, final int initColor, final ColorSelectedListener selectionListener)
    {
        red = 0;
        green = 0;
        blue = 0;

        updating = false;

        BaseActivity.dismissPopup(popupWindow);
        popupWindow = null;
        BaseActivity.dismissDialog(dialog);
        dialog = null;

        // Without an activity nothing is shown and the listener is never called.
        if(activity == null)
        {
            Logger.warn("CPD", "showDialogForReminderDateTimePick no context");
            return;
        }
        setColor(initColor);
        popupWindow = null;

        LinearLayout dialogLayout = (LinearLayout) BaseActivity.getInflater(activity).inflate(R.layout.color_picker_dialog_layout, null);
        dialog = DialogBuilder.create(activity, dialogLayout );
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        // Font-setting text size converted from sp to pixels, used for every edit field sized
        // below.
        scale = ViewUtils.spToPx((int) FontSettings.getTextSize());

        NinePatchDrawable background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
          DrawableHelper.setBackground((LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogTopPart), background);

        int padding = ViewUtils.dpToPx(15, activity);

        LinearLayout layout = (LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogCaptionLayout);
        background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
        DrawableHelper.setBackground(layout, background);
        layout.setPadding(0, 0, 0, padding);

        padding = ViewUtils.dpToPx(10, activity);
        layout = (LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogMiddlePart);
        background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
        DrawableHelper.setBackground(layout, background);

        layout.setPadding(padding, 0, padding, 0);

        background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
        DrawableHelper.setBackground((LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogBottomPart), background);

        TextView t = (TextView) dialogLayout.findViewById(R.id.colorPickerDialogCaptionText);
        ViewUtils.applyTextStyle(t, activity);

        t = (TextView) dialogLayout.findViewById(R.id.colorPickerDialogChoseColorCaptionText);
        ViewUtils.applyTextStyle(t, activity);

        t = (TextView) dialogLayout.findViewById(R.id.colorPickerDialogHtmlCaptionText);
        ViewUtils.applyTextStyle(t, activity);

        LinearLayout defaultColorsLayout = (LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogDefColorsLayout);
        Point point = DisplayUtils.getScreenSize(activity);
        // Using the shorter screen side keeps swatch tiles the same size in portrait and
        // landscape.
        int viewWidth = Math.min(point.x, point.y);

        LinearLayout chosenColorLayout = (LinearLayout) dialogLayout.findViewById(R.id.colorPickerDialogChosenColorLayout);
        chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));

        final SeekBar redSeekBar = (SeekBar) dialogLayout.findViewById(R.id.colorPickerDialogRedSeekBar);
        tintSeekBar(redSeekBar, Color.parseColor("#F00000"));
        // The tag names the component this bar controls; SeekBarChangeListener reads it back as 0,
        // 1 or 2.
        redSeekBar.setTag(String.valueOf(0));
        redSeekBar.setProgress(red);

        final SeekBar greenSeekBar = (SeekBar) dialogLayout.findViewById(R.id.colorPickerDialogGreenSeekBar);
        tintSeekBar(greenSeekBar, Color.parseColor("#008000"));
        greenSeekBar.setTag(String.valueOf(1));
        greenSeekBar.setProgress(green);

        final SeekBar blueSeekBar = (SeekBar) dialogLayout.findViewById(R.id.colorPickerDialogBlueSeekBar);
        tintSeekBar(blueSeekBar, Color.parseColor("#0000CF"));
        blueSeekBar.setTag(String.valueOf(2));
        blueSeekBar.setProgress(blue);

        EditText html6Edit = (EditText) dialogLayout.findViewById(R.id.colorPickerDialogHtmlColorEdit);
        // The hex field is sized for seven digits while it holds six characters; each component
        // field below is sized for three, enough for 255.
        sizeForDigits(html6Edit, 7, activity);
        html6Edit.setText(String.format("%02X%02X%02X", red, green, blue));


        EditText redEdit = (EditText) dialogLayout.findViewById(R.id.colorPickerDialogRedEdit);
        sizeForDigits(redEdit, 3, activity);
        redEdit.setText(String.valueOf(red));
        // The watcher is added after setText, so filling the field does not trigger setComponent.
        redEdit.addTextChangedListener(createTextWatcher(0, activity, redSeekBar, html6Edit, chosenColorLayout));

        EditText greenEdit = (EditText) dialogLayout.findViewById(R.id.colorPickerDialogGreenEdit);
        sizeForDigits(greenEdit, 3, activity);
        greenEdit.setText(String.valueOf(green));
        greenEdit.addTextChangedListener(createTextWatcher(1, activity, greenSeekBar, html6Edit, chosenColorLayout));

        EditText blueEdit = (EditText) dialogLayout.findViewById(R.id.colorPickerDialogBlueEdit);
        sizeForDigits(blueEdit, 3, activity);
        blueEdit.setText(String.valueOf(blue));
        blueEdit.addTextChangedListener(createTextWatcher(2, activity, blueSeekBar, html6Edit, chosenColorLayout));

        // One listener serves all three bars and tells them apart by their tags.
        SeekBar.OnSeekBarChangeListener listener = new SeekBarChangeListener(redEdit, greenEdit, blueEdit, activity, html6Edit, chosenColorLayout);
        redSeekBar.setOnSeekBarChangeListener(listener);
        greenSeekBar.setOnSeekBarChangeListener(listener);
        blueSeekBar.setOnSeekBarChangeListener(listener);

        // A swatch click replaces the whole colour and then resyncs every field, bar and the
        // preview.
        fillDefaultColors(activity, defaultColorsLayout, viewWidth, new SwatchClickListener(activity, redEdit, greenEdit, blueEdit,
                redSeekBar, greenSeekBar, blueSeekBar, html6Edit, chosenColorLayout));



        ImageButton btn = (ImageButton) dialogLayout.findViewById(R.id.colorPickerDialogBtnOk);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                 if(selectionListener != null)
                 {
                     // Status 0 marks a confirmed choice; the colour comes from the components as
                     // last validated.
                     selectionListener.onColorSelected(0, currentColor());
                 }
                 // Removing the dismiss listener first keeps the dismissal below from also
                 // reporting a cancellation.
                 if(dialog != null)
                     dialog.setOnDismissListener(null);
                 BaseActivity.dismissDialog(dialog);
                 dialog = null;
            }
        });
        btn = (ImageButton) dialogLayout.findViewById(R.id.colorPickerDialogBtnCancel);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                 if(selectionListener != null)
                 {
                     // Status 1 with colour 0 marks a cancelled pick.
                     selectionListener.onColorSelected(1, 0);
                 }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

         // This reports status 1 with colour 0 whenever the dialog is dismissed other than by OK.
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
         {
             @Override
             public void onDismiss(DialogInterface dialog)
             {
                 if(selectionListener != null)
                 {
                     selectionListener.onColorSelected(1, 0);
                 }
             }
         });

        dialog.show();

    }
}
