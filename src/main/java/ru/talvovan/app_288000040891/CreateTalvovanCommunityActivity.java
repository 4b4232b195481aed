/*
 * Runs a multi-step screen that creates a community: the user picks a kind, fills in a form (name,
 * description, optional contacts, parent, access mode, logo) and then sees a result page with
 * rename, invite and finish actions. setStep switches between three scroll panes (type choice,
 * form, done) and keeps communityId and communityName in line with the visible pane. Pressing OK
 * turns the form into a string map through buildCreateParams and hands it, with the chosen logo,
 * to CreateCommunityTask. That task posts a multipart request off the main thread, reads the JSON
 * reply through parseResponse3 and, on success, writes the new id and minitel back into the
 * activity before moving it to step 2. The logo comes from a popup menu that opens camera or
 * gallery intents; onActivityResult then fills logoUri, logoPath and the preview.
 */
package ru.talvovan.app_288000040891;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.about.FontSettings;

import app.build.BuildFlavor;

import app.config.AppConfig;

import model.Element;

import app.access.AccessChecker;

import app.text.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.animation.BackgroundTask;
import app.animation.ApiEndpoints;
import app.animation.BundleUtils;
import app.animation.ConnectionConfigurator;
import app.animation.DisplayUtils;
import app.animation.DrawableHelper;
import app.animation.ImagePicker;
import app.animation.JsonUtils;
import app.animation.LinkMovementProvider;
import app.animation.Logger;
import app.animation.MultipartWriter;
import app.animation.ResourceUtils;
import app.animation.TempFileCleaner;
import app.animation.ViewUtils;
import core.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000040891.utils.CameraUtils;

/**
 * Besides the view references, the activity keeps the current logo choice in logoUri and logoPath
 * (both null when there is none) and the created community in communityId and communityName.
 * onClick handles every view that onCreate registers with this listener.
 */
