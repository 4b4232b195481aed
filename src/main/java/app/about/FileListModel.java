/*
 * Static helpers keep the downloads folder and a map from file name to source URL. refresh
 * rebuilds the shared items list from them, switches between the list, delete-all and empty-state
 * views, and tells the adapter. Every view field starts null and each use is null-checked, so
 * refresh only changes the screen after initViews has stored the views. Taps come back through
 * onClick: the delete-all row asks for confirmation first, and a view tagged with a FileItem that
 * has a local file opens that file.
 */
package app.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import app.animation.ConnectivityUtils;
import app.animation.ListViewStyler;
import app.animation.Logger;
import app.animation.WebDavUrls;
import app.ui.adapter.WebdavResAdapter;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.utils.MessageDialog;

/**
 * The downloaded files screen: lists the files fetched from the WebDAV folders (newest first,
 * each with the folder it came from), opens one on tap and deletes them all after a confirm.
 * The files live in the app's own storage ("downloads"); the folder each came from is kept in
 * the preferences file webdav_downloads.
 */
public class FileListModel implements View.OnClickListener {
    /**
     * Authority given to FileProvider.getUriForFile; if no provider with this authority covers the
     * file, getUriForFile throws and openFile returns false.
     */
    public static final String PROVIDER = "ru.talvovan.app_288000040891.files";
    /**
     * Keys are bare file names, so two downloads with the same name share one entry, and the later
     * one overwrites the earlier URL.
     */
    private static final String SOURCES = "webdav_downloads";

    /** One row of a files list: a WebDAV entry or a downloaded file, and its download state. */
    public static class FileItem {
        public static final int STATUS_NONE = 0;
        public static final int STATUS_LOADING = 1;
        public static final int STATUS_SUCCESS = 2;
        public static final int STATUS_FAILED = 3;

        /** The entry on the server (for a downloaded file: where it came from). */
        public ConnectivityUtils.DavResource file;
        /** The downloaded copy, or null. */
        public File local;
        /** The caption: the entry's name. */
        public String path;
        /** The source line: the folder the file came from. */
        public String name;
        public boolean showStatus = false;
        public int status = STATUS_NONE;

        public FileItem(ConnectivityUtils.DavResource file, File local, String path, String name) {
            this.file = file;
            this.local = local;
            this.path = path;
            this.name = name;
        }

        public boolean isLoading() {
            return status == STATUS_LOADING;
        }

        public boolean isSuccess() {
            return status == STATUS_SUCCESS;
        }
    }

    private final BaseActivity activity;
    /**
     * The adapter is built on this very list, so refresh changes it in place and never replaces
     * it.
     */
    private final ArrayList<FileItem> items = new ArrayList<>();
    private LinearLayout listViewLayout;
    private LinearLayout deleteAllLayout;
    private TextView deleteAllText;
    private ListView listView;
    private LinearLayout noItemsLayout;
    private TextView noItemsCaption;
    private WebdavResAdapter adapter;

    public FileListModel(BaseActivity activity) {
        this.activity = activity;
    }

