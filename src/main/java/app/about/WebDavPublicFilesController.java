/*
 * Each user action ends up in one of three places: reload for a listing, a background request
 * posted with ServiceManager.post, or local state only (clipboard, history). Every request packs
 * its outcome into a Result and sends it as MSG_WEBDAV_RESULT. The host feeds messages to
 * handleMessage, which sends each Result to the matching step: showListing, downloaded,
 * transferred, or the shared upload/folder branch. The state lives in a few fields: currentUrl and
 * pagesHistory for navigation, items for the rows, loading and listError for the panels, and
 * clipboard for a pending copy or move. updateViews rebuilds every panel from those fields, so
 * each step changes state first and then calls it. bindViews must run before anything else,
 * because it creates the adapter and starts the first listing.
 */
package app.about;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Stack;

import app.animation.ActivityMessenger;
import app.animation.ConnectivityUtils;
import app.animation.ContextMenuBuilder;
import app.animation.CopyMoveConfirmationDialog;
import app.animation.ListViewStyler;
import app.animation.Logger;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.WebDavUrls;
import app.config.AppConfig;
import app.element.FileAreaResolver;
import app.marks.OtherUserPublicFilesFragment;
import app.text.StringUtils;
import app.ui.adapter.WebdavResAdapter;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.WebDavDownloadedFilesActivity;
import ru.talvovan.app_288000040891.WebDavPublicFilesActivity;

/**
 * A WebDAV folder browser shared by the public files screen and the files tab of a user's or an
 * element's page: lists the current folder (folders first), opens sub-folders, goes up to the top
 * folder of the area and back through the visited folders, downloads a tapped file and opens it,
 * copies or moves an entry to another folder (asking on a name clash), uploads a chosen file and
 * makes folders. The requests run on the connection's thread (ServiceManager.post) and come back
 * as message MSG_WEBDAV_RESULT.
 */
public class WebDavPublicFilesController {
    /**
     * Every kind of request reports back under this one message code. Result.owner tells
     * controllers apart, so two screens that each hold a controller do not act on each other's
     * results.
     */
    public static final int MSG_WEBDAV_RESULT = 1200;
    /** Sent when a download finished: the downloaded files list refreshes. */
    public static final int MSG_DOWNLOADS_CHANGED = 1201;
    /** Sent by ActivityResultDispatcher with a permission answer: arg1 request code, arg2 1 granted. */
    public static final int MSG_PERMISSION_RESULT = 1202;
    /**
     * pickFile starts the system file chooser under this request code.
     */
    public static final int REQUEST_UPLOAD = 118;
    /**
     * Only handleMessage's permission branch compares against this code, and it acts only while an
     * upload is waiting for it.
     */
    public static final int REQUEST_READ_PERMISSION = 119;

    /**
     * These are the Result kinds. LIST is the only kind checked against loadGeneration; the others
     * are always applied when they arrive.
     */
    private static final int LIST = 0;
    private static final int DOWNLOAD = 1;
    private static final int TRANSFER = 2;
    private static final int UPLOAD = 3;
    private static final int FOLDER = 4;

    /**
     * startUrl is the area's start folder and currentUrl the folder on screen. topParentUrl is the
     * highest folder goUp may reach and the base of the caption. pagesHistory is the back stack:
     * openFolder pushes onto it and onBackPressed pops it.
     */
    public String startUrl;
    public String currentUrl;
    public String topParentUrl;
    public Stack<String> pagesHistory;
    /**
     * These describe the area for OtherUserPublicFilesFragment. topParentType and topParentId also
     * decide which area entries showMenu offers.
     */
    public int userFoldersMode;
    public int topParentType;
    public int topParentId;
    /**
     * This is derived from startUrl in the constructor only; updateElement does not recompute it.
     */
    public boolean hasWebDavSettingIndex;
    public int webDavSettingIndex;

