/*
 * Lets an admin edit the home page settings kept on the server and save them back. bindViews
 * stores the views, sets the captions, wires the listeners and keeps the form hidden. The first
 * onResume calls load, which asks for homepage_settings away from the UI; fill then puts the
 * answer into the widgets, takes a snapshot with collect into loaded and shows the form. collect
 * rebuilds the request fields from the widgets and from the newImage, imageCleared and fontColor
 * fields. isChanged compares that against the snapshot, handleBackPressed uses it to offer saving,
 * and save posts the fields to homepage_save.
 */
package about;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.animation.Logger;
import app.animation.MarkRepresentationController;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.text.StringUtils;
import app.ui.adapter.StringListAdapter;
import core.ServiceManager;
import ru.talvovan.app_288000040891.ActivityEditAdminStartpage;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.ContactsMainMenuActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.utils.MessageDialog;

/**
 * The home page's settings for an admin: info text, page name, where it is available and whether
 * it is used, its kind (the links template, a web address, or a service's page), the launcher's
 * start tab, the background picture, the font colour and the links. The settings come from the
 * server (homepage_settings); leaving the screen with changes asks whether to save them
 * (homepage_save), after which the home tab shows them.
 */
public class EditAdminStartpageController {
    private static final String TAG = "EDITHOME";
    /**
     * Request code for the image picker; handleActivityResult ignores results with any other code.
     */
    public static final int REQUEST_IMAGE = 4401;
    /**
     * Permission request code; onRequestPermissionsResult calls pickImage again only for this code
     * and only when the permission was granted.
     */
    public static final int REQUEST_STORAGE = 4402;
    /**
     * Spinner captions by position. fill and collect use the same position as an index into
     * ContactsMainMenuActivity.TAB_CODES, so the two arrays must list the tabs in the same order.
     */
    private static final int[] TAB_CAPTIONS = {R.string.main_tab_contacts, R.string.main_tab_messages, R.string.main_tab_forums,
            R.string.main_tab_services, R.string.main_tab_marks, R.string.main_tab_home};

    private ActivityEditAdminStartpage activity;
    private ScrollView scrollView;
    private LinearLayout editLayout;
    private EditText infoEdit;
    private EditText pageNameEdit;
    private CheckBox forAndroid;
    private CheckBox forIos;
    private CheckBox useHomePage;
    private RadioButton typeTemplate;
    private RadioButton typeUrl;
    private RadioButton typeApp;
    private LinearLayout urlLayout;
    private EditText urlEdit;
    private LinearLayout appLayout;
    private Spinner appSpinner;
    private Spinner startTabSpinner;
    private TextView imageButtonText;
    private LinearLayout imageCancelLayout;
    private TextView fontColorText;
    private LinearLayout linksLayout;

    /**
     * Service keys held in the same order as the names in appSpinner, so a spinner position maps
     * straight to a key. fill refills it on every load.
     */
    private final ArrayList<String> appKeys = new ArrayList<>();
    /**
     * Snapshot of collect taken after fill, after a successful save and after "No" in the leave
     * dialog. It stays null until the first fill, so onResume loads only once and isChanged
     * reports no change before data arrives.
     */
    private JSONObject loaded = null;
    /**
     * Whether the server reports a stored background picture; only showImageState reads it.
     */
    private boolean hasImage = false;
    /**
     * Base64 of the newly picked picture. It is sent as "image" and stays null until a pick
     * succeeds.
     */
    private String newImage = null;
    /**
     * Set by the remove button. When no new picture replaces it, collect sends image_clear "1".
     */
    private boolean imageCleared = false;
    /**
     * Raw colour string sent as font_color, even when Color.parseColor could not read it.
     */
    private String fontColor = "#000000";
    /**
     * True while homepage_save is in flight. It blocks leaving the screen, reloading on resume and
     * reloading on message 185.
     */
    private boolean saving = false;

