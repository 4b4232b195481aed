/*
 * Drives one web view that shows a server page inside a host activity or fragment. The host builds
 * the controller, hands over its views with initViews and then calls start. From then on it must
 * forward onResume, onBackPressed, onActivityResult, onRequestPermissionsResult, handleMessage and
 * the menu calls, or the file chooser, downloads and title bar stop working. Navigation flows from
 * the web view client into handleLink, which either keeps the load in the view or routes the
 * address out, and main-frame failures feed showError. Script messages travel from the bridge onto
 * the UI thread, reach the host callback first, and fall back to the auth request. The state
 * shared between these callbacks is currentUrl, fileCallback and pendingDownload.
 */
package app.about;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

import app.animation.ActivityNames;
import app.animation.AppSettings;
import app.animation.ImageViewer;
import app.animation.JsonUtils;
import app.animation.Logger;
import app.animation.ResourceUtils;
import app.config.AppConfig;
import app.content.ContentIconFactory;
import app.text.StringUtils;
import helpers.ReportSender;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.utils.MessageDialog;
import ru.talvovan.app_288000040891.utils.OwnWebView;

/**
 * Shows a web page of the server in the app's web view (web apps, the home page, registration):
 * it opens the start address (with the account's token when asked), keeps the page's own
 * addresses in the view and hands other links to the app's link router, passes the page's bridge
 * messages (window.TalvovanApp) to the host, and shows the error panel (retry, network settings,
 * send log), pull-to-refresh, file choosing and downloads, and the element's title bar and menu.
 */
public class AppUrlController implements View.OnClickListener {

    /**
     * What the host does with the page's messages: onMessage gets postMessage(json),
     * onRegisterResponse the registration page's reply. True = handled.
     */
    public static abstract class ResponseCallback {
        /**
         * The default declines the message, so the controller tries its own auth handling and
         * otherwise logs a warning.
         */
        public boolean onMessage(String json) {
            return false;
        }

        /**
         * The default declines, so the bridge only logs that the reply was not taken.
         */
        public boolean onRegisterResponse(String response) {
            return false;
        }
    }

    /**
     * Lets the host supply the title bar picture; a null result falls back to the element's own
     * icon.
     */
    public interface IconProvider {
        Drawable getIcon();
    }

    /**
     * Lets the host override the title bar texts. A null caption falls back to elementName and
     * then to the element's name, and an empty sub caption hides that line.
     */
    public interface TitleProvider {
        String getCaption();

        String getSubCaption();
    }

    /** The name the page's scripts reach the app by. */
    public static final String BRIDGE_NAME = "TalvovanApp";
    /**
     * Request codes the host must route back into onActivityResult and onRequestPermissionsResult;
     * both methods ignore any other code.
     */
    public static final int REQUEST_FILE = 4301;
    public static final int REQUEST_STORAGE = 4302;
    /**
     * Menu ids understood by isOptionVisible, getOptionCaptionById and processOptionClick. Any
     * other id is hidden, has no caption and is not handled.
     */
    public static final int OPTION_MESSAGES = 10026;
    public static final int OPTION_FORUM = 10027;
    public static final int OPTION_INFO = 10028;
    public static final int OPTION_RELOAD = 10029;

    /**
     * Replaced by setSessionData. Both reload and isOwnUrl read it on every call, so a new session
     * changes the page reopened and also which links stay in the view.
     */
    private String startUrl;
    /**
     * Prefixes separated by commas, semicolons or whitespace. When blank, isOwnUrl compares
     * scheme, host and port with the start address instead.
     */
    private String ownUrls;
    private final String logTag;
    private final boolean needToken;
    private final boolean showErrorAsDialog;
    private String title;
    private final String elementName;
    private Element element;
    private final ResponseCallback callback;
    private final IconProvider iconProvider;
    private final TitleProvider titleProvider;
    private final boolean statusLikeInActivity;
    private final boolean openInApp;
    /**
     * It may be set before initViews: the stored value is applied when the refresh layout arrives,
     * and showProgress checks it on every call.
     */
    private boolean loadingEnabled = true;
    private boolean reloadOnResume = false;

    private BaseActivity activity;
    private OwnWebView webView;
    private ScrollView errorLayout;
    private TextView errorCaption;
    private TextView errorText;
    private Button retryButton;
    private Button netSettingsButton;
    private Button sendLogButton;
    private Button reloadButton;
    private ImageView progressImage;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout downloadsLayout;
    private TextView downloadsText;
    private ImageView downloadsClose;
    private View.OnClickListener host;

