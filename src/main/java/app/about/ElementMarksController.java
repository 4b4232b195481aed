/*
 * Drives a mark list scoped to one element and one folder, on top of MarkListController's loading,
 * filtering and search. condition() narrows the query to that element and folder, loadRows() puts
 * an up row first, and afterLoad() consumes the one-shot start-mark and due-reminder requests. Row
 * clicks and row menus open folders or marks, or fill a one-slot clipboard that paste() empties
 * into the folder shown. The send panel's flag, reminder and picked images live in fields until
 * sendMark() writes them through FavoriteStore and resets them. initViews() binds the views and
 * triggers the first reload; the hosting fragment forwards lifecycle, back, activity-result and
 * permission calls to the public methods below.
 */
package app.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.animation.AttachmentBuilder;
import app.animation.BitmapLoader;
import app.animation.ContextMenuBuilder;
import app.animation.Logger;
import app.animation.ReminderDialog;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.core.MarkImage;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.marks.BaseFragment;
import app.text.StringUtils;
import app.ui.adapter.DateFormatter;
import i7.FavoriteStore;
import listener.CloseListener;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000040891.utils.FlowLayout;

/**
 * The marks of one element or user (OneElementMarksFragment, OtherUserMarksFragment): the
 * element's folders (open, up, create, copy / cut and paste), search, the colour and reminder
 * filters, the send panel that adds a mark with a flag, a reminder and pictures, opening the due
 * reminder when asked to, and going to a start mark.
 */
public class ElementMarksController extends MarkListController {
    /** Request code of the gallery pick for the send panel's pictures. */
    public static final int REQUEST_PICK_IMAGE = 114;
    /**
     * Indexed by flag value. getFlagIcon sends anything outside 1..5 to entry 0, or to the empty
     * picture when asked to hide it.
     */
    private static final String[] FLAG_ICONS = {"vmg_atton_gray", "vmg_atton_blue", "vmg_atton_black", "vmg_atton_yellow",
            "vmg_atton_red", "vmg_atton_green"};
    /**
     * Parallel to FLAG_ICONS by index; getFlagName also falls back to entry 0 for any value
     * outside 1..5.
     */
    private static final String[] FLAG_NAMES = {"Без флажка", "Синий", "Чёрный", "Жёлтый", "Красный", "Зелёный"};

    /**
     * Called by pickImage when the read-storage permission is not granted. The answer is expected
     * back through onRequestPermissionsResult with permissionRequestCode.
     */
    public interface PermissionRequester {
        void requestPermission();
    }

    /**
     * Called by onResume when elementId is negative, instead of reloading the list.
     */
    public interface NavigateUpListener {
        void navigateUp();
    }

    /**
     * Gives the point that onRowMenu halves on both axes to place the row context menu. Without a
     * provider, the menu gets (0, 0).
     */
    public interface AnchorPointProvider {
        Point getAnchorPoint();
    }

    /**
     * Called from the panel menu's info entry with (elementType, elementId) of this controller.
     */
    public interface InfoActionListener {
        void onInfoAction(int type, int id);
    }

    /**
     * Together with elementType and folderId, these are the first three values bound in
     * condition(). Zero or more also shows the send panel in initViews.
     */
    public int elementId;
    public int elementType;
    /** The folder shown (num_id of a folder; 0 or less: the top). */
    public int folderId;

    /**
     * Start-mark request, consumed once by afterLoad. startIncrementId of zero or more wins over
     * startMark, and both are cleared before the jump.
     */
    private Logger.ElementId startMark;
    private int startIncrementId;
    /**
     * When set, the next afterLoad opens the first due reminder (or reports none) and clears the
     * flag, so it runs once per request.
     */
    private boolean tryOpenReminder;
    /**
     * Only permission results carrying this code are handled by onRequestPermissionsResult.
     */
    private final int permissionRequestCode;
    private final CloseListener closeListener;
    private final PermissionRequester permissionRequester;
    private final NavigateUpListener navigateUpListener;
    private final AnchorPointProvider anchorPointProvider;
    private final InfoActionListener infoActionListener;

    /** A mark or folder cut (move) or copied, waiting to be pasted into the folder shown. */
    private int clipboardId = -1;
    /**
     * Whether the clipboard entry is moved (true) or copied (false). Only read while clipboardId
     * is zero or more, so clearClipboard leaves it as is.
     */
    private boolean clipboardCut = false;