    /**
     * Must run before onResume, because load and fill use the stored views. Only the views read
     * later are kept in fields; the others are just captioned, given icons or given listeners
     * here.
     */
    public void bindViews(ActivityEditAdminStartpage activity, ScrollView scrollView, LinearLayout totalLayout,
                          LinearLayout editLayout, ImageView editIcon, TextView infoCaption, LinearLayout infoLayout,
                          EditText infoEdit, LinearLayout pageLayout, TextView pageNameCaption, LinearLayout pageNameLayout,
                          EditText pageNameEdit, LinearLayout availableLayout, CheckBox forAndroid, CheckBox forIos,
                          CheckBox useHomePage, LinearLayout typeLayout, TextView typeCaption, RadioGroup typeGroup,
                          RadioButton typeTemplate, RadioButton typeUrl, LinearLayout urlLayout, TextView urlCaption,
                          LinearLayout urlEditLayout, EditText urlEdit, RadioButton typeApp, LinearLayout appLayout,
                          TextView appCaption, LinearLayout appSpinnerLayout, Spinner appSpinner, ImageView appSpinnerImage,
                          LinearLayout startTabLayout, TextView startTabCaption, LinearLayout startTabSpinnerLayout,
                          Spinner startTabSpinner, ImageView startTabSpinnerImage, LinearLayout imageLayout,
                          TextView imageCaption, LinearLayout imageButtonLayout, TextView imageButtonText,
                          LinearLayout imageCancelLayout, ImageView imageCancelImage, LinearLayout fontColorLayout,
                          TextView fontColorCaption, LinearLayout fontColorButtonLayout, TextView fontColorText,
                          LinearLayout linksLayout, LinearLayout addLinkLayout, LinearLayout addLinkButtonLayout,
                          TextView addLinkText) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.editLayout = editLayout;
        this.infoEdit = infoEdit;
        this.pageNameEdit = pageNameEdit;
        this.forAndroid = forAndroid;
        this.forIos = forIos;
        this.useHomePage = useHomePage;
        this.typeTemplate = typeTemplate;
        this.typeUrl = typeUrl;
        this.typeApp = typeApp;
        this.urlLayout = urlLayout;
        this.urlEdit = urlEdit;
        this.appLayout = appLayout;
        this.appSpinner = appSpinner;
        this.startTabSpinner = startTabSpinner;
        this.imageButtonText = imageButtonText;
        this.imageCancelLayout = imageCancelLayout;
        this.fontColorText = fontColorText;
        this.linksLayout = linksLayout;

        editIcon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_main_menu_item_apps"));
        infoCaption.setText("Информация на странице");
        pageNameCaption.setText("Название страницы");
        forAndroid.setText("Доступна в Android");
        forIos.setText("Доступна в iOS");
        useHomePage.setText("Показывать домашнюю страницу");
        typeCaption.setText("Вид страницы");
        typeTemplate.setText("Шаблон со ссылками");
        typeUrl.setText("Страница по адресу");
        typeApp.setText("Страница сервиса");
        urlCaption.setText("Адрес страницы");
        appCaption.setText("Сервис");
        startTabCaption.setText("Вкладка при запуске");
        imageCaption.setText("Фоновое изображение");
        fontColorCaption.setText("Цвет текста");
        addLinkText.setText("Добавить ссылку");
        appSpinnerImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down"));
        startTabSpinnerImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down"));
        imageCancelImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_context_menu_delete"));
        // Runs after the captions are set, so the whole edit layout, captions included, gets the
        // app's text style.
        ViewUtils.applyTextStyle(editLayout, activity);