    private final BaseActivity activity;
    private String title;
    private ArrayList<String> pathList;
    /**
     * This is the adapter's backing list. It is changed in place and then redrawn through
     * notifyDataSetChanged in updateViews.
     */
    private final ArrayList<FileListModel.FileItem> items = new ArrayList<>();
    private WebdavResAdapter adapter;
    /**
     * A single flag covers any running request. It shows the preloader and holds back both the
     * empty-folder and error panels until the answer arrives.
     */
    private boolean loading = false;
    /**
     * Each reload raises this counter and sends the new value with the request in arg1. Suppose
     * reload 3 is running and the user opens a folder, which starts reload 4. When 3's listing
     * arrives, arg1 3 differs from 4, so it is dropped and loading stays true until 4's listing
     * arrives.
     */
    private int loadGeneration = 0;
    /**
     * This is null after a successful listing. Any other value replaces the list with a message
     * and hides the upload button and the folder actions in the menu.
     */
    private String listError = null;
    /**
     * onResume reloads only after an onPause, so the first resume after bindViews does not list
     * the folder a second time.
     */
    private boolean paused = false;
    /**
     * Once this is set, results that still arrive are consumed without touching any views.
     */
    private boolean destroyed = false;
    /**
     * This is the entry picked for copy or move. While it is set, the paste bar stays visible. It
     * is cleared by a successful paste, by Cancel, or by Back.
     */
    private FileListModel.FileItem clipboard = null;
    private boolean clipboardMove = false;
    /**
     * This is set only while startUpload waits for the read permission, so a permission answer
     * with no upload pending starts nothing.
     */
    private boolean uploadWaitsForPermission = false;

    private LinearLayout listViewLayout;
    private LinearLayout upFolderLayout;
    private LinearLayout copyMoveLayout;
    private ListView listView;
    private LinearLayout noItemsLayout;
    private TextView noItemsCaptionText;
    private TextView captionText;
    private ImageView menuBtn;
    private LinearLayout noFilesLayout;
    private TextView noFilesCaptionText;
    private RelativeLayout uploadLayout;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    /** What came back from one request on the connection's thread. */
    private static class Result {
        /**
         * handleMessage compares this field with itself and ignores results that belong to another
         * controller.
         */
        final WebDavPublicFilesController owner;
        final int kind;
        /**
         * This is the server's response code from ConnectivityUtils. put sets it to -1 when the
         * file could not be read.
         */
        final int code;
        /**
         * data is the Listing for LIST and the FileItem for DOWNLOAD and TRANSFER; for UPLOAD and
         * FOLDER it is null.
         */
        final Object data;
        /**
         * For LIST and DOWNLOAD this is the URL. For TRANSFER, UPLOAD and FOLDER it is the entry
         * name used, which transferred shows in the clash dialog and passes back to paste.
         */
        final String name;

        Result(WebDavPublicFilesController owner, int kind, int code, Object data, String name) {
            this.owner = owner;
            this.kind = kind;
            this.code = code;
            this.data = data;
            this.name = name;
        }
    }

    /**
     * title: the caption of the area; the URLs may be null (the current and top ones then follow
     * the start); pathList: the area's folders from the server's root down to the start folder,
     * made on the server when the start folder is missing; id, type: the element whose files
     * these are; mode: the folder mode of the files tab.
     */
    public WebDavPublicFilesController(BaseActivity activity, String title, String startUrl, String currentUrl, Stack<String> history,
                                       String topParentUrl, ArrayList<String> pathList, int id, int type, int mode) {
        this.activity = activity;
        this.title = StringUtils.orDefault(title, "");
        this.startUrl = emptyToNull(startUrl);
        // Empty strings count as missing here. For example, a currentUrl of "" with startUrl
        // ".../docs/" gives currentUrl ".../docs/".
        this.currentUrl = StringUtils.orDefault(emptyToNull(currentUrl), this.startUrl);
        this.topParentUrl = StringUtils.orDefault(emptyToNull(topParentUrl), this.startUrl);
        this.pagesHistory = history != null ? history : new Stack<String>();
        this.pathList = pathList;
        this.topParentId = id;
        this.topParentType = type;
        this.userFoldersMode = mode;
        // A negative index means startUrl belongs to no configured server.
        this.webDavSettingIndex = ConnectivityUtils.getSettingIndex(this.startUrl);
        this.hasWebDavSettingIndex = webDavSettingIndex >= 0;
    }

