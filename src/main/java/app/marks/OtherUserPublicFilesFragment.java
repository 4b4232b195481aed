/*
 * Shows a WebDAV file browser for a user or a group, leaving the list, navigation and message
 * handling to a WebDavPublicFilesController built in initViews. newInstance packs the element and
 * URLs into arguments; initViews reads them back (or saved state), fills missing URLs from
 * buildPathList and the header from buildTitle, then creates the controller and binds the layout's
 * views to it. saveState writes the controller's URLs, page history and mode under the same keys,
 * so a recreated fragment resumes at the same folder. Lifecycle, back, configuration and message
 * calls are forwarded to the controller once it exists.
 */
package app.marks;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import model.Element;
import app.element.ElementFactory;
import app.element.FileAreaResolver;

import app.about.ElementTabsController;
import app.about.WebDavPublicFilesController;

import app.build.BuildFlavor;

import app.ui.adapter.ElementMarksArgs;

import app.config.AppConfig;
import app.animation.Logger;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.Stack;

import app.animation.BundleUtils;
import app.animation.ConnectivityUtils;
import app.animation.WebDavUrls;

public class OtherUserPublicFilesFragment extends BaseFragment implements View.OnClickListener
{
    // ID элемента
    private int elementId;
    // Тип элемента
    private int elementType;
    /**
     * Stays null until initViews runs, which is why every forwarding method checks it first.
     */
    public WebDavPublicFilesController presenter;
    /**
     * Parent passed to onCreateView, kept as the root for inflating the layout.
     */
    private ViewGroup container = null;
    private boolean layoutInitialized = false;