        // The tab names are read from resources in TAB_CAPTIONS order, which keeps spinner
        // positions aligned with TAB_CODES.
        ArrayList<String> tabs = new ArrayList<>();
        for (int caption : TAB_CAPTIONS) tabs.add(StringUtils.getString(activity, caption));
        startTabSpinner.setAdapter(new StringListAdapter(activity, tabs));
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateTypeViews();
            }
        });
        imageButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        imageCancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing drops any picture picked in this session and marks the stored one for
                // clearing. A later pick sets imageCleared back to false.
                newImage = null;
                imageCleared = true;
                showImageState();
            }
        });
        fontColorButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor();
            }
        });
        addLinkButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLinkRow("", "");
            }
        });
        // The form stays invisible until fill has put the server's values in, so the defaults from
        // the layout are never edited.
        editLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Template mode shows neither the address section nor the service section; each radio button
     * shows only its own section.
     */
    private void updateTypeViews() {
        urlLayout.setVisibility(typeUrl.isChecked() ? View.VISIBLE : View.GONE);
        appLayout.setVisibility(typeApp.isChecked() ? View.VISIBLE : View.GONE);
    }

    /** The first resume loads the settings from the server. */
    public void onResume() {
        // A failed load closes the screen, so loaded stays null only until the first successful
        // fill. The saving check stops a resume during a save from reloading and overwriting the
        // form.
        if (loaded == null && !saving) load();
    }

    private void load() {
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                // A null answer means the request failed. getLastError is read in the same worker
                // so the error text belongs to this request.
                final JSONObject answer = ServiceManager.request("homepage_settings");
                final String error = ServiceManager.getLastError();
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // With no settings there is nothing to edit, so the error is shown and the
                        // screen closes.
                        if (answer == null) {
                            Toast.makeText(activity, "Домашняя страница: " + error, Toast.LENGTH_LONG).show();
                            activity.finish();
                            return;
                        }
                        fill(answer);
                    }
                });
            }
        });
    }

    private void fill(JSONObject answer) {
        // A missing "settings" object becomes an empty one, so every field below falls back to its
        // default.
        JSONObject s = answer.optJSONObject("settings");
        if (s == null) s = new JSONObject();
        infoEdit.setText(s.optString("info"));
        pageNameEdit.setText(s.optString("page_name"));
        // Availability on Android defaults to true. Availability on iOS and "use" default to
        // false.
        forAndroid.setChecked(s.optBoolean("available_android", true));
        forIos.setChecked(s.optBoolean("available_ios"));
        useHomePage.setChecked(s.optBoolean("use"));
        // Any type other than "url" or "app", including a missing one, selects the template.
        String type = s.optString("type", "template");
        typeUrl.setChecked(type.equals("url"));
        typeApp.setChecked(type.equals("app"));
        typeTemplate.setChecked(!type.equals("url") && !type.equals("app"));
        urlEdit.setText(s.optString("url"));
        // Keys and names are rebuilt together from the same array, keeping the index alignment
        // that collect relies on.
        appKeys.clear();
        ArrayList<String> names = new ArrayList<>();
        JSONArray apps = answer.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            appKeys.add(apps.optJSONObject(i).optString("el"));
            names.add(apps.optJSONObject(i).optString("name"));
        }
        appSpinner.setAdapter(new StringListAdapter(activity, names));
        // An unknown or empty app key gives indexOf -1, which is clamped to the first entry. For
        // example, keys [a, b] with app "c" select a.
        appSpinner.setSelection(Math.max(0, appKeys.indexOf(s.optString("app"))));
        // start_tab is looked up in TAB_CODES; an unknown code selects position 0, the first tab.
        int tab = indexOf(ContactsMainMenuActivity.TAB_CODES, s.optString("start_tab"));
        startTabSpinner.setSelection(Math.max(0, tab));
        // The image state is reset on every fill, so a reload discards a pick or removal the user
        // has not saved.
        hasImage = s.optBoolean("image");
        newImage = null;
        imageCleared = false;
        showImageState();
        setFontColor(s.optString("font_color", "#000000"));
        // Old rows are removed first so a reload does not append duplicates.
        linksLayout.removeAllViews();
        JSONArray links = s.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            addLinkRow(links.optJSONObject(i).optString("title"), links.optJSONObject(i).optString("url"));
        }
        updateTypeViews();
        // The snapshot is taken after every widget is set, so an untouched form compares equal.
        // The snapshot is in collect's form (trimmed text, "1"/"0" flags), not the server's form.
        loaded = collect();
        editLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Linear search by equals; returns -1 when the value is absent.
     */
    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) return i;
        }
        return -1;
    }

    private void showImageState() {
        // Three cases. A new pick shows "new image chosen". A stored picture that is not cleared
        // shows "replace". Otherwise it shows "choose". The remove button is visible whenever a
        // picture would be kept or sent.
        boolean shown = newImage != null || (hasImage && !imageCleared);
        imageButtonText.setText(newImage != null ? "Выбрано новое изображение" : shown ? "Заменить изображение" : "Выбрать изображение");
        imageCancelLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * The field and the label take the string as given. If parsing fails, only a warning is logged
     * and the label keeps its previous text colour.
     */
    private void setFontColor(String color) {
        fontColor = color;
        fontColorText.setText(color);
        try {
            fontColorText.setTextColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "colour " + color);
        }
    }

    /** The colour picker with the current text colour; the colour chosen with OK becomes the text colour. */
    private void pickColor() {
        MarkRepresentationController.showColorPicker(activity, fontColorText.getCurrentTextColor(),
                new MarkRepresentationController.ColorSelectedListener() {
                    @Override
                    public void onColorSelected(int status, int colorValue) {
                        // Status 0 is accepted. The mask drops alpha and %06X pads to six hex
                        // digits, so 0xFF3366CC becomes "#3366CC" and 0xFF0000FF becomes
                        // "#0000FF".
                        if (status == 0) setFontColor(String.format("#%06X", colorValue & 0xFFFFFF));
                    }
                });
    }

    /** A link row: its title, its address and a button that removes it. */
    private void addLinkRow(String title, String url) {
        // collect reads rows by child position: index 0 is the title edit and index 1 is the
        // address edit. The remove button must stay third.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        EditText titleEdit = new EditText(activity);
        titleEdit.setHint("Название");
        titleEdit.setText(title);
        EditText urlEdit = new EditText(activity);
        urlEdit.setHint("Адрес");
        urlEdit.setText(url);
        final ImageView remove = new ImageView(activity);
        remove.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_context_menu_delete"));
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the whole row, which is the button's parent, so its title and address
                // leave the links too.
                linksLayout.removeView((View) remove.getParent());
            }
        });
        // Weights 1 and 1.5 split the free width 40% title, 60% address.
        row.addView(titleEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(urlEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f));
        row.addView(remove);
        ViewUtils.applyTextStyle(row, activity);
        linksLayout.addView(row);
    }

    /** The settings as the form shows them (the request's fields). */
    private JSONObject collect() {
        // Every value is stored as a string and checkboxes become "1" or "0", because save sends
        // the fields as string pairs.
        JSONObject p = new JSONObject();
        try {
            p.put("info", infoEdit.getText().toString());
            // The page name and address are trimmed; the info text is sent as typed.
            p.put("page_name", pageNameEdit.getText().toString().trim());
            p.put("available_android", forAndroid.isChecked() ? "1" : "0");
            p.put("available_ios", forIos.isChecked() ? "1" : "0");
            p.put("use", useHomePage.isChecked() ? "1" : "0");
            p.put("type", typeUrl.isChecked() ? "url" : typeApp.isChecked() ? "app" : "template");
            p.put("url", urlEdit.getText().toString().trim());
            int app = appSpinner.getSelectedItemPosition();
            // A position outside appKeys, such as -1 when the spinner is empty, sends an empty
            // key.
            p.put("app", app >= 0 && app < appKeys.size() ? appKeys.get(app) : "");
            int tab = startTabSpinner.getSelectedItemPosition();
            // The spinner position indexes TAB_CODES directly, relying on the shared tab order.
            p.put("start_tab", tab >= 0 ? ContactsMainMenuActivity.TAB_CODES[tab] : "");
            p.put("font_color", fontColor);
            JSONArray links = new JSONArray();
            for (int i = 0; i < linksLayout.getChildCount(); i++) {
                LinearLayout row = (LinearLayout) linksLayout.getChildAt(i);
                String title = ((EditText) row.getChildAt(0)).getText().toString().trim();
                String url = ((EditText) row.getChildAt(1)).getText().toString().trim();
                // Rows with an empty address are dropped; a row with an address but no title is
                // kept with an empty title.
                if (url.length() > 0) links.put(new JSONObject().put("title", title).put("url", url));
            }
            // The links go out as one JSON string inside the flat parameters.
            p.put("links", links.toString());
            // Clearing is sent only when no new picture replaces the old one.
            p.put("image_clear", imageCleared && newImage == null ? "1" : "0");
            // "image" is present only after a pick, so a pick alone makes the form differ from the
            // snapshot.
            if (newImage != null) p.put("image", newImage);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return p;
    }

    private boolean isChanged() {
        // Both sides come from collect, which puts keys in the same sequence, so comparing their
        // strings finds any changed field. It is false before the first load.
        return loaded != null && !collect().toString().equals(loaded.toString());
    }

    /**
     * Sends the settings; when the server takes them the home page is fetched again (the home
     * tab shows it) and the screen closes, otherwise the server's reason is shown.
     */
    private void save() {
        // The JSON is flattened into alternating key and value strings for the request, for
        // example ["info", text, "page_name", name, ...].
        final JSONObject p = collect();
        final ArrayList<String> params = new ArrayList<>();
        for (java.util.Iterator<String> it = p.keys(); it.hasNext(); ) {
            String key = it.next();
            params.add(key);
            params.add(p.optString(key));
        }
        // Set before the request starts, so back presses and message 185 are ignored until the
        // reply arrives.
        saving = true;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = ServiceManager.request("homepage_save", params.toArray(new String[0]));
                final String error = ServiceManager.getLastError();
                // On success the home page is fetched again in the worker, before the UI callback
                // closes the screen.
                if (answer != null) ServiceManager.syncHomepage();
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on both outcomes. After a failure the form keeps its edits and
                        // the user can leave again to retry.
                        saving = false;
                        if (answer == null) {
                            Toast.makeText(activity, "Не сохранено: " + error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(activity, "Домашняя страница сохранена", Toast.LENGTH_SHORT).show();
                        // Refreshing the snapshot makes isChanged false, so finishing does not ask
                        // again.
                        loaded = collect();
                        activity.finish();
                    }
                });
            }
        });
    }

    /**
     * Leaving with changes asks first: save, leave without saving, or stay. True = the screen
     * stays (or closes after saving).
     */
    public boolean handleBackPressed() {
        // During a save, back is swallowed; save closes the screen itself on success.
        if (saving) return true;
        // False lets the caller leave normally when nothing changed.
        if (!isChanged()) return false;
        DialogActivity.showDialog(activity, new MessageDialog("Домашняя страница", "Сохранить изменения?",
                MessageDialog.BUTTON_YES, MessageDialog.BUTTON_NO, MessageDialog.BUTTON_CANCEL), new MessageDialog.AlertDialogListener() {
            @Override
            public void onDialogResult(MessageDialog dialog, int result) {
                // Yes saves, and the screen closes only if the server accepts. No matches the
                // snapshot to the form and closes. Cancel does nothing, so the screen stays.
                if (result == MessageDialog.BUTTON_YES) {
                    save();
                } else if (result == MessageDialog.BUTTON_NO) {
                    loaded = collect();
                    activity.finish();
                }
            }
        }, false);
        // True because the dialog now decides whether the screen closes.
        return true;
    }

    public void onBackIconClick() {
        // The bar's back icon follows the same rules as the hardware back button.
        if (!handleBackPressed()) activity.finish();
    }

    /**
     * The home page changed on the server (message 185): an untouched form shows the new settings.
     */
    public boolean handleMessage(Message msg) {
        // Reloads only a loaded, unchanged form that is not being saved, so the user's edits are
        // never overwritten. In every other case it returns false.
        if (msg.what == 185 && loaded != null && !isChanged() && !saving) {
            load();
            return true;
        }
        return false;
    }

    private void pickImage() {
        // Below API 33 reading storage needs READ_EXTERNAL_STORAGE; from 33 on the picker opens
        // directly.
        if (Build.VERSION.SDK_INT < 33 && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns here; a granted result re-enters pickImage through
            // onRequestPermissionsResult.
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        BaseActivity.startActivityForResultSafe(activity, intent, REQUEST_IMAGE, "editHome:image");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty result array, does nothing.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage();
        }
    }

    /** The chosen picture is read and sent with the settings. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests, cancelled picks and results without a URI are ignored.
        if (requestCode != REQUEST_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The whole file is read into memory in 8 KB chunks and Base64-encoded without line
        // breaks, so it fits in one request parameter.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            newImage = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            // A new pick overrides an earlier removal.
            imageCleared = false;
        } catch (Exception e) {
            Logger.error(TAG, "picture " + uri, e);
            Toast.makeText(activity, "Не удалось прочитать изображение", Toast.LENGTH_LONG).show();
        }
        // The label and the remove button are refreshed on success and on failure.
        showImageState();
    }

    /** A new screen size: the form is laid out again. */
    public void onConfigurationChanged() {
        scrollView.requestLayout();
    }
}
