/*
 * Shows a server page inside the app in a WebView built in code. onCreate reads the web_app_*
 * params from the start params or the saved state, enables JavaScript, and installs a client that
 * keeps own URLs in the view and hands every other link to an ACTION_VIEW intent. It then loads
 * pageUrl, or reports an error when that URL is empty. Load errors appear as a dialog or a toast,
 * depending on the flag. The back key steps through the page's history before the default handling
 * runs.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.animation.ApiEndpoints;
import app.animation.AuthState;
import app.animation.BundleUtils;
import app.animation.Logger;
import app.text.StringUtils;
import ru.talvovan.app_288000040891.utils.OwnWebView;

/**
 * The server's web page for a new channel, shown in the app. Reads the web-app extras the
 * channels screen sets: web_app_title_param, web_app_start_url_param, web_app_tag_for_log_param,
 * web_app_own_urls_param (comma-separated prefixes that stay in the app besides the server's own
 * pages), web_app_need_token_param (adds auth_token), web_app_show_error_as_dialog_param and
 * web_app_back_is_arrow_param ("true": the bar shows a back arrow). Back goes back in the page's
 * history first.
 */
public class WebAddTalvovanOrgCommunityActivity extends BaseActivity {
    /**
     * These defaults stay in place when there are no params or a key is missing; the log tag
     * defaults to WEBNEWCHANNEL.
     */
    private String title = "";
    private String startUrl = "";
    private String logTag = "WEBNEWCHANNEL";
    private String ownUrls = "";
    private boolean needToken = false;
    private boolean showErrorAsDialog = false;
    private boolean backIsArrow = false;
    private OwnWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getStartParams(savedInstanceState);
        if (params != null) {
            title = BundleUtils.getString(params, "web_app_title_param", title);
            startUrl = BundleUtils.getString(params, "web_app_start_url_param", startUrl);
            logTag = BundleUtils.getString(params, "web_app_tag_for_log_param", logTag);
            // Split on commas in isOwnUrl; an empty string adds no prefixes, leaving only the
            // server root.
            ownUrls = BundleUtils.getString(params, "web_app_own_urls_param", "");
            needToken = BundleUtils.getBoolean(params, "web_app_need_token_param", false);
            showErrorAsDialog = BundleUtils.getBoolean(params, "web_app_show_error_as_dialog_param", false);
            backIsArrow = BundleUtils.getBoolean(params, "web_app_back_is_arrow_param", false);
        }
        webView = new OwnWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning false lets the WebView load the link itself.
                if (isOwnUrl(url)) {
                    return false;
                }
                // Returning true cancels the load in the WebView after the link has been passed to
                // another app through ACTION_VIEW.
                launchActivity(WebAddTalvovanOrgCommunityActivity.this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                        logTag + ">external");
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the main page are reported; failed images, scripts and other
                // subresources show no message.
                if (request.isForMainFrame()) {
                    showError(String.valueOf(error.getDescription()));
                }
            }
        });
        setContentView(webView);
        ActionBar bar = getSupportActionBar();
        // The up arrow needs both an action bar and the flag; without either, the bar stays as the
        // base class set it.
        if (bar != null && backIsArrow) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        String url = pageUrl();
        // An empty URL is reported instead of loading a blank page.
        if (url.length() == 0) {
            showError("Нет адреса страницы");
        } else {
            Logger.info(logTag, "open " + url);
            webView.loadUrl(url);
        }
    }

    /**
     * The start URL made absolute, with the session token when the caller asks for it.
     */
    public String pageUrl() {
        String url = StringUtils.completeUrl(startUrl);
        // The token is added only when the URL is non-empty, the caller asked for it and a token
        // exists; otherwise the URL is returned unchanged.
        if (url.length() > 0 && needToken && AuthState.hasToken()) {
            url = StringUtils.addUrlParam(url, "auth_token", AuthState.getToken());
        }
        return url;
    }

    /**
     * The server's pages and the own-URL prefixes open in this screen; other links in the browser.
     */
    public boolean isOwnUrl(String url) {
        String root = ApiEndpoints.getServerRoot();
        // The length check matters because every URL starts with an empty string, so an empty root
        // would keep all links in the app.
        if (root.length() > 0 && url.startsWith(root)) {
            return true;
        }
        for (String prefix : ownUrls.split(",")) {
            // Blank pieces are skipped for the same reason. For example, ownUrls " x , ,y" yields
            // the prefixes "x" and "y", and a URL starting with "y" stays in the view.
            if (prefix.trim().length() > 0 && url.startsWith(prefix.trim())) {
                return true;
            }
        }
        return false;
    }

    private void showError(String text) {
        String message = "Не удалось открыть страницу: " + text;
        Logger.warn(logTag, message);
        // The dialog uses the page title as its heading and closes on OK.
        if (showErrorAsDialog) {
            new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setPositiveButton("OK", null).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when the page has history is the key consumed here; otherwise the base class
        // handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        setActionBarTitle(title);
        refreshOptionsMenu();
    }

    @Override
    public void saveState(Bundle bundle) {
        // Writes back the keys that onCreate reads, so a recreated screen reopens the same page
        // with the same options.
        BundleUtils.putString(bundle, "web_app_title_param", title);
        BundleUtils.putString(bundle, "web_app_start_url_param", startUrl);
        BundleUtils.putString(bundle, "web_app_tag_for_log_param", logTag);
        BundleUtils.putString(bundle, "web_app_own_urls_param", ownUrls);
        BundleUtils.putBoolean(bundle, "web_app_need_token_param", needToken);
        BundleUtils.putBoolean(bundle, "web_app_show_error_as_dialog_param", showErrorAsDialog);
        BundleUtils.putString(bundle, "web_app_back_is_arrow_param", String.valueOf(backIsArrow));
    }

    @Override
    public String getLogTag() {
        // Includes the caller's tag and the raw start URL, without the token added by pageUrl.
        return String.format("WebAddTalvovanOrgCommunityActivity>%s;url=%s", logTag, startUrl);
    }
}