    public static OtherUserPublicFilesFragment newInstance(ElementMarksArgs.ElementMarksState state, int userFoldersMode)
    {
        Bundle args = new Bundle();
        // With a null state nothing is stored, so initViews finds no element or URLs in the
        // arguments.
        if (state != null)
        {
            args.putString("bundle_param_element", state.elementInfo);
            args.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(userFoldersMode));
            args.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", state.startUrl);
            args.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", state.currentUrl);
            args.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", state.topParentUrl);
            // Stored only when present; initViews lets this element override the main one when its
            // type and id are positive.
            if (state.filesElement != null)
                args.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.serialize(state.filesElement));
        }
        OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the header caption from the element's title; it looks up elements but needs no
     * network.
     */
    public static String buildTitle(int elementId, int elementType, int userFoldersMode)
    {
        // The type-2 branch titles a user's folder; every other type is titled as an organisation
        // or group area.
        boolean userFoldersList = (elementType == 2);
        if (userFoldersList)
        {
            // The current user's own folder gets a fixed caption without looking up the user
            // element.
            if (elementId == AppConfig.getMyUserId())
                return "Мои файлы";
            String userTitle = ElementTabsController.getElementTitle(ElementFactory.getElement(elementId, 2));
            // Mode 3 gets one caption form and every other mode the other, both quoting the user
            // title.
            return userFoldersMode == 3 ?
                    String.format("Файлы \"%s\"", userTitle) :
                    String.format("Общие файлы с \"%s\"", userTitle);
        }

        Element el = ElementFactory.getElement(elementId, elementType);
        String elTitle = ElementTabsController.getElementTitle(el);
        boolean isPublishAreaSection = FileAreaResolver.isPublishArea(el);
        // In a publish area the word depends on the build flavor; outside it the department word
        // is the starting value.
        String strFolder = isPublishAreaSection ?
                (BuildFlavor.isCommunityEdition() || BuildFlavor.isCommunityVariant() ? "сообщества " : "организации ") :
                "отдела ";
        // Outside a publish area, type 1 switches to the organisation word, type 10 keeps the
        // department word, and any other type keeps it only if group_in_org_type equals "отдел"
        // ignoring case, else the word is dropped and the caption is just the quoted title.
        if (!isPublishAreaSection)
        {
            switch (elementType)
            {
                case 1:
                    strFolder = "организации ";
                    break;
                case 10:
                    break;
                default:
                    strFolder = (el.getProperty("group_in_org_type", "")).toLowerCase()
                            .equals("отдел") ? "отдела " : "";
            }
        }

        return String.format("Файлы %s\"%s\"",
                strFolder,
                elTitle);
    }

    /**
     * Returns one URL per folder level from the server base down to the element's folder, or null
     * when offline, when there is no server info, or when a group is not published or is not a
     * department; initViews uses the last entry as the start URL.
     */
    public static ArrayList<String> buildPathList(int elementId, int elementType, int userFoldersMode)
    {
        String list;

        if (!ConnectivityUtils.isAvailable())
            return null;

        ConnectivityUtils.ServerInfo info = ConnectivityUtils.getServerInfo();
        if (info == null)
            return null;

        WebDavUrls.PathBuilder b = new WebDavUrls.PathBuilder();
        b.setBase(info.getBaseUrl());

        boolean userFoldersList = (elementType == 2);
        ArrayList<String> paths = new ArrayList<>();
        if (userFoldersList)
        {
            paths.add(ConnectivityUtils.getUsersPath());
            int myId = AppConfig.getMyUserId();
            // The current user's own folder, or mode 3, uses the element id alone as the folder
            // name.
            if (elementId != myId && userFoldersMode != 3)
            {
                // Папка пары пользователей: меньший id с суффиксом "c", затем больший
                paths.add(String.format("%dc", myId > elementId ? elementId : myId));
                // Example: myId 5 and elementId 9 give segments "5c" then "9"; myId 9 and
                // elementId 5 give the same pair, so both users resolve to one shared folder.
                list = String.format("%d", myId > elementId ? myId : elementId);
            }
            else
                list = String.valueOf(elementId);
        }
        else if (FileAreaResolver.isCommonArea(elementType, elementId))
        {
            list = ConnectivityUtils.getCommonPath();
        }
        else
        {
            Element el = ElementFactory.getElement(elementId, elementType);
            // Groups must carry the publish flag; without it there is no file area to open.
            if (!el.getBooleanProperty(FileAreaResolver.getPublishFlagKey(), false))
                return null;
            // Type 10 skips the department check; other types must have group_in_org_type equal to
            // "отдел".
            if (elementType != 10 &&
                    !el.getProperty("group_in_org_type", "").toLowerCase().equals("отдел"))
                return null;
            paths.add(ConnectivityUtils.getGroupsPath());
            list = String.valueOf(elementId);
        }
        paths.add(list);
        ArrayList<String> result = new ArrayList<>();
        int i = 0;
        // Each segment is appended to the builder and a URL is built right after, so the result
        // has one entry per segment in order; the pair-folder case above yields three URLs, the
        // last being the deepest.
        for (; i < paths.size(); i++)
        {
            b.append(paths.get(i));
            result.add(b.build(b));
        }
        return result;
    }

    /**
     * Forwarded only when the controller exists, since the view may never have been created.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (this.presenter != null)
            this.presenter.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (this.presenter != null)
            this.presenter.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (this.presenter != null)
            this.presenter.onDestroy();
    }

    @Override
    public void saveState(Bundle out)
    {
        // A null bundle writes nothing.
        if (out == null)
            return;

        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistory = null;
        // Defaults used when there is no controller: mode 0, parent ids -1, and null URLs written
        // below as empty strings.
        int userFoldersMode = 0;
        int topParentType = -1;
        int topParentId = -1;
        if (this.presenter != null)
        {
            startUrl = this.presenter.startUrl;
            currentUrl = this.presenter.currentUrl;
            topParentUrl = this.presenter.topParentUrl;
            pagesHistory = this.presenter.pagesHistory;
            userFoldersMode = this.presenter.userFoldersMode;
            topParentType = this.presenter.topParentType;
            topParentId = this.presenter.topParentId;
        }
        try
        {
            // Written under the same key newInstance uses, so initViews reads fresh and restored
            // bundles alike.
            BundleUtils.putString(out, "bundle_param_element", Element.formatParam(this.elementType, this.elementId));
            BundleUtils.putString(out, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", StringUtils.stackToString(pagesHistory));
            BundleUtils.putString(out, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(out, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(out, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.orDefault(topParentUrl, ""));
            BundleUtils.putInt(out, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", userFoldersMode);
            // The top parent is saved only when both values are positive, matching the check in
            // initViews that ignores non-positive ids.
            if (topParentType > 0 && topParentId > 0)
                BundleUtils.putString(out, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.formatParam(topParentType, topParentId));
        }
        catch (Exception err) {}
    }

    @Override
    public String getDescription() {
        // Yields the class name, ">", then the element formatted as type and id.
        return String.format("%s>%s", "OtherUserPublicFilesFragment",
                Element.formatParam(this.elementType, this.elementId));
    }

    @Override
    public boolean canHandleBack()
    {
        // False when there is no controller; otherwise the controller decides whether it consumed
        // the back press.
        return this.presenter != null && this.presenter.onBackPressed();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The controller gets each message first; only unhandled messages reach the base class.
        if (this.presenter != null &&
                this.presenter.handleMessage(msg))
            return true;

        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View view) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (presenter != null)
            presenter.onConfigurationChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        long ts = Logger.trace(
                String.format("%s.onCreateView>", "OUPFF"), 0);

        // The layout is inflated and bound only when no view is cached yet; layoutInitialized is
        // cleared first so initViews does not skip the new view.
        if (super.getCachedView() == null)
        {
            this.container = container;
            View view = inflater.inflate(ru.talvovan.app_288000040891.R.layout.activity_webdav_public_files_layout, this.container, false);
            this.layoutInitialized = false;
            super.cacheView(view);
            this.initViews(view, savedInstanceState);
        }
        else
        {
            super.removeCachedView();
        }

        ts = Logger.trace(
                String.format("%s.onCreateView<", "OUMF"),
                ts);

        return super.getCachedView();
    }

    /**
     * Calls arriving before initViews has built the controller are dropped.
     */
    public void updateElement(int elementId, String startUrl, String currentUrl, String topParentUrl, Element element)
    {
        if (presenter != null)
            presenter.updateElement(elementId, startUrl, currentUrl, topParentUrl, element);
    }

    public void initViews(View v, Bundle savedInstanceState)
    {
        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Bundle bundle;
        Stack<String> pagesHistory = null;
        int userFoldersMode = 0;

        if (layoutInitialized)
            return;

        if (v == null)
            return;

        // Reset to -1 so that a missing bundle leaves no stale element from an earlier run.
        this.elementId = -1;
        this.elementType = -1;
        bundle = resolveBundle(savedInstanceState);
        if (bundle != null)
        {
            Logger.ElementId elementInfo = Element.parseId(
                    BundleUtils.getString(bundle,
                            "bundle_param_element",
                            ""));
            this.elementType = elementInfo.type;
            this.elementId = elementInfo.id;
            // This key, filled by newInstance from the files element or by saveState from the top
            // parent, wins over the main element when both parts are positive.
            Logger.ElementId filesElement = Element.parseId(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            if (filesElement.type > 0 && filesElement.id > 0) {
                this.elementType = filesElement.type;
                this.elementId = filesElement.id;
            }
            startUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            currentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            topParentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            pagesHistory = StringUtils.stringToStack(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null));
            userFoldersMode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
        }
        // Whatever mode was saved, the current user's own type-2 folder always reaches the
        // controller with mode 1.
        if (this.elementType == 2 &&
                this.elementId == AppConfig.getMyUserId())
            userFoldersMode = 1;
        ArrayList<String> pathList = OtherUserPublicFilesFragment.buildPathList(this.elementId, this.elementType, userFoldersMode);
        // Saved URLs win; only a missing start URL is taken from the deepest path, and the current
        // and top-parent URLs then default to it. With no saved URLs and a null path list all
        // three stay null.
        if (startUrl == null && pathList != null && pathList.size() > 0)
            startUrl = pathList.get(pathList.size() - 1);
        if (currentUrl == null)
            currentUrl = startUrl;
        if (topParentUrl == null)
            topParentUrl = startUrl;
        String strTitle = OtherUserPublicFilesFragment.buildTitle(this.elementId, this.elementType, userFoldersMode);
        // Views are looked up in the freshly inflated layout and handed to bindViews in its
        // parameter order, so that order must match the controller's signature.
        LinearLayout webdavPublicFilesListTotalLayout = (LinearLayout) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesListTotalLayout);
        LinearLayout webdavPublicFilesListViewLayout = (LinearLayout) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesListViewLayout);
        LinearLayout webdavPublicFilesListViewUpFolderLayout = (LinearLayout) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout webdavPublicFilesListViewCopyMoveLayout = (LinearLayout) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView webdavPublicFilesListView = (ListView) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesListView);
        LinearLayout webdavPublicFilesNoItemsLayout = (LinearLayout) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout webdavPublicFilesNoItemsCaptionLayout = (LinearLayout) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView webdavPublicFilesNoItemsCaptionText = (TextView) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesNoItemsCaptionText);
        TextView webdavPublicFilesCurrentTabCaptionText = (TextView) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView webdavPublicFilesMenuBtn = (ImageView) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesMenuBtn);
        LinearLayout webdavPublicFilesNoFilesLayout = (LinearLayout) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout webdavPublicFilesNoFilesCaptionTextLayout = (LinearLayout) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView webdavPublicFilesNoFilesCaptionText = (TextView) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout webdavPublicFilesUploadFileImgLayout = (RelativeLayout) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView webdavPublicFilesUploadFileImg = (ImageView) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesUploadFileImg);
        LinearLayout webdavPublicFilesPreloaderLayout = (LinearLayout) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesPreloaderLayout);
        ImageView webdavPublicFilesPreloaderImageView = (ImageView) v.findViewById(ru.talvovan.app_288000040891.R.id.webdavPublicFilesPreloaderImageView);
        // A new controller replaces any earlier one each time initViews gets past its guards.
        presenter = new WebDavPublicFilesController(getMainActivity(), strTitle, startUrl, currentUrl, pagesHistory, topParentUrl, pathList, this.elementId, this.elementType, userFoldersMode);
        presenter.bindViews(webdavPublicFilesListTotalLayout, webdavPublicFilesListViewLayout, webdavPublicFilesListViewUpFolderLayout, webdavPublicFilesListViewCopyMoveLayout, webdavPublicFilesListView, webdavPublicFilesNoItemsLayout, webdavPublicFilesNoItemsCaptionLayout, webdavPublicFilesNoItemsCaptionText, webdavPublicFilesCurrentTabCaptionText, webdavPublicFilesMenuBtn, webdavPublicFilesNoFilesLayout, webdavPublicFilesNoFilesCaptionTextLayout, webdavPublicFilesNoFilesCaptionText, webdavPublicFilesUploadFileImgLayout, webdavPublicFilesUploadFileImg, webdavPublicFilesPreloaderLayout, webdavPublicFilesPreloaderImageView);

    }
}
