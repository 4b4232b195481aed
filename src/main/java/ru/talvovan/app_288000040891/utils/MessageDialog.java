package ru.talvovan.app_288000040891.utils;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;

import ru.talvovan.app_288000040891.ApplicationCustom;
import ru.talvovan.app_288000040891.R;

/**
 * The content of a message dialog: title, message and buttons, each button a code that comes
 * back to the listener when pressed (2 yes, -3 no, -1 cancel, 0 OK). With a preferences group
 * and key the dialog offers "do not show again", stored under that key.
 */
public class MessageDialog {

    /**
     * Receives the code of the pressed button, or -1 when the dialog is closed otherwise.
     */
    public interface AlertDialogListener {
        void onDialogResult(MessageDialog dialog, int result);
    }

    public static final int BUTTON_YES = 2;
    public static final int BUTTON_NO = -3;
    public static final int BUTTON_CANCEL = -1;
    public static final int BUTTON_OK = 0;

    public String title;
    public String message;

    private final int[] buttonCodes;
    private final HashMap<Integer, String> captions = new HashMap<>();
    private String prefsGroup = null;
    private String prefsKey = null;
    private boolean cancelable = false;

    public MessageDialog(String title, String message, int... buttons) {
        this.title = title;
        this.message = message;
        this.buttonCodes = buttons != null ? buttons : new int[0];
    }

    /**
     * Replaces the caption of a button; a code not given to the constructor is added last.
     */
    public void setButton(int code, String caption) {
        captions.put(code, caption);
    }

    /**
     * The buttons in the order given, code to caption.
     */
    public HashMap<Integer, String> getButtons() {
        LinkedHashMap<Integer, String> result = new LinkedHashMap<>();
        for (int code : buttonCodes) {
            result.put(code, captionFor(code));
        }
        for (Integer code : captions.keySet()) {
            if (!result.containsKey(code)) {
                result.put(code, captions.get(code));
            }
        }
        return result;
    }

    private String captionFor(int code) {
        String caption = captions.get(code);
        if (caption != null) {
            return caption;
        }
        int res;
        switch (code) {
            case BUTTON_YES:
                res = R.string.dialog_button_yes;
                break;
            case BUTTON_NO:
                res = R.string.dialog_button_no;
                break;
            case BUTTON_CANCEL:
                res = R.string.dialog_button_cancel;
                break;
            case BUTTON_OK:
                res = R.string.dialog_button_ok;
                break;
            default:
                return String.valueOf(code);
        }
        Context context = ApplicationCustom.getContext();
        return context != null ? context.getString(res) : String.valueOf(code);
    }

    /**
     * Background colour of a button by its code.
     */
    public static int getButtonColor(Integer code) {
        int c = code != null ? code : BUTTON_OK;
        switch (c) {
            case BUTTON_YES:
                return Color.parseColor("#2E7D32");
            case BUTTON_NO:
                return Color.parseColor("#C62828");
            case BUTTON_CANCEL:
                return Color.parseColor("#757575");
            default:
                return Color.parseColor("#1565C0");
        }
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setPrefsSection(String group) {
        this.prefsGroup = group;
    }

    public void setPrefsKey(String key) {
        this.prefsKey = key;
    }

    public String getPrefsGroup() {
        return prefsGroup;
    }

    public String getPrefsKey() {
        return prefsKey;
    }

    /**
     * True when a preferences group and key are set.
     */
    public boolean hasDoNotShowAgain() {
        return prefsGroup != null && prefsGroup.length() > 0 && prefsKey != null && prefsKey.length() > 0;
    }
}
