/*
 * Homepage tab fragment that shows one of two panels: a list of links with an image, or an
 * embedded web page, chosen from the current session or authorization state. onCreateView inflates
 * the layout once and caches it, and initViews then creates both controllers. onResume and message
 * 185 call reloadHomepage, which picks the mode, toggles the two layouts and stores the choice in
 * appUrlLoaded. While appUrlLoaded is true, back presses, activity results, log sending and
 * messages go to the web controller; otherwise message 86 refreshes the links image.
 */
package app.marks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.about.AppUrlController;
import app.about.LinksController;
import app.animation.AppSettings;
import app.animation.AuthState;
import app.animation.BitmapLoader;
import app.animation.BundleUtils;

import model.Element;

import app.animation.Logger;

import app.text.StringUtils;

import ru.talvovan.app_288000040891.ContactsMainMenuActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.utils.OwnWebView;

public class TalvovanHomepageFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout linksLayout;
    private LinearLayout appUrlLayout;
    private LinksController linksController;
    private AppUrlController appUrlController;

    private String tabName = null;
    /**
     * True only when the last reloadHomepage chose web mode, and most forwarding methods check it
     * before touching appUrlController.
     */
    private boolean appUrlLoaded = false;
    /**
     * Token from the session or AuthState, used as the BitmapLoader key and compared with message
     * payloads in handleMessage.
     */
    private String appUrl = null;
    /**
     * URL used by the previous reload; starting as empty means the first web-mode reload with a
     * non-empty URL always reloads the page.
     */
    private String lastUrl = "";

    public int tabIndex = 0;

    /**
     * Guards initViews so the controllers are built once per inflated view.
     */
    private boolean viewsInitialized = false;
    private boolean argsLoaded = false;

    private String pageTitle = "";
    private Element pendingRequest = null;
    private String pendingTitle = "";

    /**
     * Derives two flags from the session or AuthState, at most one of them true, and applies them
     * to the layouts and controllers.
     */
    private void reloadHomepage() {

        boolean linksOn = false, whiteOn = false;
        String url = "", title = "";
        appUrl = null;

        if (Logger.isLoggedIn()) {
            AppSettings.SessionState session = AppSettings.getSession();

            // With no session the type stays -1 and no case matches, so session.getAppUrl() below
            // is only reached when session is non-null.
            int type = -1;

            if (session != null) {
                type = session.getState();
                appUrl = session.getToken();
                title = session.getTitle();
                }

            switch (type) {
                case 0:
                    linksOn = true;
                    break;
                case 1:
                    // In state 1 an empty app URL falls back to links, so "" shows links and any
                    // non-empty URL shows the web page.
                    url = session.getAppUrl();
                    if (url.length() > 0) whiteOn = true;
                    else linksOn = true;
                    break;
                }
            } else if (AuthState.isAuthorized()) {
            // A locked state wins over a token, and when neither holds both panels end up hidden.
            if (AuthState.isLocked()) linksOn = true;
            else if (AuthState.hasToken()) whiteOn = true;

            // The token is taken here even when neither panel is shown.
            appUrl = AuthState.getToken();
            }

        //0 - links
        if (linksLayout != null) linksLayout.setVisibility(linksOn ? View.VISIBLE : View.GONE);
        //1 - url
        if (appUrlLayout != null) appUrlLayout.setVisibility(whiteOn ? View.VISIBLE : View.GONE);

        // Link mode clears the list and reloads the image from the cache key; with no token the
        // image is set to null.
        if (linksOn) {
            if (linksController != null) {
                linksController.clear();
                Bitmap src = null;
                if (appUrl != null) src = BitmapLoader.load(null, appUrl);
                linksController.setImage(src);
                }
            } else if (whiteOn) {
            // Uses appUrlController without a null check, so this relies on initViews having run
            // first.
            appUrlController.setSessionData(url, "", title, null);
            // Reloads only when the URL changed, so repeated resumes on the same page keep its
            // state.
            if (!url.equals(lastUrl)) appUrlController.reload(true);
            }

        // Link mode stores "", so web URL A, then links, then A again compares "" with A and
        // forces a reload.
        lastUrl = url;
        pendingTitle = "";
        pageTitle = title;
        pendingRequest = null;
        appUrlLoaded = whiteOn;

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "talvovan_homepage_reload");
    }

    public static String getTabId() {

        return "main:brandhomepage";
    }

    /**
     * The tab name travels in the arguments under "tab_name" and is read back in initViews through
     * resolveBundle.
     */
    public static TalvovanHomepageFragment newInstance(String tabName) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);

        TalvovanHomepageFragment f = new TalvovanHomepageFragment();

        f.setArguments(args);
        return f;
    }

    /**
     * Returns false without sending anything unless the web panel is active.
     */
    public boolean sendOwnLog() {

        boolean ret = false;

        if (appUrlLoaded && appUrlController != null) {
            ret = appUrlController.ownSendLog();
            }
        else {
            Logger.debug("appUrlController","brand.sendOwnLog");
            }

        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads on every resume and sets the session flag only after the reload has read the
     * session.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "talvovan_homepage_resume");
        reloadHomepage();

        if (Logger.isLoggedIn()) AppSettings.setSessionFlag(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A null tab name is saved as "", and any exception while writing is ignored so saving never
     * fails.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null)
            return;
        try {
            BundleUtils.putString(outState, "tab_name",
                    StringUtils.orDefault(tabName, ""));

        } catch (Exception ignored) {
        }
    }

    @Override
    protected void restoreState(Bundle args) {
        super.restoreState(args);

        if (args == null) return;

        // The current tab name is the default, and it is replaced only when the key is present in
        // the bundle.
        BundleUtils.BundleValue v = BundleUtils.getStringValue(args, "tab_name", tabName);
        if (v != null && v.present) tabName = v.stringValue;
    }

    @Override
    public String getScreenTag() {
        return getTabId();
    }

    @Override
    public String getDescription() {
        StringBuilder desc = new StringBuilder();
        if (appUrlLoaded && appUrlController != null)
            desc.append(appUrlController.getUrl());

        // With no web page this yields "TalvovanHomepageFragment>" with nothing after it.
        return String.format("TalvovanHomepageFragment>%s", desc.toString());
    }

    /**
     * The web page gets the back press first, for example to go back in its history; if it
     * declines, the base class decides.
     */
    @Override
    public boolean canHandleBack() {
        if (appUrlLoaded && appUrlController != null) {
            if (appUrlController.onBackPressed()) {
                return true;
            }
        } else
            Logger.debug("appUrlController","brand.handleBackPressed");

        return super.canHandleBack();
    }

    /**
     * The base class sees each message first. Message 185 with a logged-in user reloads the
     * homepage but still returns false, so it is not consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;

        if (Logger.isLoggedIn() && msg.what == 185) {
            reloadHomepage();
            return false;
        } else if (!appUrlLoaded) {
            // In link mode, message 86 stops the loading indicator whatever its payload; it is
            // consumed only when the payload is a String equal to the current token, after the
            // image is reloaded.
            if (msg.what == 86) {

                if (linksController != null) linksController.setLoading(false);
                if (appUrl != null && msg.obj != null) {
                    String s = null;
                    if (msg.obj instanceof String) s = (String) msg.obj;

                    if (s != null && s.equals(appUrl)) {
                        if (linksController != null) {
                            Bitmap src = null;
                            src = BitmapLoader.load(null, appUrl);
                            linksController.setImage(src);
                            }
                        return true;
                        }
                    }
                }
            } else if (appUrlLoaded && appUrlController != null) {
            // In web mode the controller decides for every message not taken above.
            return appUrlController.handleMessage(msg);
            }

        return false;
    }

    /**
     * Results reach the web controller only in web mode; otherwise they are just logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (appUrlLoaded && appUrlController != null) {
            appUrlController.onActivityResult(requestCode, resultCode, data);
        } else
            Logger.debug("appUrlController","brand.onActivityResult");
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * The first call inflates, caches and initializes the view; a later call with a cached view
     * calls removeCachedView before returning getCachedView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;
        if (getCachedView() == null) {
            view = inflater.inflate(R.layout.fragment_talvovan_homepage, container, false);
            viewsInitialized = false;
            cacheView(view);

            initViews(view, savedInstanceState);
            }
        else {
            removeCachedView();
            }

        return getCachedView();
    }

    /**
     * Reads the tab name from the resolved bundle, defaulting to "", then wires the web and links
     * controllers to their views and reports the create event.
     */
    public void initViews(View view, Bundle savedInstanceState) {

        if (viewsInitialized) return;
        if (view == null) return;

        Bundle args = resolveBundle(savedInstanceState);
        if (args != null) {
            tabName = BundleUtils.getString(args, "tab_name","");
            }
        // Set before the controller is built because it is passed as the controller's last
        // constructor argument.
        argsLoaded = true;

        {
            linksLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
            appUrlLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);

            SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
            OwnWebView ownWebView = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
            ScrollView errorLayout = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
            ImageView errorImg = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
            TextView errorTextCaption = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
            TextView errorText = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
            Button buttonRetry = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
            android.widget.Button buttonNetSettings = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
            Button buttonSendLog = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
            ImageView progressImageView = view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);

            // Progress and error views start hidden; errorLayout is used without a null check, so
            // the layout must contain it.
            if (progressImageView != null) progressImageView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);

            // Controller for the web panel, tagged "STARTPAGE", whose URL and title come later
            // from setSessionData in reloadHomepage.
            appUrlController = new AppUrlController("",  "", "STARTPAGE", true, false, "", null, null, null, null, null, null, false, argsLoaded);
            appUrlController.setLoadingEnabled(true);
            appUrlController.initViews(getMainActivity(), ownWebView, errorLayout, errorImg, errorTextCaption, errorText,
                    buttonRetry, buttonNetSettings, buttonSendLog, progressImageView, swipeRefreshLayout, null,
                    null, null,  false, this, null);

            linksController = new LinksController();
            linksController.initLinks(getMainActivity(), (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout),
                    (ScrollView) view.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView),
                    (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout),
                    (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout));


            LinearLayout mAppUrlLayout = view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
            TextView mAppUrlTitle = view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);

            // The login button is hidden whenever both of its views are found.
            if (mAppUrlLayout != null && mAppUrlTitle != null) {
                mAppUrlLayout.setVisibility(View.GONE);
                }
            }

        ((ContactsMainMenuActivity)getActivity()).onTabEvent(tabName, "talvovan_homepage_create");
        viewsInitialized = true;
    }

    /**
     * Toggles the links loading indicator only while the links panel is not GONE and holds at
     * least one link.
     */
    public void updateLinks(boolean on) {

        if (linksLayout != null && linksLayout.getVisibility() != View.GONE
              && linksController != null) {

            if (linksController.linkCount == 0) return;

            linksController.setLoading(on);
            }
    }
}