    private ImageView barAvatar;
    private ImageView barStatus;
    private TextView barName;
    private TextView barSubCaption;

    /**
     * The address last opened or started. Retry reopens this address rather than the start page,
     * so a failed subpage is retried in place.
     */
    private String currentUrl = "";
    /**
     * The web view's pending chooser reply, held until onActivityResult answers it or a new
     * chooser replaces it.
     */
    private ValueCallback<Uri[]> fileCallback = null;
    /**
     * The url, content disposition and MIME type of a download that is waiting for the storage
     * permission; only the latest one is kept.
     */
    private String[] pendingDownload = null;

    public AppUrlController(String startUrl, String ownUrls, String logTag, boolean needToken, boolean showErrorAsDialog,
                            String title, String elementName, String avatarUrl, Element element, ResponseCallback callback,
                            IconProvider iconProvider, TitleProvider titleProvider, boolean statusLikeInActivity,
                            boolean openInApp) {
        // Nulls become empty strings, so later length checks and prefix matching need no null
        // tests. An empty start address makes reload show an error instead of loading.
        this.startUrl = StringUtils.orDefault(startUrl, "");
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        this.logTag = StringUtils.orDefault(logTag, "WebApp");
        this.needToken = needToken;
        this.showErrorAsDialog = showErrorAsDialog;
        this.title = StringUtils.orDefault(title, "");
        this.elementName = elementName;
        this.element = element;
        this.callback = callback;
        this.iconProvider = iconProvider;
        this.titleProvider = titleProvider;
        this.statusLikeInActivity = statusLikeInActivity;
        this.openInApp = openInApp;
        // The avatar address is written into the passed element object itself, not into a copy.
        if (element != null && avatarUrl != null) element.setAvatarUrl(avatarUrl);
    }

    /** Whether pull-to-refresh and the progress picture are used. */
    public void setLoadingEnabled(boolean enabled) {
        loadingEnabled = enabled;
        // The refresh layout may not exist yet; initViews applies the stored flag when it arrives.
        if (swipeRefresh != null) swipeRefresh.setEnabled(enabled);
    }

    /** A new page to show (the home page's address and title); reload opens it. */
    public void setSessionData(String url, String ownUrls, String title, Element element) {
        // Nothing is loaded here; the host must call reload or start to show the new page.
        this.startUrl = StringUtils.orDefault(url, "");
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        this.title = StringUtils.orDefault(title, "");
        this.element = element;
    }

