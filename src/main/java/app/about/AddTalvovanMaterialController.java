/*
 * Collects a new material for a channel and posts it to the server. bindViews wires the form and
 * sets defaults: news, no photo, publish now and no files. Picks go through pick, which asks for
 * read permission through PermissionRequester when missing; onRequestPermissionsResult and
 * onActivityResult continue that flow into photoUri, photoName and attachments. The publishing
 * time lives in publishAt, set through the date and time dialogs. create validates, copies the
 * state and runs send in a worker, which writes a multipart POST and turns the answer into null or
 * an error text.
 */
package app.about;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.animation.ActivityMessenger;
import app.animation.ApiEndpoints;
import app.animation.AuthState;
import app.animation.ConnectionConfigurator;
import app.animation.DisplayUtils;
import app.animation.ImagePicker;
import app.animation.Logger;
import app.animation.MultipartWriter;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.element.ElementFactory;
import app.text.StringUtils;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The form of a new material for a channel (AddTalvovanMaterialActivity): its kind (news, press
 * release, article), title, "top" and "members only" options, author (the user or the channel),
 * main photo, text, tag clearing, source link and name, closed comments, publishing time (now, or
 * a date and time picked) and attached files. "Создать" checks the title and the time, sends the
 * form to the server as multipart (add_material), announces the channel as changed (message 3,
 * arg1 = 4, arg2 = its id) and closes the screen. The bar shows the channel and the kind.
 */
public class AddTalvovanMaterialController {
    /**
     * Implemented by the host screen. The permission result must come back through
     * onRequestPermissionsResult with the same code.
     */
    public interface PermissionRequester {
        void requestPermission(int requestCode);
    }

    /**
     * Picker request codes. Only these two are handled by onActivityResult.
     */
    public static final int REQUEST_PHOTO = 61;
    public static final int REQUEST_ATTACHMENTS = 62;
    /**
     * Permission codes. They also tell openPicker whether a photo or files are wanted.
     */
    public static final int PERMISSION_PHOTO = 63;
    public static final int PERMISSION_ATTACHMENTS = 64;
    /**
     * Index 0 is empty so getKind's 1 to 3 index the names directly.
     */
    private static final String[] KIND_NAMES = {"", "Новость", "Пресс-релиз", "Статья"};

    private final BaseActivity activity;
    /**
     * The channel. It may be null; the bar then says no channel is set and create refuses to send.
     */
    private final Element element;
    private final PermissionRequester permissionRequester;
    private RadioGroup typeGroup;
    private RadioButton newsButton, pressReleaseButton, articleButton;
    private EditText titleEdit, messageEdit, sourceLinkEdit, sourceNameEdit;
    private CheckBox topCheck, visibilityCheck, clearTagsCheck, closeCommentsCheck;
    private Spinner authorSpinner;
    private LinearLayout photoPreviewLayout, addPhotoButton, attachmentNames, addButton;
    private ImageView photoPreview;
    private TextView dateText, timeText, timeHint;
    private ImageView removeTime;
    private ImageView barPhoto, barStatus, barAlarm, barTyping;
    private TextView barName, barExStatus;
    /**
     * Stays false until the host calls setActionBarAttached(true); invalidateActionBar draws
     * nothing before that.
     */
    private boolean actionBarAttached = false;
    private Uri photoUri = null;
    private String photoName = null;
    /**
     * Picked files keyed by URI in insertion order, which sets both the row order and the upload
     * order. Picking the same URI again replaces its name instead of adding a duplicate.
     */
    private final LinkedHashMap<Uri, String> attachments = new LinkedHashMap<>();
    /** Unix seconds; 0 publishes at once. */
    private long publishAt = 0;
    /**
     * Guards create against a second send while one is in flight.
     */
    private boolean sending = false;

    public AddTalvovanMaterialController(BaseActivity activity, Element element, PermissionRequester permissionRequester) {
        this.activity = activity;
        this.element = element;
        this.permissionRequester = permissionRequester;
    }