public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Performs one create request. onPreExecute resets every result field, and doInBackground
     * leaves errorMessage empty only when the reply carried a valid id and minitel, so
     * onPostExecute treats an empty errorMessage as success. The task holds the activity and
     * checks that it is alive before touching it.
     */
    public static class CreateCommunityTask extends BackgroundTask {
        /**
         * Decides whether onPostExecute may touch the UI, using BaseActivity.isAlive on the stored
         * activity; if the user left the screen mid-request, the result is dropped silently.
         */
        @Override
        public boolean isActivityAvailable() {
            return BaseActivity.isAlive(activity);
        }

        /**
         * Full endpoint address; it is also used in every warning line so failures can be traced
         * to a request.
         */
        private String url = null;
        private CreateTalvovanCommunityActivity activity = null;
        /**
         * Text form fields in name to value pairs; entries with a null key or value are skipped
         * when the body is written.
         */
        private HashMap<String, String> params = null;
        /**
         * A non-empty value here opens a TempFileCleaner session around the upload; it plays no
         * other part in the request.
         */
        private String logoPath = null;
        /**
         * Content Uri of the logo; the photo part is attempted only when both this and logoName
         * are non-null.
         */
        private Uri logoUri = null;
        /**
         * Its lowercase form decides the upload format (PNG when it contains "png", JPEG
         * otherwise), and it is passed to MultipartWriter.writeFile along with the stream.
         */
        private String logoName = null;
        /**
         * An empty string means success; each failure path stores a user-facing message here,
         * which onPostExecute shows in a toast.
         */
        private String errorMessage = "";
        /**
         * Used only inside log messages, to tell which operation failed.
         */
        private String actionName = "";

        public CreateCommunityTask(CreateTalvovanCommunityActivity activity, String url, Uri logoUri, String logoName, HashMap<String, String> commonParams, String logoPath, String actionName) {
            this.activity = activity;
            this.url = url;
            this.logoUri = logoUri;
            this.logoName = logoName;
            params = commonParams;
            this.logoPath = logoPath;
            this.actionName = actionName;
        }

        /**
         * -1 marks "no id yet"; success requires a parsed id of 0 or more.
         */
        private int resultId = -1;
        /**
         * Name returned by the server for the new community; success requires it to be non-null
         * and non-empty.
         */
        private String minitel = null;

        /**
         * Clears the result fields before the background work starts, so values from an earlier
         * run cannot reach onPostExecute as a false success.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            resultId = -1;
            minitel = null;
        }

        /**
         * Builds a multipart POST: it writes the non-null form fields, optionally a compressed
         * logo part, then the closing boundary, and reads the response code. A 200 reply with a
         * JSON body is parsed; any failure (no fields, empty body, server error text, missing id
         * or minitel, non-200 code, IOException) ends as a message in errorMessage.
         */
        @Override
        protected Void doInBackground(Void... args) {
            // TempFileCleaner.begin runs only for a non-empty path, while the finally block calls
            // TempFileCleaner.end on every path.
            if (logoPath != null && logoPath.length() > 0) {
                TempFileCleaner.begin(logoPath);
            }
            try {
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                // Applies the shared connection settings before the POST-specific ones below.
                ConnectionConfigurator.configure(conn);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                // The boundary embeds the current time in milliseconds, so each request gets a
                // different separator; the Content-Type header must name exactly the same string
                // that MultipartWriter writes into the body.
                String boundary = String.format("----bimv%scbca%d", "1.11.77.3", System.currentTimeMillis());
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream request = new DataOutputStream(conn.getOutputStream());
                // A null or empty map writes nothing, and the error "no information field was set"
                // is reported without reading a response.
                if (params != null && params.size() > 0) {
                    boolean first = true;
                    int i = 0;
                    MultipartWriter.writeStart(request, boundary);
                    // Each written field passes !first, so the writer knows whether a separator
                    // must come before it; i counts how many fields were actually written.
                    for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, String> entry = it.next();
                        String name = entry.getKey();
                        String value = entry.getValue();
                        if (name != null && value != null) {
                            MultipartWriter.writeField(request, boundary, name, StringUtils.encode(value), !first);
                            first = false;
                            i = i + 1;
                        }
                    }
                    // When every entry had a null key or value, nothing usable was written and no
                    // response is read. Maps from buildCreateParams always include is_company and
                    // closed_community, so this case does not arise from that caller.
                    if (i == 0) {
                        errorMessage = "Пустые значения в информационных полях - отмена отправки";
                    } else if (logoUri == null || logoName == null) {
                        MultipartWriter.writeEnd(request, boundary);
                        // getResponseCode finishes the upload and blocks until the server answers.
                        int respCode = conn.getResponseCode();
                        if (respCode == 200) {
                            String respData = StringUtils.readStream(conn.getInputStream());
                            if (respData == null || respData.length() == 0) {
                                errorMessage = "Не удалось получить ответ";
                                Logger.warn("CBCA", String.format("error %s, empty response, url=%s", actionName, url));
                                Logger.logErrorResponse(conn);
                            } else {
                                // parseResponse3 turns the JSON into "error", "id", "minitel" and
                                // "photo_id" strings; a map left empty by a parse failure has no
                                // minitel, so it fails the format check below.
                                HashMap<String, String> hmResp = CreateTalvovanCommunityActivity.parseResponse3(respData);
                                String respErrorMessage = hmResp.get("error");
                                // With no error text, success also needs an id of 0 or more and a
                                // non-empty minitel. For example, a company object with id "17"
                                // and minitel "club" passes when parseIntOr yields 17, while a
                                // missing minitel gives "Unknown response format".
                                if (respErrorMessage == null || respErrorMessage.length() <= 0) {
                                    String idStr = hmResp.get("id");
                                    this.minitel = hmResp.get("minitel");
                                    this.resultId = StringUtils.parseIntOr(idStr, -1);
                                    if (this.resultId < 0 || this.minitel == null || this.minitel.length() <= 0) {
                                        errorMessage = "Неизвестный формат ответа";
                                        Logger.warn("CBCA", String.format("error %s, url=%s, wrong response format=%s", actionName, url, respData));
                                    }
                                } else {
                                    // The server's own error text is mapped to a short Russian
                                    // message through translateErrorText, and the raw text goes to
                                    // the log.
                                    errorMessage = CreateTalvovanCommunityActivity.translateErrorText(respErrorMessage);
                                    Logger.warn("CBCA", String.format("error %s, url=%s, error in response=%s, response=%s", actionName, url, respErrorMessage, respData));
                                }
                            }
                        } else {
                            // Any status other than 200 counts as a connection error;
                            // logErrorResponse records the connection's error details.
                            errorMessage = "Ошибка соединения с сервером";
                            Logger.warn("CBCA", String.format("error code=%d url=%s", Integer.valueOf(respCode), url));
                            Logger.logErrorResponse(conn);
                        }
                    } else {
                        // Logo branch. photoAttached becomes true only after a photo part was
                        // written, and it later decides whether a missing photo_id is worth a
                        // warning.
                        boolean photoAttached = false;
                        try {
                            ContentResolver contentResolver = activity.getContentResolver();
                            if (contentResolver != null) {
                                InputStream is = contentResolver.openInputStream(logoUri);
                                String photoFileName = String.format("avatar.%s", "png");
                                Bitmap.CompressFormat photoFormat = Bitmap.CompressFormat.JPEG;
                                // The format follows the logo name, ignoring case: "IMG_1.PNG"
                                // gives PNG and the file name avatar.png, while "photo.jpeg" or a
                                // name with no extension gives JPEG and avatar.jpg.
                                if (logoName.toLowerCase().contains("png")) {
                                    photoFormat = Bitmap.CompressFormat.PNG;
                                } else {
                                    photoFileName = String.format("avatar.%s", "jpg");
                                }
                                // The image is re-encoded through DisplayUtils.compressImage with
                                // the bound 1600; if that returns null, no photo part is written
                                // but the request still goes out.
                                InputStream scaledStream = DisplayUtils.compressImage(is, 1600, photoFormat);
                                if (scaledStream != null) {
                                    MultipartWriter.writeFile(request, boundary, String.format("Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"", photoFileName), logoName, scaledStream, !first);
                                    photoAttached = true;
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while reading or compressing the logo is only logged, so
                            // the community is still created, just without a photo.
                            Logger.logException(e);
                            Logger.warn("CBCA", "!!! error when adding logo to post request -> " + e.getMessage());
                        }
                        // The closing boundary has to come after the optional photo part, which is
                        // why it is written here and not before the branch.
                        MultipartWriter.writeEnd(request, boundary);
                        int respCode2 = conn.getResponseCode();
                        if (respCode2 == 200) {
                            String respData2 = StringUtils.readStream(conn.getInputStream());
                            if (respData2 == null || respData2.length() == 0) {
                                errorMessage = "Не удалось получить ответ";
                                Logger.warn("CBCA", String.format("error %s, empty response, url=%s", actionName, url));
                                Logger.logErrorResponse(conn);
                            } else {
                                HashMap<String, String> hmResp2 = CreateTalvovanCommunityActivity.parseResponse3(respData2);
                                String respErrorMessage2 = hmResp2.get("error");
                                if (respErrorMessage2 == null || respErrorMessage2.length() <= 0) {
                                    String idStr2 = hmResp2.get("id");
                                    this.minitel = hmResp2.get("minitel");
                                    this.resultId = StringUtils.parseIntOr(idStr2, -1);
                                    // A missing or non-positive photo_id after an attached photo
                                    // is only logged; creation still counts as successful when id
                                    // and minitel are valid.
                                    if (photoAttached) {
                                        int photoId2 = StringUtils.parseIntOr(hmResp2.get("photo_id"), -1);
                                        if (photoId2 <= 0) {
                                            Logger.warn("CBCA", String.format("error %s, photo for id=%d < 0, not loaded, url=%s", actionName, this.resultId, url));
                                        }
                                    }
                                    // Same success rule as the text-only branch: an id of 0 or
                                    // more and a non-empty minitel.
                                    if (this.resultId < 0 || this.minitel == null || this.minitel.length() <= 0) {
                                        errorMessage = "Неизвестный формат ответа";
                                        Logger.warn("CBCA", String.format("error %s, url=%s, wrong response format=%s", actionName, url, respData2));
                                    }
                                } else {
                                    errorMessage = CreateTalvovanCommunityActivity.translateErrorText(respErrorMessage2);
                                    Logger.warn("CBCA", String.format("error %s, url=%s, error in response=%s, response=%s", actionName, url, respErrorMessage2, respData2));
                                }
                            }
                        } else {
                            errorMessage = "Ошибка соединения с сервером";
                            Logger.warn("CBCA", String.format("error code=%d url=%s", Integer.valueOf(respCode2), url));
                            Logger.logErrorResponse(conn);
                        }
                    }
                } else {
                    errorMessage = "Не задано ни одно из информационных полей";
                }
            } catch (IOException e2) {
                // Catches failures in opening, writing or reading the connection; the user message
                // gets the suffix from AppConfig.debugText added to it.
                Logger.logException(e2);
                Logger.error("CBCA", String.format("exception sending %s url=%s", actionName, url), e2);
                errorMessage = "Ошибка отправки" + AppConfig.debugText(" - не удалось сделать запрос на сервер");
            } finally {
                // Runs on every path, including the early error cases that never read a response.
                TempFileCleaner.end();
            }
            // The new channel is fetched before the done screen shows, so its page can open.
            if (errorMessage.length() == 0) ServiceManager.syncChannels();
            return null;
        }

        /**
         * On success, stores minitel as communityName and resultId as communityId before calling
         * setStep(2, -1). setStep needs both to be valid, and the checks in doInBackground ensure
         * that. On failure, only a long toast with errorMessage is shown, and the form stays as it
         * was.
         */
        @Override
        protected void onPostExecute(Void v) {
            if (isActivityAvailable()) {
                if (errorMessage.length() == 0) {
                    activity.communityName = minitel;
                    activity.communityId = resultId;
                    activity.setStep(2, -1);
                } else {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Spinner adapter for parent communities. Each row is the simple_spinner_item TextView showing
     * Element.getName on white at the text size given to the constructor; every row reports itself
     * as enabled.
     */
    public static class CommunitySpinnerAdapter extends ArrayAdapter<Element> {
        private Context context = null;
        private float textSize;

        public CommunitySpinnerAdapter(Context context, int resource, ArrayList<Element> list, float textSz) {
            super(context, resource, list);
            this.textSize = textSz;
            this.context = context;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows differ from the closed view: they may wrap over several lines instead
            // of ending in an ellipsis, and they get 5dp of top and bottom padding with the left
            // padding set to zero.
            Element item = getItem(position);
            if (item == null) {
                return convertView;
            }
            if (convertView == null) {
                convertView = BaseActivity.getInflater(context).inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView text = (TextView) convertView;
            convertView.setBackgroundColor(Color.WHITE);
            text.setEllipsize(null);
            text.setSingleLine(false);
            text.setText(item.getName());
            // The padding is converted from dp so that row height grows with screen density.
            int pi5 = ViewUtils.dpToPx(5.0F, getContext());
            ViewUtils.applyTextStyle(text, getContext());
            text.setPadding(0, pi5, text.getPaddingRight(), pi5);
            // Text size is applied last so that it overrides whatever size applyTextStyle set.
            ViewUtils.setTextSize(text, this.textSize);
            return convertView;
        }

        /**
         * Closed-spinner view: the selected item's name on white, with ellipsizing turned off;
         * unlike dropdown rows, single-line mode is left as the layout defines it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Element item = getItem(position);
            if (item == null) {
                return convertView;
            }
            if (convertView == null) {
                convertView = BaseActivity.getInflater(context).inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView text = (TextView) convertView;
            text.setText(item.getName());
            convertView.setBackgroundColor(Color.WHITE);
            text.setEllipsize(null);
            ViewUtils.applyTextStyle(text, getContext());
            ViewUtils.setTextSize(text, this.textSize);
            return convertView;
        }
    }

    /**
     * Maps a type index to its API address: 0 creates a community, 1 creates inside a community, 2
     * invites users; any other value gives null, which onClick turns into a toast.
     */
    public static String getEndpointForType(int typeResourceId) {
        switch (typeResourceId) {
            case 0:
                return ApiEndpoints.createCommunityUrl();
            case 1:
                return ApiEndpoints.createInCommunityUrl();
            case 2:
                return ApiEndpoints.inviteUsersUrl();
            default:
                return null;
        }
    }

    /**
     * Matches known fragments in the server error text, ignoring case, and returns Russian
     * messages. For example, a JSON array error rendered as ["empty title"] contains "empty title"
     * and yields "No name given"; null or empty input gives "Unknown error".
     */
    public static String translateErrorText(String errorText) {
        if (errorText == null || errorText.length() == 0) {
            return "Неизвестная ошибка";
        }
        String errorText2 = errorText.toLowerCase();
        if (errorText2.contains("invalid user")) {
            return "Неверно задан пользователь";
        }
        if (errorText2.contains("empty title")) {
            return "Не задано название";
        }
        if (errorText2.contains("failed to create community or organization")) {
            return "Не удалось создать сообщество";
        }
        // Unrecognised texts are logged in lowercase, then fall back to the generic message.
        Logger.warn("CBCA", String.format("invalidateErrorText > %s", errorText2));
        return "Неизвестная ошибка";
    }

    /**
     * A negative value means "not computed yet"; getDropdownWidth fills it on first use and reuses
     * it afterwards.
     */
    private float dropdownWidth = -1.0f;
    /**
     * Caption labels of the form; updateTextWidths gives them all one common width so the input
     * fields line up.
     */
    private ArrayList<TextView> textViews = new ArrayList<>();
    private float textSize = 0.0f;
    private float buttonTextSize = 0.0f;
    /**
     * Real path of the chosen logo, set together with logoUri in onActivityResult and cleared by
     * resetForm or the delete action.
     */
    private String logoPath = null;
    private Uri logoUri = null;
    /**
     * Creates a target file, turns it into a Uri and starts the camera so that it writes into that
     * Uri. Each failure (no file, no Uri, no camera app) is logged and shown as a toast.
     */
    private void openCamera() {
        Logger.info("CBCA", "before openCamera");
        // 5556 is also the request code below, and requestCodeToSource maps that code to the
        // camera source 2.
        File file = CameraUtils.createImageFile(5556);
        if (file == null) {
            Logger.error("CBCA", "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }
        Uri tmpUri = CameraUtils.getUriForFile(file);
        if (tmpUri != null) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            boolean supportsIntent = false;
            // From API 30 the camera app may be invisible to resolveActivity, so it is assumed present
            if (Logger.isSdkAtLeast(30)) {
                supportsIntent = true;
            }
            if (!supportsIntent) {
                supportsIntent = intent.resolveActivity(getPackageManager()) != null;
            }
            try {
                if (supportsIntent) {
                    // "output" is the MediaStore EXTRA_OUTPUT key, so the camera stores the full
                    // image at tmpUri instead of returning a thumbnail.
                    intent.putExtra("output", tmpUri);
                    startActivityForResultSafe(this, intent, 5556, "cbca:openCamera");
                    return;
                }
                Logger.error("CBCA", "! openCamera failed !");
                Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        } else {
            Logger.error("CBCA", "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers a chooser for GET_CONTENT with a PICK intent added as an extra entry, so both
     * document providers and gallery apps appear; request code 50 maps to the gallery source 1.
     */
    private void openGallery() {
        Logger.info("CBCA", "before openGallery");
        Intent getIntent = new Intent("android.intent.action.GET_CONTENT");
        getIntent.setType("image/*");
        Intent pickIntent = new Intent("android.intent.action.PICK");
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(getIntent, "Выбрать изображение");
        chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{pickIntent});
        startActivityForResultSafe(this, chooserIntent, 50, "cbca:openGallery");
    }

    /**
     * Reads a create reply into a flat map. "error" holds a string error as is, a non-empty array
     * or an object as its JSON text, and otherwise "". "id", "minitel" and "photo_id" come from
     * the "company" object, or are "" when there is none.
     */
    public static HashMap<String, String> parseResponse3(String responseText) {
        String errorMessage;
        HashMap<String, String> result = new HashMap<>();
        try {
            JSONObject jdata = new JSONObject(responseText);
            // The server reports errors under either "error" or "errors"
            Object oError = JsonUtils.opt(jdata, "error", null);
            if (oError == null) {
                oError = JsonUtils.opt(jdata, "errors", null);
            }
            if (oError != null) {
                if (oError instanceof String) {
                    errorMessage = StringUtils.orDefault((String) oError, "");
                } else if (oError instanceof JSONArray) {
                    JSONArray jarr = (JSONArray) oError;
                    if (jarr.length() > 0) {
                        errorMessage = jarr.toString();
                    } else {
                        errorMessage = "";
                    }
                } else if (oError instanceof JSONObject) {
                    errorMessage = ((JSONObject) oError).toString();
                } else {
                    errorMessage = "";
                }
            } else {
                errorMessage = "";
            }
            // The error is stored before the company is read, so a reply holding only an error
            // still gives the caller the "error" key.
            result.put("error", errorMessage);
            JSONObject jObjUserData = JsonUtils.getObject(jdata, "company", null);
            if (jObjUserData != null) {
                result.put("id", JsonUtils.getString(jObjUserData, "id", ""));
                result.put("minitel", JsonUtils.getString(jObjUserData, "minitel", ""));
                result.put("photo_id", JsonUtils.getString(jObjUserData, "photo_id", ""));
            } else {
                result.put("id", "");
                result.put("minitel", "");
                result.put("photo_id", "");
            }
        } catch (Exception e) {
            // On invalid JSON the map may be empty or partly filled; the caller then finds no
            // minitel and reports an unknown response format.
            Logger.error("CBCA", "error parseResponse()=" + responseText, e);
        }
        return result;
    }

    private LinearLayout orgTypeLayout;
    private LinearLayout communityTypeLayout;
    private LinearLayout newTypeLayout;
    private TextView orgTypeText;
    private TextView communityTypeText;
    private TextView newTypeText;
    private LinearLayout parentLayout;
    private LinearLayout innerOrgLayout;
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout siteLayout;
    private Spinner parentSpinner;
    private CommunitySpinnerAdapter communityAdapter;
    private ArrayList<Element> parentItems = new ArrayList<>();
    private ScrollView chooseTypeScrollView;
    private ScrollView formScrollView;
    private EditText nameEditText;
    private EditText descriptionEditText;
    private EditText phoneEditText;
    private EditText emailEditText;
    private EditText siteEditText;
    private TextView parentTextView;
    private TextView innerOrgTitleTextView;
    private TextView nameTextView;
    private TextView descriptionTextView;
    private TextView phoneTextView;
    private TextView emailTextView;
    private TextView siteTextView;
    private TextView logoTextView;
    private TextView participantsTextView;
    private TextView participantsEmptyTextView;
    private TextView logoLoadText;
    private TextView okText;
    private TextView cancelText;
    private CheckBox participantsClosedCheckBox;
    private RadioButton participantsFreeRadio;
    private RadioButton participantsConfirmRadio;
    private RadioGroup participantsRadioGroup;
    private LinearLayout logoPreviewLayout;
    private ImageView logoPreviewImg;
    private TextView logoPreviewDeleteText;
    private ScrollView doneScrollView;
    private TextView doneUrlText;
    private TextView doneChangeNameCaption;
    private TextView doneInviteCaption;
    private Button doneBtnNameChange;
    private Button doneBtnInvite;
    private Button doneBtnEnd;

    /**
     * Skips null keys and values without error; an empty string is still stored, so blank form
     * fields are sent as empty values.
     */
    public void putIfNotNull(HashMap<String, String> hm, String key, String value) {
        if (hm == null) {
            return;
        }
        if (key == null || value == null) {
        } else {
            hm.put(key, value);
        }
    }

    /**
     * Returns the trimmed text of the field, or null when the field or its Editable is null or
     * reading it throws; putIfNotNull then leaves that key out.
     */
    public String getTrimmedText(EditText et) {
        String result = null;
        if (et != null) {
            try {
                Editable editableTrimmedText = et.getEditableText();
                if (editableTrimmedText != null) {
                    return StringUtils.trim(editableTrimmedText.toString());
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Computed once as 0.85 times the font setting (20 gives 17) and passed to the parent spinner
     * adapter as its text size.
     */
    public float getDropdownWidth() {
        if (dropdownWidth < 0.0f) {
            dropdownWidth = FontSettings.getTextSize() * 0.85f;
        }
        return dropdownWidth;
    }

    /**
     * Measures the label with -2 for both measure specs and returns the measured width; null gives
     * 0.
     */
    public int measureTextWidth(TextView tv) {
        if (tv == null) {
            return 0;
        }
        tv.measure(-2, -2);
        return tv.getMeasuredWidth();
    }

    /**
     * Returns the widest measured label, capped at maxWidth. With widths 120, 300 and 500 and a
     * cap of 349, the scan stops at 500 and returns 349. An empty list or all-zero widths also
     * give maxWidth.
     */
    public int fitTextWidth(int maxWidth) {
        int resWidth = 0;
        int i = 0;
        while (true) {
            if (i >= textViews.size()) {
                break;
            }
            TextView tv = textViews.get(i);
            int width = measureTextWidth(tv);
            if (width > resWidth) {
                resWidth = width;
                if (resWidth >= maxWidth) {
                    resWidth = maxWidth;
                    break;
                }
            }
            i++;
        }
        if (resWidth <= 0) {
            resWidth = maxWidth;
        }
        return resWidth;
    }

    /**
     * Changes only an existing LayoutParams object; a view without one keeps its size.
     */
    public void setViewWidth(TextView tvw, int desiredTextWidth) {
        if (tvw == null) {
            return;
        }
        ViewGroup.LayoutParams dlp = tvw.getLayoutParams();
        if (dlp != null) {
            dlp.width = desiredTextWidth;
            tvw.setLayoutParams(dlp);
        }
    }

    /**
     * Labels get up to 9/24 of the screen width minus 10dp on each side. On a 1080px-wide screen
     * that is 405px minus twice the dp value, and the widest label up to that limit becomes the
     * width of every label.
     */
    public void updateTextWidths() {
        Point displaySize = getScreenSize();
        int width = (displaySize.x * 9) / 24;
        int width2 = ViewUtils.dpToPx(10.0F, this);
        int maxPosibleWidth = fitTextWidth(width - (width2 * 2));
        for (int i = 0; i < textViews.size(); i++) {
            setViewWidth(textViews.get(i), maxPosibleWidth);
        }
    }

    /**
     * Recolours the rounded background of a type tile with the primary colour and sets 11.5dp of
     * top and bottom padding. If the background is not a GradientDrawable, the exception is
     * swallowed and the tile keeps its look and padding.
     */
    public void styleTypeLayout(LinearLayout layout) {
        if (layout == null) {
            return;
        }
        try {
            // The drawable is copied through its constant state and mutated, so changing its
            // colour does not recolour other views that share the same resource.
            Drawable backDr = layout.getBackground().getConstantState().newDrawable().mutate();
            int layoutBgColor = ResourceUtils.getColor(this, R.color.colorPrimary);
            ((GradientDrawable) backDr).setColor(layoutBgColor);
            DrawableHelper.setBackground(layout, backDr);
            int pi12 = ViewUtils.dpToPx(11.5f, this);
            layout.setPadding(layout.getPaddingLeft(), pi12, layout.getPaddingRight(), pi12);
        } catch (Exception e) {
        }
    }

    /**
     * Applies the shared text style at the given size, then forces black text; later calls may
     * override the colour.
     */
    public void styleTextView(TextView tv, float textSize) {
        if (tv == null) {
            return;
        }
        ViewUtils.applyTextStyle(tv, this, textSize);
        tv.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Runs the base styling first, so the colour given here replaces the black set by
     * styleTextView.
     */
    public void styleColoredText(TextView tv, float textSize, String textColor) {
        styleTextView(tv, textSize);
        tv.setTextColor(Color.parseColor(textColor));
    }

    /**
     * Turns a TextView into a rounded, coloured, centred button with white text at buttonTextSize.
     * Weight 1 with wrap-content size lets buttons placed side by side in a LinearLayout share the
     * spare width.
     */
    public void styleActionButton(TextView tv, String hexColor) {
        if (tv == null || hexColor == null) {
            return;
        }
        styleTextView(tv, buttonTextSize);
        Drawable tvDr = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (tvDr != null) {
            DrawableHelper.setBackground(tv, tvDr);
            // The background is set first and then copied and mutated, so the colour change
            // affects only this view and not the shared drawable resource.
            Drawable backDrawable = tv.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) backDrawable).setColor(Color.parseColor(hexColor));
            DrawableHelper.setBackground(tv, backDrawable);
        }
        // 17 is Gravity.CENTER.
        tv.setGravity(17);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.weight = 1.0f;
        int pi10 = ViewUtils.dpToPx(10.0F, this);
        tv.setPadding(0, pi10, 0, pi10);
        tv.setLayoutParams(lp);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Styles a real Button the same way as styleActionButton. compactPadding picks the less
     * rounded drawable and negative vertical padding, and fillWidth adds a weight of 1.
     */
    public void styleButton(Button btn, String hexColor, boolean fillWidth, boolean compactPadding) {
        if (btn == null || hexColor == null) {
            return;
        }
        ViewUtils.applyTextStyle(btn, this);
        ViewUtils.setTextSize(btn, buttonTextSize);
        btn.setAllCaps(false);
        Drawable btnDr = ResourceUtils.getDrawable(this, !compactPadding ? R.drawable.create_talvovan_community_btn_more_rounded : R.drawable.create_talvovan_community_btn_rounded);
        if (btnDr != null) {
            DrawableHelper.setBackground(btn, btnDr);
            Drawable backDrawable = btn.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) backDrawable).setColor(Color.parseColor(hexColor));
            DrawableHelper.setBackground(btn, backDrawable);
        }
        if (compactPadding) {
            // Negative vertical padding of 30px draws the text into the background's edge area,
            // making the button lower.
            btn.setPadding(0, -30, 0, -30);
        }
        btn.setGravity(17);
        if (fillWidth) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.weight = 1.0f;
            btn.setLayoutParams(lp);
        }
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        btn.setIncludeFontPadding(false);
    }

    /**
     * Styles the done pane and sets its captions and button labels. Only the finish button gets
     * the green rounded background; the other two keep their layout backgrounds and only get white
     * text.
     */
    public void styleButtons() {
        TextView tv = doneUrlText;
        if (tv != null) {
            styleTextView(tv, textSize);
        }
        TextView tv2 = doneChangeNameCaption;
        if (tv2 != null) {
            styleTextView(tv2, textSize);
        }
        TextView tv3 = doneInviteCaption;
        if (tv3 != null) {
            styleTextView(tv3, textSize);
            doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }
        Button button = doneBtnNameChange;
        if (button != null) {
            ViewUtils.applyTextStyle(button, this, textSize);
            doneBtnNameChange.setTextColor(Color.parseColor("#FFFFFF"));
            doneBtnNameChange.setText("Выбрать");
            doneBtnNameChange.setAllCaps(false);
        }
        Button button2 = doneBtnInvite;
        if (button2 != null) {
            ViewUtils.applyTextStyle(button2, this, textSize);
            doneBtnInvite.setTextColor(Color.parseColor("#FFFFFF"));
            doneBtnInvite.setText("Пригласить");
            doneBtnInvite.setAllCaps(false);
        }
        Button button3 = doneBtnEnd;
        if (button3 != null) {
            ViewUtils.applyTextStyle(button3, this, textSize);
            styleButton(doneBtnEnd, "#00B300", false, false);
            doneBtnEnd.setText("Завершить создание сообщества");
        }
    }

    /**
     * Turns a picker result into a source for ImagePicker: 50 (gallery) gives 1, 5556 (camera)
     * gives 2, and a cancelled result or any other code gives -1.
     */
    public int requestCodeToSource(int requestCode, int resultCode) {
        if (resultCode != RESULT_OK) {
            return -1;
        }
        if (requestCode == 50) {
            return 1;
        }
        if (requestCode == 5556) {
            return 2;
        }
        return -1;
    }

    /**
     * Handles two kinds of results. Code 51 brings a new name back from the rename screen. Picker
     * codes bring an image, which is decoded, scaled to fit the screen and shown as the logo
     * preview while its Uri and path are kept for the upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The rename screen returns the name under "new_community_name"; only a non-empty name
        // refreshes the done pane.
        if (requestCode == 51) {
            if (data != null && resultCode == RESULT_OK) {
                String newName = BundleUtils.getString(data, "new_community_name", "");
                if (newName.length() > 0) {
                    showCreatedCommunity(newName);
                }
            }
            return;
        }
        int src = requestCodeToSource(requestCode, resultCode);
        if (src <= 0) {
            return;
        }
        HashMap<Object, String> selectedItem = new HashMap<>();
        // ImagePicker fills the map with one Uri to real-path entry; the camera flag is true only
        // for source 2. A negative result means no usable image was found.
        if (ImagePicker.parseResult(this, selectedItem, data, src == 2, 5556) < 0) {
            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
            return;
        }
        Uri imageUri = (Uri) selectedItem.keySet().iterator().next();
        String imageRealPath = selectedItem.get(imageUri);
        if (imageUri == null || imageRealPath == null) {
            return;
        }
        try {
            InputStream is = getContentResolver().openInputStream(imageUri);
            Bitmap resourceBitmap = BitmapFactory.decodeStream(is);
            // The longer side is scaled down to the longer screen side while keeping the aspect
            // ratio. On a 1080x2340 screen, a 4000x3000 photo becomes 2340x1755, since
            // 2340*3000/4000 is 1755.
            int maxDim = Math.max(ResourceUtils.getScreenSize().height, ResourceUtils.getScreenSize().width);
            // Scale down so the longer side fits the screen
            if (Math.max(resourceBitmap.getHeight(), resourceBitmap.getWidth()) > maxDim) {
                int w;
                int h;
                if (resourceBitmap.getWidth() > resourceBitmap.getHeight()) {
                    w = maxDim;
                    h = (maxDim * resourceBitmap.getHeight()) / resourceBitmap.getWidth();
                } else {
                    w = (maxDim * resourceBitmap.getWidth()) / resourceBitmap.getHeight();
                    h = maxDim;
                }
                resourceBitmap = Bitmap.createScaledBitmap(resourceBitmap, w, h, true);
            }
            // logoPath and logoUri change only after the image was decoded; any exception leaves
            // the previous logo choice and preview in place.
            if (resourceBitmap != null) {
                Drawable logoPreviewDr = new BitmapDrawable(getResources(), resourceBitmap);
                this.logoPath = imageRealPath;
                this.logoUri = imageUri;
                if (logoLoadText != null) {
                    logoLoadText.setVisibility(8);
                }
                if (logoPreviewLayout != null) {
                    if (logoPreviewImg != null) {
                        logoPreviewImg.setImageDrawable(logoPreviewDr);
                    }
                    logoPreviewLayout.setVisibility(0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * From the form, Back returns to the type choice, except in the inner-organization flavor
     * where the form is the first step and Back leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (formScrollView.getVisibility() == 0 && !BuildFlavor.isInnerOrganization()) {
            setStep(0, -1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches the clicks registered in onCreate: type tiles, OK and Cancel, logo add and
     * delete, and the three done-pane buttons. Unknown ids are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // The three type tiles share one path; typeIdToPosition gives 0 for organization, 1
            // for community and -1 for the new type, which decides which parent list setStep
            // loads.
            case R.id.talvovanCreateCommnunityInOrgTypeText:
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
            case R.id.talvovanCreateCommnunityNewTypeText:
                setStep(1, typeIdToPosition(view.getId()));
                return;
            case R.id.talvovanCreateCommunityOkText:
                // Only endpoint type 0 is used here; an empty address stops creation with a toast.
                String endpointUrl = getEndpointForType(0);
                if (endpointUrl == null || endpointUrl.length() == 0) {
                    Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Starts the upload with the endpoint completed by StringUtils.completeUrl and
                    // the map from buildCreateParams; the outcome arrives later in
                    // CreateCommunityTask.onPostExecute.
                    new CreateCommunityTask(this, StringUtils.completeUrl(endpointUrl), this.logoUri, this.logoPath, buildCreateParams(), "Создание сообщества", "create community").execute(new Void[0]);
                    return;
                }
            case R.id.talvovanCreateCommunityCancelText:
                finish();
                return;
            // Removing the logo hides the preview, shows the add control again and clears both
            // logo fields, so the next upload is text-only.
            case R.id.talvovanCreateCommunityLogoPreviewDeleteText:
                if (logoPreviewLayout != null) {
                    logoPreviewLayout.setVisibility(8);
                    if (logoPreviewImg != null) {
                        logoPreviewImg.setImageDrawable(null);
                    }
                }
                if (logoLoadText != null) {
                    logoLoadText.setVisibility(0);
                }
                this.logoPath = null;
                this.logoUri = null;
                return;
            case R.id.talvovanCreateCommunityLogoLoadText:
                // 48 is Gravity.TOP; the popup is anchored to the add-logo control.
                PopupMenu popup = new PopupMenu(this, view, 48);
                // Force the popup to show menu item icons
                try {
                    // Finds the private mPopup field of PopupMenu and calls its
                    // setForceShowIcon(true) through reflection, so menu icons are shown; any
                    // failure is only logged and the popup shows without icons.
                    Field[] fields = PopupMenu.class.getDeclaredFields();
                    int length = fields.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        Field field = fields[i];
                        if (!"mPopup".equals(field.getName())) {
                            i++;
                        } else {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class.forName(menuPopupHelper.getClass().getName()).getMethod("setForceShowIcon", new Class[]{Boolean.TYPE}).invoke(menuPopupHelper, new Object[]{true});
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                ViewUtils.tintMenu(popup.getMenu(), this);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item == null) {
                            return true;
                        }
                        int item_id = item.getItemId();
                        if (item_id == R.id.action_camera_attach) {
                            CreateTalvovanCommunityActivity.this.openCamera();
                        } else if (item_id == R.id.action_gallery_attach && Logger.isSdkAtLeast(16)) {
                            // A result other than 0 (PERMISSION_GRANTED) asks for storage read
                            // access with request code 20; onRequestPermissionsResult opens the
                            // gallery once access is granted.
                            if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                                Logger.info("OUMF", "need get permissions");
                                ActivityCompat.requestPermissions(CreateTalvovanCommunityActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 20);
                            } else {
                                CreateTalvovanCommunityActivity.this.openGallery();
                            }
                        }
                        return true;
                    }
                });
                popup.show();
                return;
            // Opens the rename screen with the current name and id; its answer comes back under
            // request code 51.
            case R.id.bizonbizonCreateCommunityDoneBtnNameChange:
                Intent intent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                BundleUtils.putString(intent, "community_initial_name", this.communityName);
                BundleUtils.putInt(intent, "community_id", this.communityId);
                startActivityForResultSafe(this, intent, 51, "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
                return;
            // The invite screen gets the community id under "community_id_param"; no result is
            // expected.
            case R.id.bizonbizonCreateCommunityDoneBtnInvite:
                Intent intent2 = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                BundleUtils.putInt(intent2, "community_id_param", this.communityId);
                launchActivity(this, intent2, "cbca:btn_invite");
                return;
            // Opens the created community's chat only when a positive id exists, then closes this
            // screen either way.
            case R.id.bizonbizonCreateCommunityDoneBtnEnd:
                if (this.communityId > 0) {
                    Intent chooseIntent2 = buildChatIntent(this, this.communityId, 4, false, "");
                    if (chooseIntent2 != null) {
                        launchActivity(this, chooseIntent2, "cbca:created>" + this.communityId);
                    }
                }
                finish();
                return;
            default:
                return;
        }
    }

    /**
     * Finds and styles all views, hides the three panes, wires listeners and finally calls
     * setStep, which makes exactly one pane visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talvovan_community);
        this.textSize = FontSettings.getTextSize();
        // Buttons, form captions and inputs use this size, while type tiles and done-pane captions
        // use textSize; both currently hold the same value.
        this.buttonTextSize = this.textSize * 1.0f;
        this.chooseTypeScrollView = (ScrollView) findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);
        this.formScrollView = (ScrollView) findViewById(R.id.talvovanCreateCommunityScrollView);
        this.formScrollView.setScrollbarFadingEnabled(false);
        this.doneScrollView = (ScrollView) findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        this.doneScrollView.setScrollbarFadingEnabled(false);
        this.doneUrlText = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        ViewUtils.applyTextStyle(this.doneUrlText);
        this.doneChangeNameCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        ViewUtils.applyTextStyle(this.doneChangeNameCaption);
        this.doneInviteCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        ViewUtils.applyTextStyle(this.doneInviteCaption);
        this.doneBtnNameChange = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        ViewUtils.applyTextStyle(this.doneBtnNameChange);
        this.doneBtnInvite = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        ViewUtils.applyTextStyle(this.doneBtnInvite);
        this.doneBtnEnd = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        ViewUtils.applyTextStyle(this.doneBtnEnd);
        this.doneBtnNameChange.setOnClickListener(this);
        this.doneBtnInvite.setOnClickListener(this);
        this.doneBtnEnd.setOnClickListener(this);
        // All panes start hidden, so nothing shows until setStep picks the first step at the end
        // of onCreate.
        this.chooseTypeScrollView.setVisibility(8);
        this.formScrollView.setVisibility(8);
        this.doneScrollView.setVisibility(8);
        this.orgTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInOrgType);
        this.communityTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        this.newTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityNewType);
        styleTypeLayout(this.orgTypeLayout);
        styleTypeLayout(this.communityTypeLayout);
        styleTypeLayout(this.newTypeLayout);
        this.orgTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        ViewUtils.applyTextStyle(this.orgTypeText);
        this.communityTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        ViewUtils.applyTextStyle(this.communityTypeText);
        this.newTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        ViewUtils.applyTextStyle(this.newTypeText);
        this.orgTypeText.setOnClickListener(this);
        this.communityTypeText.setOnClickListener(this);
        this.newTypeText.setOnClickListener(this);
        this.parentLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityParentLayout);
        this.parentLayout.setVisibility(8);
        this.innerOrgLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        this.innerOrgLayout.setVisibility(8);
        this.phoneLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        this.emailLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityEmailLayout);
        this.siteLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunitSitelLayout);
        this.parentSpinner = (Spinner) findViewById(R.id.talvovanCreateCommunityParentSpinner);
        this.parentTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParentTextView);
        ViewUtils.applyTextStyle(this.parentTextView);
        this.innerOrgTitleTextView = (TextView) findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
        ViewUtils.applyTextStyle(this.innerOrgTitleTextView);
        this.nameTextView = (TextView) findViewById(R.id.talvovanCreateCommunityNameTextView);
        ViewUtils.applyTextStyle(this.nameTextView);
        this.descriptionTextView = (TextView) findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
        ViewUtils.applyTextStyle(this.descriptionTextView);
        this.phoneTextView = (TextView) findViewById(R.id.talvovanCreateCommunityPhoneTextView);
        ViewUtils.applyTextStyle(this.phoneTextView);
        this.emailTextView = (TextView) findViewById(R.id.talvovanCreateCommunityEmailTextView);
        ViewUtils.applyTextStyle(this.emailTextView);
        this.siteTextView = (TextView) findViewById(R.id.talvovanCreateCommunitSiteTextView);
        ViewUtils.applyTextStyle(this.siteTextView);
        this.logoTextView = (TextView) findViewById(R.id.talvovanCreateCommunityLogoTextView);
        this.participantsTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        this.participantsEmptyTextView = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);
        this.innerOrgTitleTextView.setText(StringUtils.getString(this, R.string.create_community_inner_org_description));
        // Only these captions take part in the shared width alignment; innerOrgTitleTextView is
        // styled separately and keeps its own width.
        this.textViews.add(this.parentTextView);
        this.textViews.add(this.nameTextView);
        this.textViews.add(this.descriptionTextView);
        this.textViews.add(this.phoneTextView);
        this.textViews.add(this.emailTextView);
        this.textViews.add(this.siteTextView);
        this.textViews.add(this.logoTextView);
        this.textViews.add(this.participantsTextView);
        this.textViews.add(this.participantsEmptyTextView);
        for (int i = 0; i < this.textViews.size(); i++) {
            styleTextView(this.textViews.get(i), this.buttonTextSize);
        }
        styleTextView(this.innerOrgTitleTextView, this.buttonTextSize);
        float styleSize = this.textSize;
        styleColoredText(this.orgTypeText, styleSize, "#FFFFFF");
        styleColoredText(this.communityTypeText, styleSize, "#FFFFFF");
        styleColoredText(this.newTypeText, styleSize, "#FFFFFF");
        // The parent and name captions are coloured green, unlike the other captions.
        String fieldCaptionColor = "#20A648";
        this.parentTextView.setTextColor(Color.parseColor(fieldCaptionColor));
        this.nameTextView.setTextColor(Color.parseColor(fieldCaptionColor));
        this.nameEditText = (EditText) findViewById(R.id.talvovanCreateCommunityNameEditText);
        this.descriptionEditText = (EditText) findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        this.phoneEditText = (EditText) findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        this.emailEditText = (EditText) findViewById(R.id.talvovanCreateCommunityEmailEditText);
        this.siteEditText = (EditText) findViewById(R.id.talvovanCreateCommunitSiteEditText);
        ViewUtils.applyTextStyle(this.nameEditText, this, this.buttonTextSize);
        ViewUtils.applyTextStyle(this.descriptionEditText, this, this.buttonTextSize);
        ViewUtils.applyTextStyle(this.phoneEditText, this, this.buttonTextSize);
        ViewUtils.applyTextStyle(this.emailEditText, this, this.buttonTextSize);
        ViewUtils.applyTextStyle(this.siteEditText, this, this.buttonTextSize);
        this.logoLoadText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        this.logoLoadText.setOnClickListener(this);
        styleTextView(this.logoLoadText, this.buttonTextSize);
        this.logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));
        this.okText = (TextView) findViewById(R.id.talvovanCreateCommunityOkText);
        this.cancelText = (TextView) findViewById(R.id.talvovanCreateCommunityCancelText);
        styleActionButton(this.okText, "#00B300");
        styleActionButton(this.cancelText, "#BFBFBF");
        this.okText.setOnClickListener(this);
        this.cancelText.setOnClickListener(this);
        this.logoPreviewLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        this.logoPreviewImg = (ImageView) findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        this.logoPreviewDeleteText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        this.logoPreviewLayout.setVisibility(8);
        this.logoPreviewDeleteText.setOnClickListener(this);
        styleTextView(this.logoPreviewDeleteText, this.buttonTextSize);
        this.participantsClosedCheckBox = (CheckBox) findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // Organization flavors get their own captions for the closed-access checkbox and the
        // free-entry option.
        if (BuildFlavor.isInnerOrganization() || BuildFlavor.isOrganizationFlavor()) {
            this.participantsClosedCheckBox.setText(StringUtils.getString(this, R.string.create_community_inner_org_participants_caption));
        } else {
            this.participantsClosedCheckBox.setText(StringUtils.getString(this, R.string.create_community_participants_caption));
        }
        this.participantsFreeRadio = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        if (BuildFlavor.isInnerOrganization() || BuildFlavor.isOrganizationFlavor()) {
            this.participantsFreeRadio.setText(StringUtils.getString(this, R.string.create_community_inner_org_participants_free_caption));
        } else {
            this.participantsFreeRadio.setText(StringUtils.getString(this, R.string.create_community_participants_free_caption));
        }
        this.participantsConfirmRadio = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        this.participantsRadioGroup = (RadioGroup) findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);
        this.participantsClosedCheckBox.setChecked(false);
        this.participantsRadioGroup.setEnabled(true);
        ViewUtils.applyTextStyle(this.participantsClosedCheckBox, this);
        ViewUtils.setTextSize(this.participantsClosedCheckBox, this.buttonTextSize);
        ViewUtils.applyTextStyle(this.participantsFreeRadio, this);
        ViewUtils.setTextSize(this.participantsFreeRadio, this.buttonTextSize);
        ViewUtils.applyTextStyle(this.participantsConfirmRadio, this);
        ViewUtils.setTextSize(this.participantsConfirmRadio, this.buttonTextSize);
        // Marking the community as closed disables the access radio buttons and switches to the
        // confirmation option; unchecking enables them again without changing the choice.
        this.participantsClosedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                CreateTalvovanCommunityActivity.this.setParticipantsEnabled(!isChecked);
                if (isChecked && CreateTalvovanCommunityActivity.this.participantsConfirmRadio != null) {
                    CreateTalvovanCommunityActivity.this.participantsConfirmRadio.setChecked(true);
                }
            }
        });
        // Widths are computed once the captions have their final text size, since the measurement
        // depends on it.
        updateTextWidths();
        styleButtons();
        // The inner-organization flavor skips the type choice and opens the form with type
        // position 0.
        if (BuildFlavor.isInnerOrganization()) {
            setStep(1, 0);
        } else {
            setStep(0, -1);
        }
    }

    // Step 0 - type choice, step 1 - form, step 2 - created community
    public void setStep(int stepNum, int typePosition) {
        // Any stepNum other than 1 or 2 acts as step 0. The typePosition argument matters only for
        // step 1.
        if (stepNum != 1) {
            if (stepNum == 2) {
                // Step 2 switches panes only when a valid id and a non-empty name are present;
                // otherwise the call changes nothing.
                if (this.communityId >= 0 && this.communityName != null && this.communityName.length() > 0) {
                    this.chooseTypeScrollView.setVisibility(8);
                    this.formScrollView.setVisibility(8);
                    showCreatedCommunity(this.communityName);
                    this.doneScrollView.setVisibility(0);
                }
                return;
            }
            // Going back to the type choice forgets any created community.
            this.communityId = -1;
            this.communityName = null;
            this.chooseTypeScrollView.setVisibility(0);
            this.formScrollView.setVisibility(8);
            this.doneScrollView.setVisibility(8);
            return;
        }
        // The form is cleared first, so leaving and re-entering it never keeps old input or an old
        // logo.
        resetForm();
        if (BuildFlavor.isInnerOrganization()) {
            if (this.parentLayout != null) {
                this.parentLayout.setVisibility(8);
            }
            if (this.innerOrgLayout != null) {
                this.innerOrgLayout.setVisibility(0);
            }
            setContactFieldsVisible(false);
        } else {
            if (this.innerOrgLayout != null) {
                this.innerOrgLayout.setVisibility(8);
            }
            setContactFieldsVisible(true);
            // Position 0 fills the parent list with organization communities, 1 with the user's
            // communities; -1 loads nothing, so the parent row stays hidden and no parent_id is
            // sent.
            if (typePosition == 0) {
                loadParentCommunities(true);
            } else if (typePosition == 1) {
                loadParentCommunities(false);
            }
        }
        this.communityId = -1;
        this.communityName = null;
        this.chooseTypeScrollView.setVisibility(8);
        this.formScrollView.setVisibility(0);
        this.doneScrollView.setVisibility(8);
    }

    /**
     * Shows or hides the phone, email and site rows together; hidden rows still take part in
     * buildCreateParams unless the flavor check there excludes them.
     */
    public void setContactFieldsVisible(boolean visible) {
        if (this.phoneLayout != null) {
            this.phoneLayout.setVisibility(visible ? 0 : 8);
        }
        if (this.emailLayout != null) {
            this.emailLayout.setVisibility(visible ? 0 : 8);
        }
        if (this.siteLayout != null) {
            this.siteLayout.setVisibility(visible ? 0 : 8);
        }
    }

    /**
     * Returns the form to its defaults: parent row hidden, texts empty, open community with free
     * entry, no logo.
     */
    public void resetForm() {
        if (this.parentLayout != null) {
            this.parentLayout.setVisibility(8);
        }
        if (this.nameEditText != null) {
            this.nameEditText.setText("");
        }
        if (this.descriptionEditText != null) {
            this.descriptionEditText.setText("");
        }
        if (this.phoneEditText != null) {
            this.phoneEditText.setText("");
        }
        if (this.emailEditText != null) {
            this.emailEditText.setText("");
        }
        if (this.siteEditText != null) {
            this.siteEditText.setText("");
        }
        if (this.participantsClosedCheckBox != null) {
            this.participantsClosedCheckBox.setChecked(false);
        }
        if (this.participantsFreeRadio != null) {
            this.participantsFreeRadio.setChecked(true);
        }
        if (this.logoPreviewLayout != null) {
            this.logoPreviewLayout.setVisibility(8);
            if (this.logoPreviewImg != null) {
                this.logoPreviewImg.setImageDrawable(null);
            }
        }
        if (this.logoLoadText != null) {
            this.logoLoadText.setVisibility(0);
        }
        this.logoPath = null;
        this.logoUri = null;
    }

    /**
     * Enables or disables each child of the radio group; the group itself is left enabled.
     */
    public void setParticipantsEnabled(boolean enabled) {
        if (this.participantsRadioGroup == null) {
            return;
        }
        for (int i = 0; i < this.participantsRadioGroup.getChildCount(); i++) {
            View childAt = this.participantsRadioGroup.getChildAt(i);
            childAt.setEnabled(enabled);
        }
    }

    public boolean isClosedChecked() {
        if (this.participantsClosedCheckBox != null) {
            return this.participantsClosedCheckBox.isChecked();
        }
        return false;
    }

    public boolean isFreeChecked() {
        if (this.participantsFreeRadio != null) {
            return this.participantsFreeRadio.isChecked();
        }
        return false;
    }

    /**
     * Maps a type tile id to a parent-list mode: organization 0, community 1, and -1 for any other
     * id.
     */
    public int typeIdToPosition(int typeResourceId) {
        if (typeResourceId == R.id.talvovanCreateCommnunityInOrgTypeText) {
            return 0;
        }
        if (typeResourceId != R.id.talvovanCreateCommnunityInCommunityTypeText) {
            return -1;
        }
        return 1;
    }

    /**
     * Organization flavors always use AppConfig.getOrganizationId. Other flavors use the spinner
     * selection only while the parent row is visible, and -1 means "no parent".
     */
    public int getParentId() {
        if (!BuildFlavor.isInnerOrganization() && !BuildFlavor.isOrganizationFlavor()) {
            if (this.parentLayout != null && this.parentLayout.getVisibility() == 0 && this.parentSpinner != null && this.parentSpinner.getSelectedItem() != null) {
                Element parentItem = (Element) this.parentSpinner.getSelectedItem();
                if (parentItem != null) {
                    return parentItem.getId();
                }
            }
            return -1;
        }
        return AppConfig.getOrganizationId();
    }

    /**
     * Collects the create fields. title and full_name both take the name, contacts are sent only
     * outside organization flavors, and parent_id only when it is 0 or more. A closed community
     * sends closed_community=1 and no free_access, while an open one with free entry sends
     * closed_community=0 and free_access=1.
     */
    public HashMap<String, String> buildCreateParams() {
        HashMap<String, String> hm = new HashMap<>();
        putIfNotNull(hm, "title", getTrimmedText(this.nameEditText));
        putIfNotNull(hm, "full_name", getTrimmedText(this.nameEditText));
        putIfNotNull(hm, "description", getTrimmedText(this.descriptionEditText));
        if (!BuildFlavor.isInnerOrganization() && !BuildFlavor.isOrganizationFlavor()) {
            putIfNotNull(hm, "phones", getTrimmedText(this.phoneEditText));
            putIfNotNull(hm, "emails", getTrimmedText(this.emailEditText));
            putIfNotNull(hm, "website", getTrimmedText(this.siteEditText));
        }
        putIfNotNull(hm, "is_company", "0");
        int parentId = getParentId();
        if (parentId >= 0) {
            putIfNotNull(hm, "parent_id", String.valueOf(parentId));
        }
        if (isClosedChecked()) {
            putIfNotNull(hm, "closed_community", "1");
        } else {
            putIfNotNull(hm, "closed_community", "0");
            putIfNotNull(hm, "free_access", isFreeChecked() ? "1" : "0");
        }
        return hm;
    }

    /**
     * Fills the parent spinner. Organization mode takes the session company's communities of type
     * 1; community mode takes the keys of AccessChecker.communities except types 1 and 2.
     * Duplicates are dropped by equals, and the parent row is shown only when the list is not
     * empty.
     */
    public void loadParentCommunities(boolean isOrg) {
        ArrayList<Element> list = new ArrayList<>();
        if (isOrg) {
            if (!(AppConfig.getSession() == null || AppConfig.getSession().company == null)) {
                for (Element or : AppConfig.getSession().company.getCommunities().getItems()) {
                    if (or != null && or.getType() == 1 && !list.contains(or)) {
                        list.add(or);
                    }
                }
            }
        } else if (AccessChecker.communities != null) {
            // Iterates over a copy of the key set, so the shared map is not iterated directly
            // while the list is built.
            for (Element sc : new HashSet<>(AccessChecker.communities.keySet())) {
                if (!(sc == null || sc.getType() == 1 || sc.getType() == 2 || list.contains(sc))) {
                    list.add(sc);
                }
            }
        }
        // The adapter is created once and keeps parentItems as its backing list; later loads
        // replace that list's contents and notify the adapter.
        if (this.communityAdapter == null) {
            this.parentItems.clear();
            this.parentItems.addAll(list);
            this.communityAdapter = new CommunitySpinnerAdapter(this, android.R.layout.simple_spinner_item, this.parentItems, getDropdownWidth());
            this.parentSpinner.setAdapter(this.communityAdapter);
        } else {
            this.parentItems.clear();
            this.parentItems.addAll(list);
            this.communityAdapter.notifyDataSetChanged();
        }
        if (this.parentItems != null && this.parentItems.size() > 0) {
            if (this.parentLayout != null) {
                this.parentLayout.setVisibility(0);
            }
            if (this.parentSpinner != null) {
                // The first entry is selected, so getParentId returns a parent as soon as the row
                // is visible.
                this.parentSpinner.setSelection(0);
            }
        }
    }

    /**
     * Shows the created community's address as an underlined clickable link, with the full https
     * address as target and the shorter form as text, plus the rename caption. It also stores the
     * name, so a rename result updates both communityName and the text.
     */
    public void showCreatedCommunity(String communityMinitel) {
        if (communityMinitel == null || communityMinitel.length() == 0) {
            return;
        }
        this.communityName = communityMinitel;
        if (this.doneUrlText != null) {
            String communityUrl = String.format("https://%s/%s", "community.example", communityMinitel);
            String shortUrl = String.format("%s/%s", "community.example", this.communityName);
            this.doneUrlText.setText(Html.fromHtml(String.format("Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>", communityUrl, shortUrl)));
            // The movement method from LinkMovementProvider is what makes the link in the HTML
            // text respond to taps.
            this.doneUrlText.setMovementMethod(LinkMovementProvider.getMovementMethod(this));
            this.doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            this.doneUrlText.setLinksClickable(true);
        }
        if (this.doneChangeNameCaption != null) {
            this.doneChangeNameCaption.setText(Html.fromHtml(String.format("Вы можете вместо <b>%s</b> выбрать другое уникальное имя:", this.communityName)));
        }
    }

    /**
     * Set by CreateCommunityTask on success; -1 means nothing created, and the finish button opens
     * a chat only when it is positive.
     */
    public int communityId = -1;
    public String communityName = "";

    /**
     * Label widths depend on the screen width, so they are measured again after rotation or any
     * other configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTextWidths();
    }

    /**
     * Handles the storage permission asked for with code 20 from the logo menu: it opens the
     * gallery when access is now granted and shows a toast otherwise. Other codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 20 && Logger.isSdkAtLeast(16)) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0) {
                openGallery();
            } else {
                Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sets a fixed action bar title after the base update and refreshes the options menu.
     */
    @Override
    public void updateTitle() {
        super.updateTitle();
        setActionBarTitle("Создать новый канал");
        refreshOptionsMenu();
    }

    /**
     * Adds the current community id and name to the log tag; a null name shows as "(null)".
     */
    @Override
    public String getLogTag() {
        return String.format("CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s", this.communityId, StringUtils.orDefault(this.communityName, "(null)"));
    }
}