    /** The folder the downloads are kept in. */
    public static File getDownloadsDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and then the folder
        // falls back to internal storage.
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "downloads");
    }

    /** Remembers the URL a downloaded file came from. */
    public static void recordDownload(Context context, File local, String sourceUrl) {
        // apply writes in the background without blocking the caller.
        context.getSharedPreferences(SOURCES, Context.MODE_PRIVATE).edit().putString(local.getName(), sourceUrl).apply();
    }

    /** The downloaded files, newest first. */
    public static ArrayList<FileItem> loadDownloads(Context context) {
        ArrayList<FileItem> list = new ArrayList<>();
        File[] files = getDownloadsDir(context).listFiles();
        // listFiles returns null when the folder does not exist yet or cannot be read, which gives
        // an empty list.
        if (files == null) return list;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Newer files come first: a file modified at 200 sorts before one modified at 100
                // because Long.compare(100, 200) is negative. Equal times fall back to name order,
                // so the result does not depend on listing order.
                return a.lastModified() != b.lastModified() ? Long.compare(b.lastModified(), a.lastModified()) : a.getName().compareTo(b.getName());
            }
        });
        SharedPreferences sources = context.getSharedPreferences(SOURCES, Context.MODE_PRIVATE);
        for (File f : files) {
            // Subfolders are skipped.
            if (!f.isFile()) continue;
            // A file with no recorded source gets an empty URL, an empty source line, and that
            // empty URL in its DavResource.
            String url = sources.getString(f.getName(), "");
            ConnectivityUtils.DavResource res = new ConnectivityUtils.DavResource(url, f.getName(), false, f.length());
            list.add(new FileItem(res, f, f.getName(), url.length() > 0 ? WebDavUrls.pathOf(WebDavUrls.parentOf(url)) : ""));
        }
        return list;
    }

    /** Deletes every downloaded file; returns how many were deleted. */
    public static int deleteAll(Context context) {
        int n = 0;
        File[] files = getDownloadsDir(context).listFiles();
        // The null test inside the loop condition covers a missing folder. Only regular files that
        // were actually deleted are counted.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].delete()) n++;
        }
        // Every recorded source is cleared even when some deletions failed, so a surviving file
        // later shows an empty source line.
        context.getSharedPreferences(SOURCES, Context.MODE_PRIVATE).edit().clear().apply();
        return n;
    }

    /** Opens a downloaded file in an app that shows its kind. */
    public static boolean openFile(BaseActivity activity, File file) {
        try {
            Uri uri = FileProvider.getUriForFile(activity, PROVIDER, file);
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime != null ? mime : "*/*");
            // Without this grant the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return BaseActivity.launchActivity(activity, intent, "open " + name);
        } catch (Exception e) {
            Logger.error("FLM", "open " + file, e);
            return false;
        }
    }

    public void initViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout deleteAllLayout, TextView deleteAllText,
                          ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaption) {
        this.listViewLayout = listViewLayout;
        this.deleteAllLayout = deleteAllLayout;
        this.deleteAllText = deleteAllText;
        this.listView = listView;
        this.noItemsLayout = noItemsLayout;
        this.noItemsCaption = noItemsCaption;
        if (deleteAllLayout != null) deleteAllLayout.setOnClickListener(this);
        if (listView != null) {
            ListViewStyler.apply(listView, activity, true);
            adapter = new WebdavResAdapter(activity, items, this, null, true);
            listView.setAdapter(adapter);
        }
        // Fills the list at once, so the views are right before onStart runs.
        refresh();
    }

    public void onStart() {
        refresh();
    }

    public void onResume() {
        refresh();
    }

    /** A finished download (WebDavPublicFilesController.MSG_DOWNLOADS_CHANGED) refreshes the list. */
    public boolean handleMessage(Message msg) {
        // Returns true only for this message, so the caller can pass any other message on.
        if (msg.what == WebDavPublicFilesController.MSG_DOWNLOADS_CHANGED) {
            refresh();
            return true;
        }
        return false;
    }

    private void refresh() {
        // Reloads from disk on the calling thread each time, so the list always matches the
        // folder's current contents.
        items.clear();
        items.addAll(loadDownloads(activity));
        boolean empty = items.isEmpty();
        if (listViewLayout != null) listViewLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (deleteAllLayout != null) deleteAllLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        // The count is the number of rows, so three files give (3).
        if (deleteAllText != null) deleteAllText.setText(String.format(Locale.ROOT, "Удалить все файлы (%d)", items.size()));
        if (noItemsLayout != null) noItemsLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (noItemsCaption != null) noItemsCaption.setText("Загруженных файлов нет");
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Compared by identity with the stored delete-all row.
        if (v == deleteAllLayout) {
            DialogActivity.showDialog(activity, new MessageDialog("Загрузки", "Удалить все загруженные файлы?",
                    MessageDialog.BUTTON_YES, MessageDialog.BUTTON_CANCEL),
                    new MessageDialog.AlertDialogListener() {
                        @Override
                        public void onDialogResult(MessageDialog dialog, int result) {
                            // Any other result leaves the files untouched.
                            if (result == MessageDialog.BUTTON_YES) {
                                deleteAll(activity);
                                // Runs after deleteAll so the counter and the empty-state views
                                // reflect what is left in the folder.
                                refresh();
                            }
                        }
                    }, false);
            return;
        }
        Object tag = v.getTag();
        // Rows without a local file do nothing on tap.
        if (tag instanceof FileItem && ((FileItem) tag).local != null) {
            openFile(activity, ((FileItem) tag).local);
        }
    }
}