    /**
     * The intent that opens a link to a folder or file on a WebDAV server of the setting in the
     * public files screen (a file's link opens its folder); null when no such server holds it.
     */
    public static Intent buildIntent(Context context, String url) {
        // A URL that no configured server holds gives null, so the caller has nothing to open.
        int index = ConnectivityUtils.getSettingIndex(url);
        if (index < 0) return null;
        // A trailing slash marks a folder and is kept as it is. Anything else is treated as a
        // file, and its folder, as WebDavUrls.parentOf gives it, is opened instead.
        String folder = url.endsWith("/") ? url : WebDavUrls.parentOf(url);
        Intent intent = new Intent(context, WebDavPublicFilesActivity.class);
        intent.putExtra("WEBDAV_PUBLIC_FILES_START_URL", folder);
        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", index);
        return intent;
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * Any of these views may be null; every use below checks first. The method ends with reload,
     * so binding the views also starts the first listing.
     */
    public void bindViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout upFolderLayout, LinearLayout copyMoveLayout,
                          ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText,
                          TextView captionText, ImageView menuBtn, LinearLayout noFilesLayout, LinearLayout noFilesCaptionLayout,
                          TextView noFilesCaptionText, RelativeLayout uploadLayout, ImageView uploadImg, LinearLayout preloaderLayout,
                          ImageView preloaderImage) {
        this.listViewLayout = listViewLayout;
        this.upFolderLayout = upFolderLayout;
        this.copyMoveLayout = copyMoveLayout;
        this.listView = listView;
        this.noItemsLayout = noItemsLayout;
        this.noItemsCaptionText = noItemsCaptionText;
        this.captionText = captionText;
        this.menuBtn = menuBtn;
        this.noFilesLayout = noFilesLayout;
        this.noFilesCaptionText = noFilesCaptionText;
        this.uploadLayout = uploadLayout;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;

        if (upFolderLayout != null) {
            upFolderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goUp();
                }
            });
        }
        if (menuBtn != null) {
            menuBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
            menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(v);
                }
            });
        }
        View.OnClickListener upload = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpload();
            }
        };
        if (uploadLayout != null) uploadLayout.setOnClickListener(upload);
        if (uploadImg != null) {
            uploadImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_plus_white"));
            uploadImg.setOnClickListener(upload);
        }
        if (preloaderImage != null) preloaderImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_preloader"));
        if (copyMoveLayout != null) {
            View paste = copyMoveLayout.findViewById(R.id.webdavPublicFilesCopyMovePasteText);
            if (paste != null) {
                paste.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pasting first tries the entry's own name without overwrite. A name clash
                        // then comes back as 412 and transferred asks the user what to do.
                        if (clipboard != null) paste(clipboard.file.name, false);
                    }
                });
            }
            View cancel = copyMoveLayout.findViewById(R.id.webdavPublicFilesCopyMoveCancelText);
            if (cancel != null) {
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only forgets the picked entry; nothing has been sent to the
                        // server at this point.
                        clipboard = null;
                        updateViews();
                    }
                });
            }
        }
        if (listView != null) {
            ListViewStyler.apply(listView, activity, true);
            // Each row carries its FileItem as the view tag. The first listener opens the row on a
            // tap and the second shows its item menu.
            adapter = new WebdavResAdapter(activity, items, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() instanceof FileListModel.FileItem) openItem((FileListModel.FileItem) v.getTag());
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() instanceof FileListModel.FileItem) showItemMenu((FileListModel.FileItem) v.getTag(), v);
                }
            }, false);
            listView.setAdapter(adapter);
        }
        reload();
    }

    public void onStart() {
        updateViews();
    }

    public void onResume() {
        // Only a resume that follows a pause refreshes. The folder may have changed on the server
        // while the screen was hidden.
        if (paused) {
            paused = false;
            reload();
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onDestroy() {
        // After this, handleMessage swallows late results. Any open name-clash dialog is closed
        // and the preloader animation is stopped.
        destroyed = true;
        CopyMoveConfirmationDialog.dismiss();
        if (preloaderImage != null) ViewAnimations.updateTarget(444, preloaderImage, false, "", activity);
    }

    public void onConfigurationChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Back: a pending copy or move is dropped first, then the previous folder is shown again.
     * False when there is nothing to go back to.
     */
    public boolean onBackPressed() {
        // A pending copy or move is dropped before any navigation, so the first Back only hides
        // the paste bar.
        if (clipboard != null) {
            clipboard = null;
            updateViews();
            return true;
        }
        if (pagesHistory.isEmpty()) return false;
        // The popped folder is not pushed anywhere, so a folder left by Back cannot be returned to
        // with Back.
        currentUrl = pagesHistory.pop();
        reload();
        return true;
    }

    /**
     * Shows another area: the folder mode and, when given, the element; null URLs start at the
     * area's start folder.
     */
    public void updateElement(int mode, String startUrl, String currentUrl, String topParentUrl, Element element) {
        // A null element keeps the current type and id. Only the mode and the URLs change then.
        if (element != null) {
            topParentType = element.getType();
            topParentId = element.getId();
        }
        // The signed-in user's own page is always shown in mode 1. For example, the
        // files-of-my-user entry asks for mode 7, but it is only offered on one's own page, so it
        // ends up as mode 1.
        if (topParentType == Element.TYPE_USER && topParentId == AppConfig.getMyUserId()) mode = 1;
        userFoldersMode = mode;
        pathList = areaPaths(topParentId, topParentType, mode);
        String t = areaTitle(topParentId, topParentType, mode);
        if (t != null) title = t;
        String start = emptyToNull(startUrl);
        // With no start URL given, the deepest folder of the area's path list, its last entry,
        // becomes the start folder.
        if (start == null && pathList != null && !pathList.isEmpty()) start = pathList.get(pathList.size() - 1);
        this.startUrl = start;
        this.currentUrl = StringUtils.orDefault(emptyToNull(currentUrl), start);
        this.topParentUrl = StringUtils.orDefault(emptyToNull(topParentUrl), start);
        // History is cleared so that Back does not lead into the previous area's folders.
        pagesHistory.clear();
        reload();
    }

    // The area rules (folders and captions of each mode) are OtherUserPublicFilesFragment's.
    private static ArrayList<String> areaPaths(int id, int type, int mode) {
        return OtherUserPublicFilesFragment.buildPathList(id, type, mode);
    }

    private static String areaTitle(int id, int type, int mode) {
        return OtherUserPublicFilesFragment.buildTitle(id, type, mode);
    }

    public boolean handleMessage(Message msg) {
        // Only answers addressed to this activity are considered. A denial (arg2 other than 1)
        // clears the waiting flag without opening the chooser.
        if (msg.what == MSG_PERMISSION_RESULT && msg.obj == activity) {
            if (msg.arg1 == REQUEST_READ_PERMISSION && uploadWaitsForPermission) {
                uploadWaitsForPermission = false;
                if (msg.arg2 == 1) pickFile();
                return true;
            }
            return false;
        }
        // Anything that is not this controller's result returns false, so the host can offer it to
        // other handlers.
        if (msg.what != MSG_WEBDAV_RESULT || !(msg.obj instanceof Result) || ((Result) msg.obj).owner != this) return false;
        if (destroyed) return true;
        Result r = (Result) msg.obj;
        switch (r.kind) {
            case LIST:
                // A listing whose generation is not the latest belongs to a folder the user has
                // already left.
                if (msg.arg1 == loadGeneration) showListing((ConnectivityUtils.Listing) r.data);
                break;
            case DOWNLOAD:
                downloaded(r);
                break;
            case TRANSFER:
                transferred(r);
                break;
            case UPLOAD:
            case FOLDER:
                loading = false;
                // 201 and 204 count as success for both uploads and new folders. Any other code
                // keeps the current listing.
                if (r.code == 201 || r.code == 204) {
                    toast(r.kind == UPLOAD ? "Файл загружен" : "Папка создана");
                    reload();
                } else {
                    // For a new folder, code 405 is reported as a folder that already exists.
                    toast(r.kind == FOLDER && r.code == 405 ? "Такая папка уже есть" : "Не удалось: код ответа " + r.code);
                    updateViews();
                }
                break;
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Browsing
    // ---------------------------------------------------------------------------------------

    private void reload() {
        if (destroyed || activity.isFinishing()) return;
        // The generation is raised before the null check. That way a listing still in flight is
        // made stale even when there is no folder to show.
        final int generation = ++loadGeneration;
        final String url = currentUrl;
        if (url == null) {
            items.clear();
            loading = false;
            listError = "Файлы недоступны";
            updateViews();
            return;
        }
        loading = true;
        updateViews();
        // The path list and the start check are captured here on the main thread. updateElement
        // may replace the fields while the request runs.
        final ArrayList<String> levels = pathList;
        final boolean atStart = WebDavUrls.same(url, startUrl);
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ConnectivityUtils.Listing listing = ConnectivityUtils.list(url);
                // A 404 on the area's start folder makes every level of the path list, in list
                // order, and then lists the folder once more. The results of makeFolder are not
                // checked; if the second listing fails, its code is what gets shown.
                if (listing.code == 404 && atStart && levels != null) {
                    // the area's folders are made on first use, from the top down
                    for (String level : levels) ConnectivityUtils.makeFolder(level);
                    listing = ConnectivityUtils.list(url);
                }
                // The generation travels in arg1 and is checked against loadGeneration in
                // handleMessage.
                ActivityMessenger.send(MSG_WEBDAV_RESULT, generation, 0, new Result(WebDavPublicFilesController.this, LIST, listing.code, listing, url));
            }
        });
    }

    private void showListing(ConnectivityUtils.Listing listing) {
        loading = false;
        items.clear();
        if (listing.isOk()) {
            listError = null;
            // The list is copied before sorting. Folders come first, then names in
            // case-insensitive order. For example, "b/", "A.txt" and "a/" end up as "a/", "b/",
            // "A.txt".
            ArrayList<ConnectivityUtils.DavResource> list = new ArrayList<>(listing.items);
            Collections.sort(list, new Comparator<ConnectivityUtils.DavResource>() {
                @Override
                public int compare(ConnectivityUtils.DavResource a, ConnectivityUtils.DavResource b) {
                    if (a.directory != b.directory) return a.directory ? -1 : 1;
                    return a.name.compareToIgnoreCase(b.name);
                }
            });
            for (ConnectivityUtils.DavResource res : list) items.add(new FileListModel.FileItem(res, null, res.name, ""));
        } else if (listing.code == 404) {
            listError = "Папка не найдена";
        } else if (listing.code == 401 || listing.code == 403) {
            listError = "Нет доступа к папке";
        } else {
            listError = "Не удалось открыть папку";
        }
        updateViews();
    }

    private void openFolder(String url) {
        // The folder being left is pushed only when there is one, so Back never returns to a null
        // folder.
        if (currentUrl != null) pagesHistory.push(currentUrl);
        currentUrl = url;
        reload();
    }

    private boolean canGoUp() {
        // The top falls back to the start folder. Going up is allowed only while the current
        // folder lies strictly inside the top one, so goUp never leaves the area.
        String top = topParentUrl != null ? topParentUrl : startUrl;
        return currentUrl != null && top != null && !WebDavUrls.same(currentUrl, top) && WebDavUrls.isInside(currentUrl, top);
    }

    private void goUp() {
        // Going up passes through openFolder, so it pushes history too, and Back returns to the
        // deeper folder.
        if (canGoUp()) openFolder(WebDavUrls.parentOf(currentUrl));
    }

    private void openItem(FileListModel.FileItem item) {
        if (item.file == null) return;
        if (item.file.isDirectory()) {
            openFolder(item.file.url);
        } else if (!item.isLoading()) {
            download(item);
        }
    }

    /** The path caption: the area's title, then the folders below its top folder. */
    private String buildCaption() {
        String rel = WebDavUrls.relativePath(topParentUrl != null ? topParentUrl : startUrl, currentUrl);
        // An empty relative path shows the title alone. A relative path "a/b" under the title
        // "Files" shows "Files / a / b".
        return rel.length() == 0 ? title : title + " / " + rel.replace("/", " / ");
    }

    /**
     * Every panel is derived from loading, listError, items, clipboard and currentUrl, so this can
     * be called after any change, as often as needed.
     */
    private void updateViews() {
        if (preloaderLayout != null) preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (preloaderImage != null) ViewAnimations.updateTarget(444, preloaderImage, loading, "", activity);
        if (captionText != null) captionText.setText(buildCaption());
        if (upFolderLayout != null) upFolderLayout.setVisibility(canGoUp() ? View.VISIBLE : View.GONE);
        if (copyMoveLayout != null) {
            copyMoveLayout.setVisibility(clipboard != null ? View.VISIBLE : View.GONE);
            TextView text = copyMoveLayout.findViewById(R.id.webdavPublicFilesCopyMoveCaptionText);
            if (text != null && clipboard != null) {
                text.setText(String.format("%s «%s»: откройте папку и нажмите «Вставить»", clipboardMove ? "Перемещение" : "Копирование", clipboard.file.name));
            }
        }
        boolean listed = !loading && listError == null;
        // reload does not clear items, so the previous rows stay visible under the preloader until
        // the new listing replaces them.
        if (listViewLayout != null) listViewLayout.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        // "No files" appears only after a successful listing that came back empty, never while
        // loading or on an error.
        if (noFilesLayout != null) noFilesLayout.setVisibility(listed && items.isEmpty() ? View.VISIBLE : View.GONE);
        if (noFilesCaptionText != null) noFilesCaptionText.setText("В папке нет файлов");
        if (noItemsLayout != null) noItemsLayout.setVisibility(!loading && listError != null ? View.VISIBLE : View.GONE);
        if (noItemsCaptionText != null) noItemsCaptionText.setText(StringUtils.orDefault(listError, ""));
        // Upload needs a folder that listed without error.
        if (uploadLayout != null) uploadLayout.setVisibility(listError == null && currentUrl != null ? View.VISIBLE : View.GONE);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void toast(String text) {
        // The toast is skipped when the activity is no longer alive.
        if (BaseActivity.isAlive(activity)) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------------------------------
    // Menus
    // ---------------------------------------------------------------------------------------

    private void showMenu(View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popup.getMenu());
        // Upload and new folder are offered under the same rule as the upload button in
        // updateViews.
        boolean folderShown = currentUrl != null && listError == null;
        popup.getMenu().findItem(R.id.action_webdav_upload_file).setVisible(folderShown);
        popup.getMenu().findItem(R.id.action_webdav_create_folder).setVisible(folderShown);
        // On another user's page, the with-user and user-files areas are offered. On one's own
        // page, the my-files area is offered. The root element's area appears on any user page
        // while a root exists. The two main-section entries are always hidden.
        boolean user = topParentType == Element.TYPE_USER && topParentId > 0;
        boolean other = user && topParentId != AppConfig.getMyUserId();
        popup.getMenu().findItem(R.id.action_webdav_files_with_user).setVisible(other);
        popup.getMenu().findItem(R.id.action_webdav_user_files).setVisible(other);
        popup.getMenu().findItem(R.id.action_webdav_files_of_my_user).setVisible(user && !other);
        popup.getMenu().findItem(R.id.action_webdav_files_of_root_element).setVisible(user && FileAreaResolver.getRoot() != null);
        popup.getMenu().findItem(R.id.action_webdav_files_of_user_main_section).setVisible(false);
        popup.getMenu().findItem(R.id.action_webdav_files_of_my_user_main_section).setVisible(false);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItem(item.getItemId());
            }
        });
        popup.show();
    }

    /**
     * Area entries call updateElement with null URLs, so each area opens at its start folder.
     * Unknown ids return false and leave the click to other handlers.
     */
    private boolean onMenuItem(int id) {
        if (id == R.id.action_webdav_upload_file) {
            startUpload();
        } else if (id == R.id.action_webdav_create_folder) {
            askFolderName();
        } else if (id == R.id.action_webdav_show_all_downloads) {
            BaseActivity.launchActivity(activity, new Intent(activity, WebDavDownloadedFilesActivity.class), "downloads");
        } else if (id == R.id.action_webdav_files_with_user) {
            updateElement(2, null, null, null, null);
        } else if (id == R.id.action_webdav_user_files) {
            updateElement(3, null, null, null, null);
        } else if (id == R.id.action_webdav_files_of_my_user) {
            updateElement(7, null, null, null, null);
        } else if (id == R.id.action_webdav_files_of_root_element) {
            updateElement(6, null, null, null, FileAreaResolver.getRoot());
        } else {
            return false;
        }
        return true;
    }

    private void showItemMenu(final FileListModel.FileItem item, View anchor) {
        ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
        // Folders get only Copy and Move; Download is offered for files.
        if (!item.file.isDirectory()) {
            entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", "Скачать", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    download(item);
                }
            }));
        }
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", "Копировать", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clip(item, false);
            }
        }));
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", "Переместить", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clip(item, true);
            }
        }));
        ContextMenuBuilder.show(entries, activity, anchor, 0, 0, 0, 0, false);
    }

    // ---------------------------------------------------------------------------------------
    // Download
    // ---------------------------------------------------------------------------------------

    private void download(final FileListModel.FileItem item) {
        final String url = item.file.url;
        // The local file is named after the entry and placed in the downloads folder. downloaded
        // opens the same path again.
        final File to = new File(FileListModel.getDownloadsDir(activity), item.file.name);
        // The status is set before posting, so the row shows progress at once and openItem ignores
        // taps while the download runs.
        item.showStatus = true;
        item.status = FileListModel.FileItem.STATUS_LOADING;
        updateViews();
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                // Only a 200 response records the download and sends MSG_DOWNLOADS_CHANGED, and it
                // does so from the connection's thread. The Result is sent in every case.
                int code = ConnectivityUtils.download(url, to);
                if (code == 200) {
                    FileListModel.recordDownload(activity, to, url);
                    ActivityMessenger.send(MSG_DOWNLOADS_CHANGED, 0, 0, to);
                }
                ActivityMessenger.send(MSG_WEBDAV_RESULT, 0, 0, new Result(WebDavPublicFilesController.this, DOWNLOAD, code, item, url));
            }
        });
    }

    private void downloaded(Result r) {
        FileListModel.FileItem item = (FileListModel.FileItem) r.data;
        // The status is decided by the same 200 test used on the connection's thread.
        item.status = r.code == 200 ? FileListModel.FileItem.STATUS_SUCCESS : FileListModel.FileItem.STATUS_FAILED;
        updateViews();
        if (r.code == 200) {
            FileListModel.openFile(activity, new File(FileListModel.getDownloadsDir(activity), item.file.name));
        } else {
            toast("Не удалось скачать файл");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Copy and move
    // ---------------------------------------------------------------------------------------

    private void clip(FileListModel.FileItem item, boolean move) {
        // Picking an entry only records it; nothing is sent until Paste is pressed in another
        // folder.
        clipboard = item;
        clipboardMove = move;
        updateViews();
    }

    /** Copies or moves the clipboard's entry into the current folder under the name. */
    private void paste(final String name, final boolean overwrite) {
        // The entry and the copy-or-move choice are captured on the main thread. Cancel or Back
        // during the request does not change what is sent.
        final FileListModel.FileItem clip = clipboard;
        if (clip == null || currentUrl == null) return;
        final boolean move = clipboardMove;
        // The target is the current folder plus the name. The directory flag is passed to
        // WebDavUrls.childOf.
        final String target = WebDavUrls.childOf(currentUrl, name, clip.file.isDirectory());
        loading = true;
        updateViews();
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                int code = ConnectivityUtils.transfer(clip.file.url, target, move, overwrite);
                ActivityMessenger.send(MSG_WEBDAV_RESULT, 0, 0, new Result(WebDavPublicFilesController.this, TRANSFER, code, clip, name));
            }
        });
    }

    private void transferred(final Result r) {
        loading = false;
        final boolean move = clipboardMove;
        // A 412 answer to a request sent without overwrite is taken as a name clash. Choice 0
        // repeats the paste with overwrite, 1 retries under freeName's name, and any other choice
        // leaves the clipboard set so the bar stays.
        if (r.code == 412) {
            // the name is taken in this folder: do it anyway, take a free name, or leave it
            updateViews();
            CopyMoveConfirmationDialog.show(activity, move ? "Перемещение" : "Копирование",
                    String.format("«%s» уже есть в этой папке", r.name), new CopyMoveConfirmationDialog.ConfirmationListener() {
                        @Override
                        public void onChoice(int result) {
                            if (result == 0) paste(r.name, true);
                            else if (result == 1) paste(freeName(r.name), false);
                        }
                    });
        } else if (r.code == 201 || r.code == 204) {
            // Only success clears the clipboard. After a failure the entry stays picked and can be
            // pasted elsewhere.
            clipboard = null;
            toast(move ? "Перемещено" : "Скопировано");
            reload();
        } else {
            toast((move ? "Не удалось переместить" : "Не удалось скопировать") + ": код ответа " + r.code);
            updateViews();
        }
    }

    /** The name with " (N)" before its extension, the first one the current folder does not hold. */
    private String freeName(String name) {
        // Taken names come only from the current listing and are compared in lower case; the
        // server itself is not asked.
        HashSet<String> taken = new HashSet<>();
        for (FileListModel.FileItem item : items) taken.add(item.file.name.toLowerCase());
        int dot = name.lastIndexOf('.');
        // The part after a dot at position 0 does not count as an extension. "report.pdf" with
        // "report (1).pdf" present gives "report (2).pdf", ".profile" gives ".profile (1)", and
        // "notes" gives "notes (1)". The loop ends because the listing is finite.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            String candidate = stem + " (" + n + ")" + ext;
            if (!taken.contains(candidate.toLowerCase())) return candidate;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Upload and new folder
    // ---------------------------------------------------------------------------------------

    private void startUpload() {
        // The read permission is asked for only on API levels 23 to 32; on other levels the
        // chooser opens directly. The answer comes back later as MSG_PERMISSION_RESULT, and
        // handleMessage then calls pickFile.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            uploadWaitsForPermission = true;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_PERMISSION);
            return;
        }
        pickFile();
    }

    private void pickFile() {
        // Any type of openable content may be chosen.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        BaseActivity.startActivityForResultSafe(activity, intent, REQUEST_UPLOAD, "webdav upload");
    }

    /** Uploads the chosen file into the current folder; a name already there is asked about first. */
    public void upload(final Uri uri) {
        if (uri == null || currentUrl == null) return;
        final String name = displayName(uri);
        boolean taken = false;
        // Clashes are found against the current listing, ignoring case. The dialog offers the same
        // choices as the copy clash: 0 overwrites, 1 uses a free name, anything else cancels.
        for (FileListModel.FileItem item : items) taken |= item.file.name.equalsIgnoreCase(name);
        if (!taken) {
            put(uri, name);
            return;
        }
        CopyMoveConfirmationDialog.show(activity, "Загрузка", String.format("«%s» уже есть в этой папке", name),
                new CopyMoveConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onChoice(int result) {
                        if (result == 0) put(uri, name);
                        else if (result == 1) put(uri, freeName(name));
                    }
                });
    }

    private String displayName(Uri uri) {
        String name = null;
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception e) {
            Logger.warn("WDPFC", "display name of " + uri + ": " + e);
        }
        // The name falls back from the provider's display name to the URI's last path segment, and
        // then to "file".
        return StringUtils.orDefault(name, StringUtils.orDefault(uri.getLastPathSegment(), "file"));
    }

    private void put(final Uri uri, final String name) {
        // The target is always built as a file in the folder shown when put is called.
        final String target = WebDavUrls.childOf(currentUrl, name, false);
        loading = true;
        updateViews();
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    InputStream in = activity.getContentResolver().openInputStream(uri);
                    // The stream is opened on the connection's thread. A null stream or any
                    // exception reports -1, which handleMessage shows as a failure with that code.
                    code = in == null ? -1 : ConnectivityUtils.upload(in, target);
                } catch (Exception e) {
                    Logger.warn("WDPFC", "read " + uri + ": " + e);
                    code = -1;
                }
                ActivityMessenger.send(MSG_WEBDAV_RESULT, 0, 0, new Result(WebDavPublicFilesController.this, UPLOAD, code, null, name));
            }
        });
    }

    private void askFolderName() {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        new AlertDialog.Builder(activity).setTitle("Новая папка").setView(input)
                .setPositiveButton("Создать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        // The name is trimmed, and a blank name creates nothing.
                        if (name.length() > 0) makeFolder(name);
                    }
                })
                .setNegativeButton("Отмена", null).show();
    }

    private void makeFolder(final String name) {
        if (currentUrl == null) return;
        // The folder URL is built with the directory flag. A 405 answer is reported as a folder
        // that already exists.
        final String target = WebDavUrls.childOf(currentUrl, name, true);
        loading = true;
        updateViews();
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                int code = ConnectivityUtils.makeFolder(target);
                ActivityMessenger.send(MSG_WEBDAV_RESULT, 0, 0, new Result(WebDavPublicFilesController.this, FOLDER, code, null, name));
            }
        });
    }
}