    /**
     * Takes the views. reloadOnResume reopens the page whenever the host resumes; host gets the
     * clicks this controller does not handle itself.
     */
    public void initViews(BaseActivity activity, OwnWebView webView, ScrollView errorLayout, ImageView errorImg,
                          TextView errorCaption, TextView errorText, Button retry, Button netSettings, Button sendLog,
                          ImageView progress, SwipeRefreshLayout swipeRefresh, LinearLayout downloadsLayout,
                          TextView downloadsText, ImageView downloadsClose, boolean reloadOnResume,
                          View.OnClickListener host, Button reload) {
        this.activity = activity;
        this.webView = webView;
        this.errorLayout = errorLayout;
        this.errorCaption = errorCaption;
        this.errorText = errorText;
        this.retryButton = retry;
        this.netSettingsButton = netSettings;
        this.sendLogButton = sendLog;
        this.reloadButton = reload;
        this.progressImage = progress;
        this.swipeRefresh = swipeRefresh;
        this.downloadsLayout = downloadsLayout;
        this.downloadsText = downloadsText;
        this.downloadsClose = downloadsClose;
        this.reloadOnResume = reloadOnResume;
        this.host = host;
        if (errorImg != null) errorImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_warning_yellow"));
        if (progress != null) progress.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_preloader"));
        // Each button present gets its caption and this controller as its click listener; absent
        // buttons are skipped.
        button(retry, "Повторить");
        button(netSettings, "Настройки сети");
        button(sendLog, "Отправить журнал");
        button(reload, "Обновить");
        if (downloadsText != null) downloadsText.setOnClickListener(this);
        if (downloadsClose != null) {
            downloadsClose.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_app_close"));
            downloadsClose.setOnClickListener(this);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(loadingEnabled);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull always reopens the start page, even when the view is showing another
                    // page.
                    reload(true);
                }
            });
        }
        // Without a web view the controller still handles clicks, but start and reload do nothing.
        if (webView != null) setUpWebView(webView);
    }

    private void button(Button button, String text) {
        if (button == null) return;
        button.setText(text);
        button.setOnClickListener(this);
    }

    private void setUpWebView(final OwnWebView view) {
        // JavaScript must be on for the page to reach the bridge object added below.
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                // True cancels the load in this view because handleLink has sent the address
                // elsewhere; false lets the web view follow the link.
                return handleLink(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                // Redirects and later navigations update currentUrl as well, so retry reopens the
                // last page that started loading.
                currentUrl = url;
                showProgress(true);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                showProgress(false);
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts and other subresources are ignored; only a failing
                // main document brings up the error.
                if (request.isForMainFrame()) showError(String.valueOf(error.getDescription()), request.getUrl().toString());
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse response) {
                // Only status 400 and above counts; a 404 on the main page, for example, shows the
                // server error text with 404 appended.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    showError("Ошибка сервера " + response.getStatusCode(), request.getUrl().toString());
                }
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                // A chooser still open from before is answered with null before the new callback
                // is kept, so the old request is not left waiting.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = filePathCallback;
                Intent intent = params.createIntent();
                boolean started;
                // A fragment host that is added starts the picker itself so the result reaches
                // that fragment, which must forward it to onActivityResult; otherwise the activity
                // starts it.
                if (host instanceof Fragment && ((Fragment) host).isAdded()) {
                    ((Fragment) host).startActivityForResult(intent, REQUEST_FILE);
                    started = true;
                } else {
                    started = BaseActivity.startActivityForResultSafe(activity, intent, REQUEST_FILE, logTag + ":file");
                }
                // When no picker could start, the callback is dropped and false tells the web view
                // that no chooser is shown.
                if (!started) fileCallback = null;
                return started;
            }
        });
        // Every download the page offers goes through download, which may first park it while
        // asking for the storage permission.
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) ->
                download(url, contentDisposition, mimeType));
    }

    /** Opens the start page. */
    public void start() {
        reload(true);
    }

    /**
     * Opens the start page again (force: also when it is the page shown).
     */
    public void reload(boolean force) {
        // Until initViews supplies a web view there is nothing to load into.
        if (webView == null) return;
        String url = pageUrl(startUrl);
        if (url.length() == 0) {
            showError("Не задан адрес страницы", "");
            return;
        }
        // Without force, the load is skipped only when the view already shows exactly this
        // address; after a redirect the addresses differ, so the page is opened again.
        if (!force && url.equals(webView.getUrl())) return;
        open(url);
    }

    /** The address with the account's token, when the host asked for it. */
    private String pageUrl(String url) {
        // The token is added only when needToken is set, the address is not empty and it has no
        // auth_token yet, so an address that already carries one keeps its own.
        String full = StringUtils.completeUrl(url);
        if (needToken && full.length() > 0 && !full.contains("auth_token=")) {
            full = StringUtils.addUrlParam(full, "auth_token", token());
        }
        return full;
    }

    private static String token() {
        // The configuration picks the token source; a missing token is passed on as an empty
        // string.
        String token = AppConfig.useSessionToken() ? Logger.getToken() : AppSettings.getAuthToken();
        return token == null ? "" : token;
    }

    private void open(String url) {
        // The error panel is hidden before every load; a new failure shows it again through the
        // client callbacks.
        hideError();
        // Set before loading so that retry still knows the address when the load fails before
        // onPageStarted runs.
        currentUrl = url;
        Logger.debug(logTag, "open " + url);
        webView.loadUrl(url);
    }

    public String getUrl() {
        return currentUrl;
    }

    public void onResume() {
        // With reload(false) the start page is not loaded again while the view already shows it.
        if (reloadOnResume) reload(false);
        // The title bar and menu are refreshed on every resume, so changes to the element made
        // elsewhere show up.
        invalidateActionBar();
    }

    /**
     * 195: open the address (it carries its token), 193: open it as it is (no token known).
     */
    public boolean handleMessage(Message msg) {
        // Only those two codes carrying a String address are taken, and only while a web view
        // exists and the activity is alive; any other message returns false for the host to
        // handle.
        if ((msg.what == 193 || msg.what == 195) && msg.obj instanceof String && webView != null
                && BaseActivity.isAlive(activity)) {
            open((String) msg.obj);
            return true;
        }
        return false;
    }

    /**
     * A link the page opens: its own addresses stay in the view (every address with openInApp),
     * the rest goes to the app's link router (sections of the app, other web apps, the browser).
     */
    private boolean handleLink(String url) {
        // Addresses of app sections always go to the router, even with openInApp or when they lie
        // under the page's own addresses.
        boolean section = ActivityNames.isKnownUrl(url);
        if (!section && (openInApp || isOwnUrl(url))) return false;
        // The router gets the web view as the source; returning true keeps the view on its current
        // page.
        ImageViewer.open(url, activity, webView, -1, -1, false);
        return true;
    }

    private boolean isOwnUrl(String url) {
        // The start address without its query becomes a prefix: a start page of path p with ?x=1
        // admits every address that begins with p.
        String start = StringUtils.completeUrl(startUrl);
        int query = start.indexOf('?');
        if (query >= 0) start = start.substring(0, query);
        if (start.length() > 0 && url.startsWith(start)) return true;
        // With no ownUrls list, any address with the same scheme, host and port as the start page
        // counts as own; an empty root, from an address without ://, matches nothing.
        if (ownUrls.trim().length() == 0) {
            String root = ApiRoot.of(start);
            return root.length() > 0 && root.equals(ApiRoot.of(url));
        }
        // Separators may be mixed and repeated; an empty piece from a leading separator fails the
        // length check and is skipped.
        for (String own : ownUrls.split("[,;\\s]+")) {
            String prefix = StringUtils.completeUrl(own);
            if (prefix.length() > 0 && url.startsWith(prefix)) return true;
        }
        return false;
    }

    /** scheme://host[:port] of an address. */
    private static class ApiRoot {
        static String of(String url) {
            int start = url.indexOf("://");
            if (start < 0) return "";
            int end = url.indexOf('/', start + 3);
            return end < 0 ? url : url.substring(0, end);
        }
    }

    /** The page's messages arrive here (on a worker thread) and are handled on the UI thread. */
    private class Bridge {
        /**
         * Only methods with this annotation can be called from the page, under the name
         * BRIDGE_NAME.
         */
        @JavascriptInterface
        public void postMessage(final String json) {
            BaseActivity.runOnUi(activity, new Runnable() {
                @Override
                public void run() {
                    onPageMessage(json);
                }
            });
        }

        @JavascriptInterface
        public void registerResponse(final String json) {
            BaseActivity.runOnUi(activity, new Runnable() {
                @Override
                public void run() {
                    // When there is no host, or the host returns false, the reply is only logged;
                    // nothing else acts on it.
                    if (callback == null || !callback.onRegisterResponse(json)) {
                        Logger.warn(logTag, "registration reply not taken");
                    }
                }
            });
        }
    }

    /**
     * A page's message goes to the host; without a host that takes it, {"action":"auth",
     * "origin":PATH} opens the page at origin with the account's token when origin is one of
     * the page's own addresses.
     */
    private void onPageMessage(String json) {
        // The host's callback wins; only messages it declines are parsed here.
        if (callback != null && callback.onMessage(json)) return;
        try {
            // A parse failure is logged and falls through to the not-handled warning.
            JSONObject message = new JSONObject(StringUtils.normalize(json));
            String origin = JsonUtils.getString(message, "origin", null);
            // The action match ignores case. Origin is completed to a full address and must pass
            // isOwnUrl, so the token is appended only to addresses that count as the page's own.
            if ("auth".equalsIgnoreCase(JsonUtils.getString(message, "action", "")) && origin != null
                    && isOwnUrl(StringUtils.completeUrl(origin))) {
                // After opening, the return skips the not-handled warning.
                open(StringUtils.addUrlParam(StringUtils.completeUrl(origin), "auth_token", token()));
                return;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Reached on a parse failure, on any other action, or when origin is missing or not one of
        // the page's own addresses.
        Logger.warn(logTag, "page message not handled: " + json);
    }

    private void showProgress(boolean on) {
        // The picture is shown only while a page loads and loadingEnabled is set.
        if (progressImage != null) progressImage.setVisibility(on && loadingEnabled ? View.VISIBLE : View.GONE);
    }

    private void hideError() {
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);
    }

    /**
     * The page could not be opened: the error panel (or a dialog, when the host asked for one).
     */
    private void showError(String description, String url) {
        showProgress(false);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        // The token parameter and a trailing & are removed before the address is shown, so
        // a?auth_token=abc&p=1 becomes a?p=1 before trimUrl. An empty url shows the description
        // alone.
        String text = url.length() > 0 ? description + "\n" + StringUtils.trimUrl(url.replaceAll("auth_token=[^&]*&?", "")) : description;
        Logger.warn(logTag, "page error: " + description + " " + url);
        // A dialog is used only when requested and the activity is alive; otherwise the panel is
        // shown, even when a dialog was asked for.
        if (showErrorAsDialog && BaseActivity.isAlive(activity)) {
            DialogActivity.showDialog(activity, new MessageDialog(title, text, MessageDialog.BUTTON_OK), null, false);
            return;
        }
        if (errorCaption != null) errorCaption.setText("Не удалось открыть страницу");
        if (errorText != null) errorText.setText(text);
        if (errorLayout != null) errorLayout.setVisibility(View.VISIBLE);
    }

    /** Back goes back within the page's history first; false when there is none. */
    public boolean onBackPressed() {
        // Hiding the error first lets the previous page show while the view goes back.
        if (webView != null && webView.canGoBack()) {
            hideError();
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Sends the app's log with this page's address as the place. */
    public boolean ownSendLog() {
        if (!BaseActivity.isAlive(activity)) return false;
        // The log is tagged with logTag and the current address; nothing is sent and false is
        // returned when the activity is not alive.
        ReportSender.send(activity, String.format("%s url=%s", logTag, StringUtils.orDefault(getUrl(), "")), title, false, null, null);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file request is answered. parseResult gives null for a cancelled pick, which
        // tells the web view that no file was chosen, and the callback is cleared so it is
        // answered only once.
        if (requestCode == REQUEST_FILE && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a download parked for the storage request is resumed, and it is cleared first so a
        // repeated result cannot start it twice.
        if (requestCode != REQUEST_STORAGE || pendingDownload == null) return;
        String[] download = pendingDownload;
        pendingDownload = null;
        // A denial, or an empty result from an interrupted request, drops the download without any
        // message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            download(download[0], download[1], download[2]);
        }
    }

    /**
     * A file the page offers is downloaded by the system; the banner says so and leads to the
     * downloads. Before Android 10 the storage permission is asked first.
     */
    private void download(String url, String contentDisposition, String mimeType) {
        if (!BaseActivity.isAlive(activity)) return;
        // Below API 29 without the permission, the offer is parked in pendingDownload and this
        // method is called again from onRequestPermissionsResult once the permission is granted.
        if (Build.VERSION.SDK_INT < 29 && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingDownload = new String[]{url, contentDisposition, mimeType};
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            return;
        }
        // The saved file's name is guessed from the address, the content disposition and the MIME
        // type.
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // A bad address or a storage failure is logged, and the banner stays hidden.
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // The system notification stays while the file loads and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            Logger.error(logTag, "download " + url, e);
            return;
        }
        // The banner text also works as the link to the system downloads list, handled in onClick.
        if (downloadsText != null) downloadsText.setText("Загружается файл " + name + ". Открыть загрузки");
        if (downloadsLayout != null) downloadsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The title bar's views for an element page (the host has inflated them).
     */
    public void initActionBarViews(View titleLayout, ImageView avatar, ImageView status, ImageView draft, ImageView alarm,
                                   ImageView typing, View unused1, View unused2, View unused3, TextView name,
                                   TextView subCaption) {
        // Only these four views are kept for invalidateActionBar.
        barAvatar = avatar;
        barStatus = status;
        barName = name;
        barSubCaption = subCaption;
        // The draft, alarm and typing markers are hidden here and not touched again.
        if (draft != null) draft.setVisibility(View.GONE);
        if (alarm != null) alarm.setVisibility(View.GONE);
        if (typing != null) typing.setVisibility(View.GONE);
        // A tap on the avatar opens the element's information through onClick.
        if (avatar != null) avatar.setOnClickListener(this);
    }

    /**
     * Fills the title bar: the element's picture, name and status line when the page belongs to
     * an element, otherwise the page's title.
     */
    public void invalidateActionBar() {
        if (!BaseActivity.isAlive(activity)) return;
        // The element branch needs barName, so before initActionBarViews an element page gets no
        // title here. An activity host without an element gets the page title instead.
        if (isElementAvailable() && barName != null) {
            String caption = titleProvider != null ? titleProvider.getCaption() : null;
            // The caption order is the provider's caption, then elementName, then the element's
            // name.
            barName.setText(StringUtils.orDefault(caption, StringUtils.orDefault(elementName, element.getName())));
            String sub = titleProvider != null ? titleProvider.getSubCaption() : null;
            if (barSubCaption != null) {
                barSubCaption.setText(StringUtils.orDefault(sub, ""));
                // An empty sub caption hides its line instead of leaving a blank row.
                barSubCaption.setVisibility(StringUtils.isEmpty(sub) ? View.GONE : View.VISIBLE);
            }
            if (barAvatar != null) {
                Drawable icon = iconProvider != null ? iconProvider.getIcon() : null;
                barAvatar.setImageDrawable(icon != null ? icon : Element.getIcon(element));
            }
            if (barStatus != null) {
                // The status icon appears only with statusLikeInActivity; otherwise it is hidden.
                barStatus.setVisibility(statusLikeInActivity ? View.VISIBLE : View.GONE);
                if (statusLikeInActivity) barStatus.setImageDrawable(ContentIconFactory.getStatusIcon(element, true));
            }
        } else if (host instanceof Activity) {
            activity.setActionBarTitle(title);
        }
        // Only activity hosts rebuild their menu, so isOptionVisible is asked again after every
        // refresh.
        if (host instanceof Activity) activity.refreshOptionsMenu();
    }

    public boolean isElementAvailable() {
        return element != null;
    }

    /**
     * Reload is offered once a web view exists; the channel needs an element that has a forum.
     */
    public boolean isOptionVisible(int optionId) {
        switch (optionId) {
            case OPTION_MESSAGES:
            case OPTION_INFO:
                return element != null;
            case OPTION_FORUM:
                return element != null && element.hasForum();
            case OPTION_RELOAD:
                return webView != null;
            default:
                return false;
        }
    }

    public String getOptionCaptionById(int optionId) {
        switch (optionId) {
            case OPTION_MESSAGES:
                return "Сообщения";
            case OPTION_FORUM:
                return "Канал";
            case OPTION_INFO:
                return "Информация";
            case OPTION_RELOAD:
                return "Обновить страницу";
            default:
                return null;
        }
    }

    /**
     * The menu: the element's messages, channel or information (through the link router), or
     * reloading the page.
     */
    public boolean processOptionClick(int optionId) {
        // The section entries return false when there is no element or the activity is gone,
        // leaving the click to the caller.
        switch (optionId) {
            case OPTION_MESSAGES:
                return openSection("dialog");
            case OPTION_FORUM:
                return openSection("feed");
            case OPTION_INFO:
                return openSection("info");
            case OPTION_RELOAD:
                reload(true);
                return true;
            default:
                return false;
        }
    }

    private boolean openSection(String section) {
        if (element == null || !BaseActivity.isAlive(activity)) return false;
        // The section address is built from the element and completed, then opened through the
        // router with no source view.
        ImageViewer.open(StringUtils.completeUrl(ActivityNames.getActivityName(element, section)), activity, null, -1, -1, false);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        // Retry and reload reopen the last address, which may be a subpage; only when no address
        // is known yet do they fall back to the start page with its token.
        if (v == retryButton || v == reloadButton) {
            hideError();
            if (currentUrl.length() > 0) open(currentUrl);
            else reload(true);
        } else if (v == netSettingsButton) {
            // The wireless settings screen is started through the base activity's helper, tagged
            // with logTag for its logging.
            BaseActivity.launchActivity(activity, new Intent(Settings.ACTION_WIRELESS_SETTINGS), logTag + ":net_settings");
        } else if (v == sendLogButton) {
            ownSendLog();
        } else if (v == downloadsClose) {
            if (downloadsLayout != null) downloadsLayout.setVisibility(View.GONE);
        } else if (v == downloadsText) {
            BaseActivity.launchActivity(activity, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), logTag + ":downloads");
        } else if (v == barName || v == barAvatar) {
            openSection("info");
        } else if (host != null) {
            host.onClick(v);
        }
    }
}