    /**
     * Send panel state for the next mark: a flag value (0 means none) and a reminder time in
     * seconds (0 means none).
     */
    private int sendFlag = 0;
    private int sendReminder = 0;
    /**
     * A periodic reminder spec, or null. setSendReminder turns an empty string into null, so null
     * alone means "no periodic reminder".
     */
    private String sendPeriodic = null;
    /**
     * Picked images keyed by Uri, with their MIME type. Insertion order fixes the index each image
     * is saved under in sendMark, and the Uri key drops duplicate picks.
     */
    private final LinkedHashMap<Uri, String> sendImages = new LinkedHashMap<>();

    /**
     * The paste / cancel bar, rebuilt by setClipboard and emptied and hidden by clearClipboard.
     */
    private LinearLayout copyCutLayout;
    private EditTextWithKeyPrelistener markText;
    private ImageButton flagButton;
    private ImageButton reminderButton;
    private TextView sendReminderText;
    private ScrollView attachmentsScroll;
    private FlowLayout attachmentsPanel;
    private View sendButton;
    private LinearLayout sendPanel;

    public ElementMarksController(BaseActivity activity, BaseFragment fragment, int elementId, int elementType, int folderId,
                                  Logger.ElementId startMark, int startIncrementId, boolean tryOpenReminder, String search,
                                  int permissionRequestCode, CloseListener closeListener,
                                  PermissionRequester permissionRequester, NavigateUpListener navigateUpListener,
                                  AnchorPointProvider anchorPointProvider, InfoActionListener infoActionListener) {
        // The two zeros passed up are the base class's own start values. This screen's scope comes
        // from the fields set below, which condition() binds.
        super(activity, fragment, 0, 0);
        this.elementId = elementId;
        this.elementType = elementType;
        // Clamped so that a negative folder means the top (0), the value goUp and openFolder also
        // use.
        this.folderId = Math.max(folderId, 0);
        this.startMark = startMark;
        this.startIncrementId = startIncrementId;
        this.tryOpenReminder = tryOpenReminder;
        // Null becomes "", so searchString.length() is safe in initViews and setSearchOpen.
        this.searchString = StringUtils.orDefault(search, "");
        this.permissionRequestCode = permissionRequestCode;
        this.closeListener = closeListener;
        this.permissionRequester = permissionRequester;
        this.navigateUpListener = navigateUpListener;
        this.anchorPointProvider = anchorPointProvider;
        this.infoActionListener = infoActionListener;
    }

    // -----------------------------------------------------------------------------------------
    // icons and names of flags and reminders (shared by the marks and notes screens)
    // -----------------------------------------------------------------------------------------

    /**
     * The drawable name of a flag (0 gray, 1 blue, 2 black, 3 yellow, 4 red, 5 green; other
     * values gray). With hideNone, no flag (0) gives the empty picture.
     */
    public static String getFlagIcon(int flag, boolean hideNone) {
        // Example: flag 4 returns FLAG_ICONS[4]. Flag 0 with hideNone returns "vmg_empty", and
        // flag 9 without hideNone returns FLAG_ICONS[0].
        if (flag <= 0 || flag >= FLAG_ICONS.length) return hideNone ? "vmg_empty" : FLAG_ICONS[0];
        return FLAG_ICONS[flag];
    }

    public static String getFlagName(int flag) {
        // Example: getFlagName(2) returns FLAG_NAMES[2]; both -1 and 6 return FLAG_NAMES[0].
        return flag > 0 && flag < FLAG_NAMES.length ? FLAG_NAMES[flag] : FLAG_NAMES[0];
    }

    /**
     * The picture of a reminder state: a coloured clock when set, an empty one otherwise; scaled
     * gives the spec that draws it smaller on an empty square (as the lists show it).
     */
    public static String getReminderIcon(boolean set, boolean scaled) {
        String name = set ? "vmg_clock_color" : "vmg_clock_empty";
        // Example: set=true, scaled=true gives
        // "$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color". Unscaled, only the bare
        // name is returned.
        return scaled ? "$user_image;@drawable;vmg_empty_scale=2.5f;" + name : name;
    }

    // -----------------------------------------------------------------------------------------
    // views
    // -----------------------------------------------------------------------------------------