    /**
     * Call before any picker result or create; the handlers and create use the views stored here.
     */
    public void bindViews(ScrollView scrollView,
                          LinearLayout totalLayout,
                          LinearLayout typeLayout,
                          LinearLayout typeCaptionLayout,
                          TextView typeCaptionTextView,
                          RadioGroup typeRadioGroup,
                          RadioButton typeNews,
                          RadioButton typePressRelease,
                          RadioButton typeArticle,
                          LinearLayout titleLayout,
                          LinearLayout titleCaptionLayout,
                          TextView titleCaptionTextView,
                          LinearLayout titleEditTextLayout,
                          EditText titleEditText,
                          LinearLayout customOptionsTotalLayout,
                          LinearLayout customOptionsCaptionLayout,
                          LinearLayout customOptionsLayout,
                          LinearLayout customOptionTopCheckBoxLayout,
                          CheckBox customOptionTopCheckBox,
                          TextView customOptionTopHintText,
                          LinearLayout customOptionVisibilityCheckBoxLayout,
                          CheckBox customOptionVisibilityCheckBox,
                          LinearLayout authorLayout,
                          LinearLayout authorCaptionLayout,
                          TextView authorCaptionTextView,
                          LinearLayout authorSpinnerOuterLayout,
                          LinearLayout authorSpinnerInnerLayout,
                          Spinner authorSpinner,
                          ImageView authorSpinnerImg,
                          LinearLayout mainPhotoLayout,
                          LinearLayout mainPhotoCaptionLayout,
                          TextView mainPhotoCaptionTextView,
                          LinearLayout mainPhotoBtnLayout,
                          LinearLayout addMainPhotoBtnLayout,
                          TextView addMainPhotoBtnLayoutText,
                          LinearLayout mainPhotoPreviewLayout,
                          LinearLayout mainPhotoPreviewCaptionLayout,
                          LinearLayout mainPhotoPreviewImageLayout,
                          ImageView mainPhotoPreviewImageView,
                          ImageView mainPhotoPreviewDeleteImage,
                          LinearLayout messageLayout,
                          LinearLayout messageCaptionLayout,
                          TextView messageCaptionTextView,
                          LinearLayout messageEditTextLayout,
                          EditText messageEditText,
                          LinearLayout clearTagsLayout,
                          LinearLayout clearTagsCaptionLayout,
                          LinearLayout clearTagsCheckBoxLayout,
                          CheckBox clearTagsCheckBox,
                          LinearLayout sourceLinkLayout,
                          LinearLayout sourceLinkCaptionLayout,
                          TextView sourceLinkCaptionTextView,
                          LinearLayout sourceLinkEditTextLayout,
                          EditText sourceLinkEditText,
                          LinearLayout sourceNameLayout,
                          LinearLayout sourceNameCaptionLayout,
                          TextView sourceNameCaptionTextView,
                          LinearLayout sourceNameEditTextLayout,
                          EditText sourceNameEditText,
                          LinearLayout closeCommentsLayout,
                          LinearLayout closeCommentsCaptionLayout,
                          LinearLayout closeCommentsCheckBoxLayout,
                          CheckBox closeCommentsCheckBox,
                          LinearLayout postTimeLayout,
                          LinearLayout postTimeCaptionLayout,
                          TextView postTimeCaptionTextView,
                          LinearLayout postTimeValuesLayout,
                          LinearLayout postTimeDateTimeValuesLayout,
                          TextView postTimeValuesDateTextView,
                          TextView postTimeValuesTimeTextView,
                          ImageView postTimeValuesRemoveImageView,
                          LinearLayout postTimeHintLayout,
                          LinearLayout postTimeHintCaptionLayout,
                          LinearLayout postTimeHintValueLayout,
                          TextView postTimeValuesTimeHintText,
                          LinearLayout attachmentsLayout,
                          LinearLayout attachmentsCaptionLayout,
                          TextView attachmentsCaptionTextView,
                          LinearLayout attachmentsBtnLayout,
                          LinearLayout addAttachmentsBtnLayout,
                          TextView addAttachmentsBtnLayoutText,
                          LinearLayout attachmentsNamesLayout,
                          LinearLayout createBtnLayout,
                          LinearLayout addBtnLayout,
                          TextView addBtnLayoutText) {
        this.typeGroup = typeRadioGroup;
        this.newsButton = typeNews;
        this.pressReleaseButton = typePressRelease;
        this.articleButton = typeArticle;
        this.titleEdit = titleEditText;
        this.topCheck = customOptionTopCheckBox;
        this.visibilityCheck = customOptionVisibilityCheckBox;
        this.authorSpinner = authorSpinner;
        this.addPhotoButton = addMainPhotoBtnLayout;
        this.photoPreviewLayout = mainPhotoPreviewLayout;
        this.photoPreview = mainPhotoPreviewImageView;
        this.messageEdit = messageEditText;
        this.clearTagsCheck = clearTagsCheckBox;
        this.sourceLinkEdit = sourceLinkEditText;
        this.sourceNameEdit = sourceNameEditText;
        this.closeCommentsCheck = closeCommentsCheckBox;
        this.dateText = postTimeValuesDateTextView;
        this.timeText = postTimeValuesTimeTextView;
        this.removeTime = postTimeValuesRemoveImageView;
        this.timeHint = postTimeValuesTimeHintText;
        this.attachmentNames = attachmentsNamesLayout;
        this.addButton = addBtnLayout;

        // News is the default kind, so getKind returns 1 until the user changes it.
        newsButton.setChecked(true);
        // The bar's subtitle names the kind, so each change redraws it.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                invalidateActionBar();
            }
        });
        // Position 0 is the user and position 1 is the channel. create maps position 1 to the
        // channel as author and any other position to the user.
        ArrayList<String> authors = new ArrayList<>();
        Element me = ElementFactory.getElement(AuthState.getUserId(), Element.TYPE_USER);
        // The name falls back from the user element, to AuthState's title, to "Я".
        authors.add(StringUtils.orDefault(me != null ? me.getName() : null, StringUtils.orDefault(AuthState.getTitle(), "Я")));
        authors.add("Канал «" + channelName() + "»");
        ArrayAdapter<String> authorAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, authors);
        authorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        authorSpinner.setAdapter(authorAdapter);
        authorSpinnerImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down"));
        // The arrow opens the spinner, so the whole row acts as the spinner.
        authorSpinnerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddTalvovanMaterialController.this.authorSpinner.performClick();
            }
        });

        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same code is used as the permission request code and to choose the photo
                // picker.
                pick(PERMISSION_PHOTO);
            }
        });
        mainPhotoPreviewDeleteImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_context_menu_delete"));
        mainPhotoPreviewDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPhoto(null, null, null);
            }
        });
        addAttachmentsBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(PERMISSION_ATTACHMENTS);
            }
        });
        View.OnClickListener pickDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the date opens the date dialog and then the time dialog; a tap on the
                // time opens only the time dialog.
                pickDateTime(v == dateText);
            }
        };
        dateText.setOnClickListener(pickDate);
        timeText.setOnClickListener(pickDate);
        removeTime.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_app_close"));
        removeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero means publishing immediately; it also hides this button.
                setPublishAt(0);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create();
            }
        });
        // These calls set the initial visibility and labels, so the layout's defaults are never
        // shown.
        setPhoto(null, null, null);
        setPublishAt(0);
        showAttachments();
    }

    /**
     * Only the views the bar redraws are kept; the button and layouts are left to the host.
     */
    public void bindActionBarViews(ImageButton backButton, ImageView photo, ImageView status, ImageView alarmAnimation,
                                   ImageView typingAnimation, LinearLayout clickableLayout, LinearLayout leftLayout,
                                   LinearLayout rightLayout, TextView name, TextView exStatus) {
        this.barPhoto = photo;
        this.barStatus = status;
        this.barAlarm = alarmAnimation;
        this.barTyping = typingAnimation;
        this.barName = name;
        this.barExStatus = exStatus;
    }

    public void setActionBarAttached(boolean attached) {
        this.actionBarAttached = attached;
    }

    /**
     * The bar: the channel's name and icon, and which kind of material is being written.
     */
    public void invalidateActionBar() {
        // Does nothing until the bar is attached and its name view is bound.
        if (!actionBarAttached || barName == null) {
            return;
        }
        barName.setText(element != null ? channelName() : "Канал не задан");
        if (barExStatus != null) barExStatus.setText("Новый материал: " + KIND_NAMES[getKind()].toLowerCase());
        if (barPhoto != null) barPhoto.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_forums_white"));
        if (barStatus != null) barStatus.setVisibility(View.GONE);
        if (barAlarm != null) barAlarm.setVisibility(View.GONE);
        if (barTyping != null) barTyping.setVisibility(View.GONE);
    }

    /**
     * A change of this channel (message 3 for its type and id) redraws the bar.
     */
    public boolean handleMessage(Message msg) {
        // Always returns false, so other handlers still see the message.
        if (element != null && msg.what == 3 && msg.arg1 == element.getType() && msg.arg2 == element.getId()) {
            invalidateActionBar();
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != android.app.Activity.RESULT_OK || (requestCode != REQUEST_PHOTO && requestCode != REQUEST_ATTACHMENTS)) {
            return;
        }
        HashMap<Object, String> picked = new HashMap<>();
        // parseResult fills picked with URI-to-name entries. A result of zero or less is shown
        // through ImagePicker.getError.
        int result = ImagePicker.parseResult(activity, picked, data, false, requestCode);
        if (result <= 0) {
            Toast.makeText(activity, ImagePicker.getError(result), Toast.LENGTH_LONG).show();
            return;
        }
        if (requestCode == REQUEST_PHOTO) {
            // The photo takes the first entry the map yields.
            Map.Entry<Object, String> first = picked.entrySet().iterator().next();
            Bitmap preview = null;
            // The photo is fully decoded only for the preview. A null bitmap, or a decode error,
            // leaves the current photo unchanged and shows a toast.
            try (InputStream in = activity.getContentResolver().openInputStream((Uri) first.getKey())) {
                preview = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Logger.warn("ATMC", "photo preview: " + e);
            }
            if (preview == null) {
                Toast.makeText(activity, "Не удалось прочитать изображение", Toast.LENGTH_LONG).show();
                return;
            }
            setPhoto((Uri) first.getKey(), first.getValue(), preview);
        } else {
            // New files are merged into the existing ones, and the rows are rebuilt.
            for (Map.Entry<Object, String> entry : picked.entrySet()) attachments.put((Uri) entry.getKey(), entry.getValue());
            showAttachments();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_PHOTO && requestCode != PERMISSION_ATTACHMENTS) {
            return;
        }
        // The permission is checked again instead of reading grantResults. On success the picker
        // matching the same code opens.
        if (canRead()) {
            openPicker(requestCode);
        } else {
            Toast.makeText(activity, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A one-line summary of the form, for example
     * "element=...;kind=1;photo=false;attachments=0;publishAt=0".
     */
    public String getStateDescription() {
        return String.format("element=%s;kind=%d;photo=%b;attachments=%d;publishAt=%d",
                element != null ? Element.formatParam(element.getType(), element.getId()) : "none", getKind(),
                photoUri != null, attachments.size(), publishAt);
    }

    private String channelName() {
        if (element == null) return "";
        // The fallback is "#" followed by the id, for example "#42".
        return StringUtils.orDefault(element.getName(), "#" + element.getId());
    }

    /** 1 news, 2 press release, 3 article. */
    private int getKind() {
        // The null checks let this run before bindViews. Anything other than press release or
        // article counts as news.
        if (pressReleaseButton != null && pressReleaseButton.isChecked()) return 2;
        if (articleButton != null && articleButton.isChecked()) return 3;
        return 1;
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked.
     */
    private boolean canRead() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the read permission first when it is missing, as the app does for its galleries.
     */
    private void pick(int permissionCode) {
        // Without a requester the picker opens even when the permission is missing.
        if (!canRead() && permissionRequester != null) {
            permissionRequester.requestPermission(permissionCode);
        } else {
            openPicker(permissionCode);
        }
    }

    private void openPicker(int permissionCode) {
        // A photo picks one image; attachments pick any type and allow several in one pick.
        boolean photo = permissionCode == PERMISSION_PHOTO;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(photo ? "image/*" : "*/*");
        if (!photo) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        BaseActivity.startActivityForResultSafe(activity, Intent.createChooser(intent, photo ? "Выбрать фото" : "Выбрать файлы"),
                photo ? REQUEST_PHOTO : REQUEST_ATTACHMENTS, "atmc:pick");
    }

    /**
     * A null URI hides the preview and shows the add button; a non-null URI does the opposite. The
     * bitmap only fills the preview.
     */
    private void setPhoto(Uri uri, String name, Bitmap preview) {
        photoUri = uri;
        photoName = name;
        photoPreview.setImageBitmap(preview);
        photoPreviewLayout.setVisibility(uri != null ? View.VISIBLE : View.GONE);
        addPhotoButton.setVisibility(uri != null ? View.GONE : View.VISIBLE);
    }

    /**
     * One row per attached file; a tap on it removes the file.
     */
    private void showAttachments() {
        // All rows are rebuilt from the map. Each row's listener holds its own URI, so a tap
        // removes just that file.
        attachmentNames.removeAllViews();
        for (final Map.Entry<Uri, String> entry : attachments.entrySet()) {
            TextView row = new TextView(activity);
            ViewUtils.applyTextStyle(row, activity);
            row.setText("📎 " + entry.getValue() + "  ✕");
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachments.remove(entry.getKey());
                    showAttachments();
                }
            });
            attachmentNames.addView(row);
        }
    }

    /**
     * The date picker, then the time picker (or the time alone); a new time starts from the next
     * full hour.
     */
    private void pickDateTime(final boolean withDate) {
        // An existing time is edited from its value. A new one starts at the next full hour, so
        // 14:37 becomes 15:00. Seconds are zeroed in both cases.
        final Calendar when = Calendar.getInstance();
        if (publishAt > 0) {
            when.setTimeInMillis(publishAt * 1000L);
        } else {
            when.add(Calendar.HOUR_OF_DAY, 1);
            when.set(Calendar.MINUTE, 0);
        }
        when.set(Calendar.SECOND, 0);
        final TimePickerDialog.OnTimeSetListener onTime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {
                when.set(Calendar.HOUR_OF_DAY, hour);
                when.set(Calendar.MINUTE, minute);
                // Calendar milliseconds are turned into the Unix seconds kept in publishAt.
                setPublishAt(when.getTimeInMillis() / 1000L);
            }
        };
        if (!withDate) {
            new TimePickerDialog(activity, onTime, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), true).show();
            return;
        }
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
                // The date keeps the hour and minute already in when. publishAt is set at once, so
                // the date holds even if the following time dialog is cancelled.
                when.set(year, month, day);
                setPublishAt(when.getTimeInMillis() / 1000L);
                // The time dialog then opens at when's hour and minute in 24-hour mode.
                new TimePickerDialog(activity, onTime, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), true).show();
            }
        }, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setPublishAt(long seconds) {
        publishAt = seconds;
        // Zero or less shows the placeholders and the "publish right after creation" hint, and
        // hides the remove button.
        if (seconds <= 0) {
            dateText.setText("Выбрать дату");
            timeText.setText("Выбрать время");
            removeTime.setVisibility(View.GONE);
            timeHint.setText("Материал будет опубликован сразу после создания");
        } else {
            dateText.setText(StringUtils.formatTime("dd.MM.yyyy", (int) seconds));
            timeText.setText(StringUtils.formatTime("HH:mm", (int) seconds));
            removeTime.setVisibility(View.VISIBLE);
            timeHint.setText("Материал будет опубликован " + StringUtils.formatDate(seconds, true));
        }
    }

    /**
     * Checks the form (a channel, a title, a time not yet past), then sends it.
     */
    private void create() {
        // Checks run in order: channel, then title, then time. The first failure shows a toast and
        // stops.
        if (sending) return;
        if (element == null) {
            Toast.makeText(activity, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            return;
        }
        String title = StringUtils.trim(titleEdit.getText().toString());
        if (title.length() == 0) {
            Toast.makeText(activity, "Не задан заголовок", Toast.LENGTH_LONG).show();
            titleEdit.requestFocus();
            return;
        }
        // A time equal to now or earlier is refused. For example, a time of 10:00 picked at 10:05
        // is rejected.
        if (publishAt > 0 && publishAt <= System.currentTimeMillis() / 1000L) {
            Toast.makeText(activity, "Время публикации уже прошло", Toast.LENGTH_LONG).show();
            return;
        }
        // A LinkedHashMap keeps the fields in this order in the multipart body.
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("forum_id", String.valueOf(element.getId()));
        fields.put("kind", String.valueOf(getKind()));
        fields.put("title", title);
        fields.put("text", StringUtils.trim(messageEdit.getText().toString()));
        fields.put("top", topCheck.isChecked() ? "1" : "0");
        fields.put("hidden", visibilityCheck.isChecked() ? "1" : "0");
        // The channel as author sends author_type "4" with the channel's id. Otherwise author_type
        // is "2" with the user's id.
        fields.put("author_type", authorSpinner.getSelectedItemPosition() == 1 ? "4" : "2");
        fields.put("author_id", String.valueOf(authorSpinner.getSelectedItemPosition() == 1 ? element.getId() : AuthState.getUserId()));
        fields.put("clear_tags", clearTagsCheck.isChecked() ? "1" : "0");
        fields.put("source_link", StringUtils.trim(sourceLinkEdit.getText().toString()));
        fields.put("source_name", StringUtils.trim(sourceNameEdit.getText().toString()));
        fields.put("close_comments", closeCommentsCheck.isChecked() ? "1" : "0");
        fields.put("publish_at", String.valueOf(publishAt));
        // The photo and files are copied into locals, so edits made during the send do not change
        // what is uploaded.
        final Uri photo = photoUri;
        final String photoFile = photoName;
        final LinkedHashMap<Uri, String> files = new LinkedHashMap<>(attachments);
        sending = true;
        // The button is disabled while sending and enabled again in the callback on both outcomes.
        addButton.setEnabled(false);
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                final String error = send(fields, photo, photoFile, files);
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        sending = false;
                        addButton.setEnabled(true);
                        if (error != null) {
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // publishAt is read when the reply arrives, to show either the scheduled
                        // time or "published".
                        Toast.makeText(activity, publishAt > 0 ? "Материал будет опубликован " + StringUtils.formatDate(publishAt, true)
                                : "Материал опубликован", Toast.LENGTH_LONG).show();
                        // This is the same message 3 that handleMessage watches for this channel,
                        // so listeners learn the channel changed.
                        ActivityMessenger.send(3, element.getType(), element.getId(), element);
                        activity.finish();
                    }
                });
            }
        });
    }

    /**
     * Posts the form with its photo (re-encoded as JPEG, at most 1600 px) and files; returns null on
     * success, else the text to show.
     */
    private String send(Map<String, String> fields, Uri photo, String photoFile, Map<Uri, String> files) {
        // An empty endpoint returns an error text without opening a connection.
        String url = ApiEndpoints.action("add_material");
        if (url.length() == 0) return "Нет адреса сервера";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            ConnectionConfigurator.configure(conn);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // The boundary includes the current time, making it vary between sends.
            String boundary = "----atmc" + System.currentTimeMillis();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            MultipartWriter.writeStart(out, boundary);
            boolean notFirst = false;
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // Every value goes through StringUtils.encode. The flag is false only for the
                // first field.
                MultipartWriter.writeField(out, boundary, field.getKey(), StringUtils.encode(field.getValue()), notFirst);
                notFirst = true;
            }
            ContentResolver resolver = activity.getContentResolver();
            if (photo != null) {
                // The photo is re-encoded as JPEG with the limit 1600. If compressImage returns
                // null, the photo part is left out and the send continues.
                InputStream scaled = DisplayUtils.compressImage(resolver.openInputStream(photo), 1600, Bitmap.CompressFormat.JPEG);
                if (scaled != null) {
                    MultipartWriter.writeFile(out, boundary, "Content-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"",
                            "photo.jpg", scaled, true);
                }
            }
            for (Map.Entry<Uri, String> file : files.entrySet()) {
                // Quotes are removed because the name sits inside the quoted filename header, so
                // a"b.txt becomes ab.txt.
                String name = file.getValue().replace("\"", "");
                MultipartWriter.writeFile(out, boundary, "Content-Disposition: form-data; name=\"attachment\"; filename=\"" + name + "\"",
                        name, resolver.openInputStream(file.getKey()), true);
            }
            MultipartWriter.writeEnd(out, boundary);
            // Any code other than 200 is logged and reported with a generic text.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.logErrorResponse(conn);
                return "Ошибка соединения с сервером";
            }
            JSONObject answer = new JSONObject(StringUtils.readStream(conn.getInputStream()));
            // Any status other than "false", including a missing one, counts as success.
            if (!"false".equalsIgnoreCase(answer.optString("status"))) return null;
            return translateError(answer.optString("error"));
        } catch (Exception e) {
            Logger.error("ATMC", "add_material " + url, e);
            return "Ошибка отправки материала";
        }
    }

    /**
     * Known server messages are matched by substring. Anything else is appended to a generic
     * prefix, and a null error becomes empty.
     */
    static String translateError(String error) {
        String e = StringUtils.orDefault(error, "");
        if (e.contains("empty title")) return "Не задан заголовок";
        if (e.contains("not a member")) return "Вы не участник канала";
        return "Не удалось создать материал: " + e;
    }
}