    public void initViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText,
                          LinearLayout baseLayout, LinearLayout filterLayout,
                          LinearLayout dropFiltersImgLayout, ImageView dropFiltersImg,
                          LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImg,
                          LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImg,
                          LinearLayout searchBtnLay, ImageView searchBtnFromFilters,
                          LinearLayout searchLayout, ImageView searchBtn,
                          LinearLayout searchEditLayout, EditText searchText, ImageView searchProgress,
                          LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault,
                          LinearLayout searchNavigationLayout, TextView searchNavigationText,
                          ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                          LinearLayout searchCloseLay, ImageView searchClose,
                          ScrollView noMarksScrollView, LinearLayout noMarksTotalLayout, LinearLayout noMarksCaptionTopLayout,
                          LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage, TextView noMarksReminderButtonHide,
                          TextView noMarksCaptionText, LinearLayout noMarksAddMarkLayout, TextView noMarksAddMarkAddText,
                          LinearLayout noMarksDummyBottomLayout, TextView noMarksCaptionTextInvisible,
                          LinearLayout listViewLayout, LinearLayout listViewUpFolderLayout, LinearLayout listViewCopyCutLayout,
                          ListView listView, LinearLayout sendMarkPanel, Spinner dummySpinner,
                          ImageButton btnFlag, ImageButton btnReminder, LinearLayout markTextLayout,
                          EditTextWithKeyPrelistener markText, ImageView menuImg, LinearLayout btnSendLayout, ImageView btnSend,
                          TextView sendReminderText, ScrollView attachmentsScrollView, FlowLayout attachmentsPanel,
                          View unused, ImageView addMarkImg, LinearLayout preloaderLayout, ImageView preloaderImage,
                          LinearLayout favoriteLayout, ImageView favoriteImg) {
        // Binds the base class's shared views first. searchText, listView and the rest must be set
        // before the search restore and the reload at the end of this method use them.
        bindCommon(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, filterLayout,
                dropFiltersImgLayout, dropFiltersImg, colorFilter, reminderFilter, searchLayout, searchBtn, searchBtnFromFilters,
                searchEditLayout, searchText, searchProgress, searchBtnDefaultLayout, searchBtnDefault, searchNavigationLayout,
                searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn, searchCloseLay, searchClose,
                noMarksScrollView, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide,
                noMarksCaptionText, listViewLayout, listView, preloaderLayout, favoriteLayout, favoriteImg);
        // Views only this screen uses. Each may be null, and every later use checks for that.
        this.copyCutLayout = listViewCopyCutLayout;
        this.markText = markText;
        this.flagButton = btnFlag;
        this.reminderButton = btnReminder;
        this.sendReminderText = sendReminderText;
        this.attachmentsScroll = attachmentsScrollView;
        this.attachmentsPanel = attachmentsPanel;
        this.sendButton = btnSend;
        this.sendPanel = sendMarkPanel;
        if (listViewUpFolderLayout != null) listViewUpFolderLayout.setVisibility(View.GONE);
        if (dummySpinner != null) dummySpinner.setVisibility(View.GONE);
        if (noMarksCaptionTextInvisible != null) noMarksCaptionTextInvisible.setVisibility(View.INVISIBLE);
        if (preloaderImage != null) preloaderImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_preloader"));
        if (noMarksAddMarkAddText != null) noMarksAddMarkAddText.setText("Добавить пометку");
        // Shared by the empty-list "add" area: it focuses the text field of the send panel and
        // raises the keyboard, rather than opening the editor.
        View.OnClickListener focusText = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ElementMarksController.this.markText != null) {
                    ElementMarksController.this.markText.requestFocus();
                    BaseActivity.showKeyboard(ElementMarksController.this.activity, ElementMarksController.this.markText);
                }
            }
        };
        if (noMarksAddMarkLayout != null) noMarksAddMarkLayout.setOnClickListener(focusText);
        if (addMarkImg != null) {
            addMarkImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_plus_white"));
            addMarkImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The plus image opens the full editor for a new mark in the folder shown (see
                    // newMarkIntent), unlike the inline send panel.
                    startEditor(newMarkIntent(), "emc:new mark");
                }
            });
        }
        if (btnFlag != null) {
            btnFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFlagMenu(v);
                }
            });
        }
        if (btnReminder != null) {
            btnReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReminderDialog();
                }
            });
        }
        if (menuImg != null) {
            menuImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
            menuImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPanelMenu(v);
                }
            });
        }
        // The same send action is bound to both the button and its surrounding layout, so a tap on
        // either sends.
        View.OnClickListener send = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMark();
            }
        };
        if (btnSendLayout != null) btnSendLayout.setOnClickListener(send);
        if (btnSend != null) btnSend.setOnClickListener(send);
        if (copyCutLayout != null) copyCutLayout.setVisibility(View.GONE);
        // The send panel is shown only for a real element (id zero or more), which matches
        // onResume leaving the screen when the id is negative.
        if (sendMarkPanel != null) sendMarkPanel.setVisibility(elementId >= 0 ? View.VISIBLE : View.GONE);
        // Sets the flag and reminder icons from the initial send state, before any picks, so they
        // never show empty.
        updateSendPanel();
        // Restores a search passed to the constructor. The search bar is opened before the text is
        // filled in.
        if (searchString.length() > 0) {
            setSearchOpen(true);
            if (this.searchText != null) this.searchText.setText(searchString);
        }
        // Last step, so the first load sees every view bound above.
        reload();
    }

    // -----------------------------------------------------------------------------------------
    // rows
    // -----------------------------------------------------------------------------------------

    @Override
    protected String condition(ArrayList<Object> values) {
        // Values go in the same order as the ? marks: these three first, then whatever
        // filterCondition binds for its own part of the clause.
        values.add(elementType);
        values.add(elementId);
        values.add(folderId);
        StringBuilder where = new StringBuilder("el_type = ? AND el_id = ? AND folder_id = ?");
        where.append(" AND (state = 1 OR (").append(filterCondition(values)).append("))");
        return where.toString();
    }

    @Override
    protected void loadRows() {
        // After the base load, rows and rowIds are parallel lists; the up row is inserted into
        // both at index 0 to keep them aligned.
        super.loadRows();
        // Only inside a folder. The up row is titled with the folder's name, or ".." when the
        // folder is not in the store.
        if (folderId > 0) {
            Element.ElementInfo folder = FavoriteStore.getStore().get(folderId);
            DateFormatter up = new DateFormatter();
            up.isFolder = true;
            up.isFolderUp = true;
            up.title = folder == null ? ".." : folder.name;
            up.color = Color.parseColor("#4A78B8");
            up.element = element();
            up.iconSpec = "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_simple";
            rows.add(0, up);
            // -1 marks the up row's slot in rowIds. onRowClick and onRowMenu handle the up row
            // before reading rowIds, so -1 never reaches openMark or the clipboard.
            rowIds.add(0, -1);
        }
    }

    @Override
    protected void afterLoad() {
        // Shows the paste bar again after a reload or folder change while a clipboard entry is
        // pending.
        if (clipboardId >= 0 && copyCutLayout != null) copyCutLayout.setVisibility(View.VISIBLE);
        if (startMark != null || startIncrementId >= 0) {
            // Example: startIncrementId 57 is used as is. With -1 and a startMark, the id is
            // looked up from its type and id, and a negative lookup falls through to the reminder
            // check.
            int incrementId = startIncrementId >= 0 ? startIncrementId
                    : FavoriteStore.incrementIdOf(startMark.type, startMark.id);
            // Cleared before the jump, so later loads do not repeat it.
            startMark = null;
            startIncrementId = -1;
            if (incrementId >= 0) {
                changeFiltersForMarkToBeVisible(incrementId);
                // A successful start-mark jump ends here and skips the reminder check, which keeps
                // its flag for a later load.
                return;
            }
        }
        if (tryOpenReminder) {
            tryOpenReminder = false;
            int due = firstDueReminder();
            // With no due reminder, showNoActiveReminders(true) is called and nothing opens.
            // Otherwise the first due mark opens.
            showNoActiveReminders(due < 0);
            if (due >= 0) openMark(due);
        }
    }

    private int firstDueReminder() {
        // Marks of this element in state 0 whose reminder is set (greater than 0) and not later
        // than now(), so future reminders are left out.
        Cursor c = DataUtils.query(ElementStore.MarkQuery.where("state = 0 AND el_type = ? AND el_id = ? AND reminder > 0 "
                + "AND reminder <= ?", "reminder", elementType, elementId, now()));
        try {
            // Column 2 of the first matching row, or -1 when nothing matches. The finally clause
            // closes the cursor on both paths.
            return c.moveToFirst() ? c.getInt(2) : -1;
        } finally {
            c.close();
        }
    }

    private Element element() {
        // Built fresh on each call from elementId and elementType, so it always reflects the
        // current fields.
        return ElementFactory.create(elementId, elementType);
    }

    @Override
    protected void onRowClick(DateFormatter row) {
        // The row is found by identity in rows, and its index reads the parallel rowIds. A row no
        // longer in the list (-1) is ignored.
        int index = rows.indexOf(row);
        if (index < 0) return;
        if (row.isFolderUp) {
            goUp();
        } else if (row.isFolder) {
            openFolder(row.elementId);
        } else {
            openMark(rowIds.get(index));
        }
    }

    @Override
    protected void onRowMenu(final DateFormatter row, View anchor) {
        int index = rows.indexOf(row);
        // The up row has no menu, and rows not in the list are skipped.
        if (index < 0 || row.isFolderUp) return;
        // Captured once, so menu entries chosen later act on this row even if the list has changed
        // since.
        final int incrementId = rowIds.get(index);
        ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                row.isFolder ? "Открыть папку" : "Открыть пометку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(row);
            }
        }));
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_move_from", "Вырезать",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setClipboard(incrementId, true);
                    }
                }));
        // Only marks get "copy"; folders can only be cut (moved). As a result, paste's copy branch
        // handles only marks.
        if (!row.isFolder) {
            entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                    "Копировать", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setClipboard(incrementId, false);
                }
            }));
        }
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
                row.isFolder ? "Удалить папку" : "Удалить пометку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteStore.deleteMark(element(), incrementId);
            }
        }));
        // The provider's point is halved on both axes before being passed to the menu.
        Point at = anchorPointProvider != null ? anchorPointProvider.getAnchorPoint() : new Point();
        ContextMenuBuilder.show(entries, activity, anchor, at.x / 2, at.y / 2, activity.getMenuWidth(),
                activity.getMenuHeight(), false);
    }

    // -----------------------------------------------------------------------------------------
    // folders
    // -----------------------------------------------------------------------------------------

    public void openFolder(int folderNum) {
        // Negative numbers go to the top (0). The reload then rebuilds the rows, including the up
        // row for non-top folders.
        folderId = Math.max(folderNum, 0);
        reload();
    }

    /**
     * Goes to the folder the shown one sits in; false at the top.
     */
    public boolean goUp() {
        // Already at the top: nothing changes and false is returned. handleBackPressed relies on
        // this to let Back go through.
        if (folderId <= 0) return false;
        Element.ElementInfo folder = FavoriteStore.getStore().get(folderId);
        // When the shown folder is missing from the store, goes to the top instead.
        openFolder(folder == null ? 0 : folder.parentId);
        return true;
    }

    public int getCurrentFolderId() {
        return folderId;
    }

    /**
     * Asks for a name and makes a folder in the folder shown.
     */
    public void showCreateFolderDialog() {
        // A dialog-local field. The positive button reads its text when pressed, and cancelling
        // creates nothing.
        final EditText name = new EditText(activity);
        name.setSingleLine(true);
        name.setHint("Название папки");
        new AlertDialog.Builder(activity).setTitle("Новая папка").setView(name)
                .setPositiveButton("Создать", (dialog, which) -> createFolder(name.getText().toString()))
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * Makes a folder with this name in the folder shown; an empty name makes none.
     */
    public int createFolder(String name) {
        // Null becomes "" and the name is trimmed, so "   " counts as empty and gives a toast and
        // -1.
        String title = StringUtils.orDefault(name, "").trim();
        if (title.length() == 0) {
            Toast.makeText(activity, "Не задано название папки", Toast.LENGTH_LONG).show();
            return -1;
        }
        // Returns addMark's result. The folder shown is passed as a store entry, which is looked
        // up by folderId and may be absent at the top (0).
        return FavoriteStore.addMark(element(), title, 0, 0, FavoriteStore.getStore().get(folderId), "", true, null, null, null);
    }

    private void setClipboard(int incrementId, boolean cut) {
        // Replaces any earlier clipboard entry; only one item is held at a time.
        clipboardId = incrementId;
        clipboardCut = cut;
        if (copyCutLayout == null) return;
        // The bar is rebuilt on every call, so a second cut or copy does not stack buttons. The
        // paste button's label follows the cut flag.
        copyCutLayout.removeAllViews();
        copyCutLayout.setOrientation(LinearLayout.HORIZONTAL);
        copyCutLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView paste = barButton(cut ? "Переместить сюда" : "Вставить сюда");
        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paste();
            }
        });
        TextView cancel = barButton("Отмена");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearClipboard();
            }
        });
        // Zero width with weight 1 for both buttons splits the bar into two equal halves.
        copyCutLayout.addView(paste, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        copyCutLayout.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        copyCutLayout.setVisibility(View.VISIBLE);
    }

    private TextView barButton(String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        // 8 dp of padding on every side, converted to pixels for this device.
        int pad = ViewUtils.dpToPx(8f, activity);
        button.setPadding(pad, pad, pad, pad);
        ViewUtils.applyTextStyle(button);
        return button;
    }

    private void clearClipboard() {
        // -1 is the "empty" value that paste, afterLoad and handleBackPressed check.
        clipboardId = -1;
        if (copyCutLayout != null) {
            copyCutLayout.removeAllViews();
            copyCutLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the cut mark or folder into the folder shown, or a copy of the copied mark.
     */
    public void paste() {
        if (clipboardId < 0) return;
        // Copies the entry and clears the clipboard before the query. The bar is gone even when
        // the row has vanished or the move is refused.
        int id = clipboardId;
        boolean cut = clipboardCut;
        clearClipboard();
        Cursor c = DataUtils.query(ElementStore.MarkQuery.select("*", id));
        try {
            // Stops when the row is gone or its column 10 is negative. The finally clause still
            // closes the cursor, and the reload below is skipped.
            if (!c.moveToFirst() || c.getInt(10) < 0) return;
            if (cut) {
                // Example: cutting folder 3 while inside folder 7, whose parent is 3, is refused,
                // because isInside walks 7 up to 3.
                if (c.getInt(10) == ElementStore.MARK_STATE_FOLDER && isInside(folderId, c.getInt(1))) {
                    Toast.makeText(activity, "Нельзя переместить папку в неё саму", Toast.LENGTH_LONG).show();
                    return;
                }
                FavoriteStore.moveMark(id, folderId);
            } else {
                // The copy is a new mark in the folder shown, built from the source row's columns
                // 13, 11, 12 and 9 in addMark's argument order.
                FavoriteStore.addMark(element(), c.getString(13), c.getInt(11), c.getInt(12), FavoriteStore.getStore().get(folderId),
                        c.getString(9), false, null, null, null);
            }
        } finally {
            c.close();
        }
        // Only reached after a move or copy, so the list shows the pasted item.
        reload();
    }

    private static boolean isInside(int folder, int ancestor) {
        LinkedHashMap<Integer, Element.ElementInfo> folders = FavoriteStore.getStore();
        // Walks up through parentId from folder, for at most 100 steps, so a loop in the parent
        // links cannot spin forever. Example: chain 7 → 3 → 0 gives isInside(7, 3) true and
        // isInside(3, 7) false.
        for (int f = folder, depth = 0; f > 0 && depth < 100; depth++) {
            if (f == ancestor) return true;
            Element.ElementInfo info = folders.get(f);
            // A folder missing from the store ends the walk as if it were at the top.
            f = info == null ? 0 : info.parentId;
        }
        return false;
    }

    // -----------------------------------------------------------------------------------------
    // the send panel
    // -----------------------------------------------------------------------------------------

    private Intent newMarkIntent() {
        Intent intent = editIntent(activity, elementType, elementId);
        // The editor gets the folder shown, so a mark made there lands in the same folder.
        intent.putExtra("mark_folder_id", folderId);
        return intent;
    }

    private void showFlagMenu(View anchor) {
        ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
        // Six entries, one per index. FavoriteStore.indexToFlag gives each one's flag value, which
        // then picks its icon and name.
        for (int i = 0; i < 6; i++) {
            final int flag = FavoriteStore.indexToFlag(i);
            entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;" + getFlagIcon(flag, false),
                    getFlagName(flag), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only changes the pending state and icon; nothing is written until sendMark.
                    sendFlag = flag;
                    updateSendPanel();
                }
            }));
        }
        ContextMenuBuilder.show(entries, activity, anchor, 0, 0, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    private void showReminderDialog() {
        ReminderDialog.showReminderDialogSimple(activity, sendReminder, sendPeriodic, true,
                new ReminderDialog.ReminderCallback() {
                    @Override
                    public void onResult(int status, int timeSeconds, String periodic) {
                        // Any status other than 0 leaves the pending reminder unchanged.
                        if (status != 0) return;
                        setSendReminder(timeSeconds, periodic);
                    }
                });
    }

    /**
     * The reminder the next mark sent gets: a time (seconds) or a periodic string.
     */
    public void setSendReminder(int timeSeconds, String periodic) {
        // Negative times become 0 (no timed reminder), and an empty periodic string becomes null.
        sendReminder = Math.max(timeSeconds, 0);
        sendPeriodic = StringUtils.isEmpty(periodic) ? null : periodic;
        updateSendPanel();
    }

    private void updateSendPanel() {
        if (flagButton != null) flagButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;" + getFlagIcon(sendFlag, false)));
        // The same test as in sendMark: either a timed or a periodic reminder counts.
        boolean hasReminder = sendReminder > 0 || sendPeriodic != null;
        if (reminderButton != null) reminderButton.setImageDrawable(ResourceUtils.getDrawable(getReminderIcon(hasReminder, true)));
        if (sendReminderText != null) {
            sendReminderText.setVisibility(hasReminder ? View.VISIBLE : View.GONE);
            // A timed reminder shows its date. Otherwise, when only a periodic one is set, a fixed
            // "periodic" caption is shown.
            sendReminderText.setText(sendReminder > 0 ? "Напомнить " + StringUtils.formatDate(sendReminder, true)
                    : "Напоминать периодически");
        }
        // The attachments strip is shown only while at least one image is pending.
        if (attachmentsScroll != null) attachmentsScroll.setVisibility(sendImages.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showPanelMenu(View anchor) {
        ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_take_picture",
                "Прикрепить изображение", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        }));
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_mark_folder_new", "Новая папка",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCreateFolderDialog();
                    }
                }));
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_info", "Информация",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (infoActionListener != null) infoActionListener.onInfoAction(elementType, elementId);
                    }
                }));
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_new_messages", "Перейти к переписке",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closeListener != null) closeListener.onClose(element(), 3);
                    }
                }));
        ContextMenuBuilder.show(entries, activity, anchor, 0, 0, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    private void pickImage() {
        // Asks for the permission only when a requester was given. Without one, the gallery opens
        // directly, whatever the permission state.
        if (permissionRequester != null && activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionRequester.requestPermission();
            return;
        }
        openGallery();
    }

    private void openGallery() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Starting through an attached fragment sends the result to the fragment, which forwards
        // it to onActivityResult. A detached fragment falls back to the activity.
        if (fragment != null && fragment.isAdded()) {
            fragment.startActivityForResult(pick, REQUEST_PICK_IMAGE);
        } else {
            BaseActivity.startActivityForResultSafe(activity, pick, REQUEST_PICK_IMAGE, "emc:pick image");
        }
    }

    /**
     * Adds a picture to the next mark sent.
     */
    public void addImage(final Uri uri, String mimeType) {
        // Null Uris and Uris already picked are ignored. A missing MIME type is stored as
        // image/jpeg.
        if (uri == null || sendImages.containsKey(uri)) return;
        sendImages.put(uri, StringUtils.orDefault(mimeType, "image/jpeg"));
        if (attachmentsPanel != null) {
            final ImageView preview = new ImageView(activity);
            int side = ViewUtils.dpToPx(48f, activity);
            // Each preview is a 48 dp square, cropped to fill.
            preview.setLayoutParams(new android.view.ViewGroup.LayoutParams(side, side));
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setImageURI(uri);
            preview.setTag(uri);
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a preview drops both its pending image and its view, then hides the
                    // strip if it was the last one.
                    sendImages.remove(uri);
                    attachmentsPanel.removeView(preview);
                    updateSendPanel();
                }
            });
            attachmentsPanel.addView(preview);
        }
        updateSendPanel();
    }

    /**
     * Adds the mark from the send panel (text, flag, reminder, pictures) to the folder shown.
     * Returns its increment id, or -1 when the panel holds nothing to send.
     */
    public int sendMark() {
        // Text is trimmed, so whitespace-only input counts as empty.
        String body = markText == null ? "" : markText.getText().toString().trim();
        boolean hasReminder = sendReminder > 0 || sendPeriodic != null;
        // At least one of text, image, flag or reminder is needed. Example: empty text with flag 3
        // is sent, and an empty panel with flag 0 gives a toast and -1.
        if (body.length() == 0 && sendImages.isEmpty() && sendFlag == 0 && !hasReminder) {
            Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
            return -1;
        }
        // A timed reminder must lie strictly after now(); a time equal to now is refused. A
        // periodic-only reminder skips this check.
        if (sendReminder > 0 && sendReminder <= now()) {
            Toast.makeText(activity, "Напоминание можно ставить только на будущее", Toast.LENGTH_LONG).show();
            return -1;
        }
        Element element = element();
        // The mark is created first. Its increment id names the saved image files and is the
        // target of the later update.
        int incrementId = FavoriteStore.addMark(element, body, sendFlag, sendReminder, FavoriteStore.getStore().get(folderId),
                sendPeriodic, false, null, null, null);
        if (!sendImages.isEmpty()) {
            AttachmentBuilder images = AttachmentBuilder.create();
            int index = 0;
            // Images are saved in pick order with index 0, 1, 2, and so on. Index advances only
            // when saveMarkImage is reached.
            for (Uri uri : sendImages.keySet()) {
                try {
                    InputStream in = activity.getContentResolver().openInputStream(uri);
                    MarkImage image = new MarkImage();
                    image.setStream(in);
                    String url = BitmapLoader.saveMarkImage("MARKS", elementType, elementId, incrementId, index++,
                            sendImages.get(uri), image.getContent());
                    images.add(url, uri.toString());
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            // Only when at least one image was saved is the mark's text rewritten as the built
            // attachment block followed by the body.
            if (images.hasItems()) FavoriteStore.updateMark(element, incrementId, images.build() + body, null, null);
        }
        // Resets every part of the send state and clears the previews, so the next mark starts
        // empty.
        if (markText != null) markText.setText("");
        sendFlag = 0;
        sendReminder = 0;
        sendPeriodic = null;
        sendImages.clear();
        if (attachmentsPanel != null) attachmentsPanel.removeAllViews();
        updateSendPanel();
        reload();
        return incrementId;
    }

    // -----------------------------------------------------------------------------------------
    // from the fragment
    // -----------------------------------------------------------------------------------------

    /**
     * Shows the mark: its folder, filters dropped so it passes, the list scrolled to it.
     */
    public void changeFiltersForMarkToBeVisible(int incrementId) {
        Cursor c = DataUtils.query(ElementStore.MarkQuery.select("*", incrementId));
        int folder = -1;
        try {
            // Accepted only if the row exists, its column 10 is not negative, and columns 3 and 4
            // match this controller's type and id. Marks of other elements are ignored.
            if (c.moveToFirst() && c.getInt(10) >= 0 && c.getInt(3) == elementType && c.getInt(4) == elementId) {
                folder = c.getInt(14);
            }
        } finally {
            c.close();
        }
        if (folder < 0) return;
        // Set directly rather than through openFolder. Colour and reminder filters are reset to 0,
        // and the favourites-only view is dropped.
        folderId = folder;
        favoritesOnly = false;
        setFilters(0, 0);
        // The row is looked up in rowIds after setFilters; when the mark is absent, the list is
        // not scrolled.
        int row = rowIds.indexOf(incrementId);
        if (row >= 0 && listView != null) listView.setSelection(row);
    }

    public void reloadMarks() {
        reload();
    }

    public void setTryOpenReminder(boolean tryOpenReminder) {
        this.tryOpenReminder = tryOpenReminder;
    }

    public void setSearchString(String search) {
        searchString = StringUtils.orDefault(search, "");
        if (searchText != null) {
            // The search bar opens for a non-empty string and closes for an empty one. Before
            // initViews, only the string is stored.
            setSearchOpen(searchString.length() > 0);
            searchText.setText(searchString);
        }
    }

    public void onVisibilityChanged(boolean visible) {
        // Reloads only when the screen becomes visible and the list is already bound.
        if (visible && listView != null) reload();
    }

    public void onMessageResult(boolean needsDownload) {
        // A sync is requested first when the result says data must be downloaded. The reload
        // happens either way.
        if (needsDownload) requestSync();
        reload();
    }

    /**
     * Back closes the search, then drops the clipboard, then goes up a folder; false when none
     * applied.
     */
    public boolean handleBackPressed() {
        // Back first closes an open search, then drops a pending clipboard entry. Only then does
        // it go up a folder.
        if (searchOpen) {
            setSearchOpen(false);
            return true;
        }
        if (clipboardId >= 0) {
            clearClipboard();
            return true;
        }
        return goUp();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An edited mark wins: the list jumps to it. Otherwise an image pick is added, and any
        // other edit-request result just reloads.
        int edited = editedMark(requestCode, resultCode, data);
        if (edited >= 0) {
            changeFiltersForMarkToBeVisible(edited);
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            addImage(data.getData(), data.getType());
        } else if (requestCode == REQUEST_EDIT_MARK) {
            reload();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != permissionRequestCode) return;
        // Only the first grant result is checked. A grant opens the gallery that pickImage was
        // about to open; anything else shows a toast.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            Toast.makeText(activity, "Нет доступа к изображениям", Toast.LENGTH_LONG).show();
        }
    }

    public void onStart() {
    }

    public void onResume() {
        // A negative element id leaves the screen through the listener without loading or syncing.
        if (elementId < 0) {
            if (navigateUpListener != null) navigateUpListener.navigateUp();
            return;
        }
        // Every resume reloads the list and requests a sync.
        reload();
        requestSync();
    }

    public void onPause() {
        // Hides the keyboard raised for the send panel's text field.
        if (markText != null) BaseActivity.hideKeyboard(activity, markText);
    }

    public void onStop() {
    }
}
