/*
 * Shows the marks screen for an element that belongs to another user, and hands nearly all of its
 * behaviour to an ElementMarksController. newInstance packs the starting state into fragment
 * arguments. onCreateView inflates the layout, and initViews then reads the starting values from
 * the bundle returned by resolveBundle, builds the controller with callbacks into the hosting
 * activity, and passes it every view of the layout. From then on, lifecycle events, back presses,
 * messages, permission results and activity results go to the controller. The controller is null
 * until initViews has run, so each forwarding method checks it first. saveState and restoreState
 * carry the element key and folder id through a Bundle, and restoreState also writes the restored
 * values straight into the controller.
 */
package app.marks;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.adapter.ElementMarksArgs;
import app.about.ElementMarksController;
import app.animation.BundleUtils;

import model.Element;
import listener.CloseListener;
import app.animation.Logger;
import app.text.StringUtils;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.OtherUserActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000040891.utils.FlowLayout;

/**
 * Фрагмент экрана отметок элемента другого пользователя.
 */
public class OtherUserMarksFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Created only inside initViews, so it stays null until a view has been inflated and wired.
     * Every forwarding method below tests it and, in most cases, logs a warning instead of calling
     * through.
     */
    private ElementMarksController controller;

    /**
     * Builds the screen key from an element type and id; for example, type 2 and id 15 give
     * "2:15=marks". getScreenTag calls it with the controller's current values.
     */
    public static String formatMarksKey(int elementType, int elementId){
        return String.format("%d:%d=marks",elementType,elementId);
    }

    //свойства, элемента
    private int elementType = -1;
    /**
     * Element type and number both use -1 to mean "not set". initViews fills them from the parsed
     * "bundle_param_element" string, and restoreState may overwrite them later.
     */
    private int elementNumber = -1;

    /**
     * Starting folder and start-mark parts read from the arguments. serId and numId form a start
     * mark only when both are non-negative.
     */
    private int folderId = -1;
    private int serId = -1;
    private int numId = -1;
    private int incrementId = -1;

    //собственные данные экрана
    private boolean viewsInitialized = false;

    /**
     * Copies the state into the argument keys that initViews reads back. A null state leaves the
     * bundle empty, so every read falls back to its default and the element fields stay at -1.
     */
    public static  OtherUserMarksFragment newInstance(ElementMarksArgs.ElementMarksState marksState) {
        Bundle args = new Bundle();
        if (marksState != null) {
            args.putString("bundle_param_element", marksState.elementInfo);
            args.putString("marks_try_open_reminder", marksState.tryOpenReminder);
            args.putString("marks_search_string", marksState.searchString);
            args.putInt("marks_folder_id",marksState.folderId);
            args.putInt("start_mark_increment_id",marksState.startMarkIncrementId);
            args.putInt("start_mark_ser_id", marksState.startMarkSerId);
            args.putInt("start_mark_num_id", marksState.startMarkNumId);
        }
        OtherUserMarksFragment fragment = new OtherUserMarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the controller's current folder id rather than a list position, or -1 when the
     * controller does not exist yet. saveState stores this value under "marks_folder_id".
     */
    public int getSelectedPosition(){
        if (controller != null) {
            return controller.getCurrentFolderId();
        } else {
            return -1;
        }
    }

    public int getElementNumber() {
        return elementNumber;
    }

    /**
     * Returns the element type field, which stays -1 until initViews or restoreState sets it.
     */
    public int getElementOwnerId(){
        return elementType;
    }

    /**
     * Runs at most once per inflated view. onCreateView clears the flag before each fresh
     * inflation, and the flag is set only at the very end. An early return on a null root
     * therefore leaves it false, so a later call can try again.
     */
    public void initViews(View rootView, Bundle savedInstanceState) {
        Logger.debug("MARKSTEST", "initAllViews ->");
        if (viewsInitialized) {
            return;
        }

        View layout = rootView;
        if (layout == null) {
            return;
        }

        Logger.ElementId startId = null;

        boolean startTryOpenReminder = false;
        String startSearchString = "";
        // Every element field is reset to -1 first, so values from an earlier view cannot survive
        // when the bundle lacks a key or is null.
        elementNumber =-1;
        elementType=-1;
        folderId = -1;
        serId = -1;
        numId = -1;
        incrementId = -1;

        // When this bundle is null, the controller is built with every id at -1, no start mark,
        // the reminder flag false and an empty search string.
        final Bundle startContent = resolveBundle(savedInstanceState);

        if (startContent != null) {
            // Splits the stored element string into type and id. This is the same key that
            // saveState fills through Element.formatParam.
            Logger.ElementId elementId = Element.parseId(
                    BundleUtils.getString(startContent, "bundle_param_element", "")
            );

            elementType = elementId.type;
            elementNumber = elementId.id;


            // Read as a boolean defaulting to false, so a missing key passes false to the
            // controller.
            startTryOpenReminder = BundleUtils.getBoolean(startContent,"marks_try_open_reminder", false);
            startSearchString = BundleUtils.getString(startContent,"marks_search_string","");
            folderId  = BundleUtils.getInt(startContent,"marks_folder_id",-1);

            serId = BundleUtils.getInt(startContent,"start_mark_ser_id", -1);
            numId = BundleUtils.getInt(startContent, "start_mark_num_id", -1);

            // A start mark needs both parts. With serId 4 and numId -1, startId stays null and the
            // controller receives no start mark.
            if (serId >= 0 && numId >=0) {
                startId = new Logger.ElementId(serId, numId);
            }

            // Read separately from the start mark and passed to the controller as its own
            // argument, whether or not a start mark was formed.
            incrementId = BundleUtils.getInt(startContent, "start_mark_increment_id", -1);
        }


        // The controller must exist before the view lookups below, because controller.initViews
        // receives them. The value 18 passed here is the same number the requester callback uses
        // as its permission request code.
        controller = new ElementMarksController(getMainActivity(), this, elementNumber, elementType, folderId, startId, incrementId, startTryOpenReminder, startSearchString,
            18,
            new CloseListener() {
                @Override
                public void onClose(Element element, int typeId) {
                    // A null element is ignored. Otherwise the hosting activity closes the
                    // element, with 3 as its second argument.
                    if (element != null) {
                        getMainActivity().closeElement(element, 3);
                    }
            } },

            new ElementMarksController.PermissionRequester(){
                @Override
                public void requestPermission() {
                    // The result of this request comes back through onRequestPermissionsResult,
                    // which forwards it unchanged to the controller.
                    requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 18);
                }
            },

            new ElementMarksController.NavigateUpListener(){
                @Override
                public void navigateUp() {
                    // Reports back through notifyResult using this fragment's own tag.
                    notifyResult(getTag());
                }
            },

            new ElementMarksController.AnchorPointProvider() {

                @Override
                public Point getAnchorPoint() {
                    // The anchor is whatever getScreenSize returns, not the position of any view.
                    return getScreenSize();
                }
            },

            new ElementMarksController.InfoActionListener(){
                @Override
                public void onInfoAction(int elementType, int elementId) {
                    // Reads the fragment's fields at call time, so values changed later by
                    // restoreState take part in this comparison. A different element is opened
                    // through BaseActivity.openElement. The same element instead asks the host to
                    // launch the other user's info fragment.
                    if (OtherUserMarksFragment.this.elementType != elementType || OtherUserMarksFragment.this.elementNumber != elementId) {
                        BaseActivity.openElement(getMainActivity(), elementId, elementType);
                    } else {
                        BaseActivity currentActivity = getMainActivity();
                        // Only an OtherUserActivity with a non-null userRepresentationController
                        // can launch that fragment. In any other host the action does nothing.
                        if (currentActivity !=null && currentActivity instanceof OtherUserActivity) {
                            if (((OtherUserActivity) getMainActivity()).userRepresentationController != null) {
                                ((OtherUserActivity) getMainActivity()).userRepresentationController.launchFragment(StringUtils.getString(currentActivity, R.string.action_other_user_info), null, false);
                            }
                        }
                    }
                }
            }
        );

        Logger.debug("MARKSTEST", "initAllViews findViewById>");

        // Each view is looked up by id in the inflated root and later passed by position to
        // controller.initViews. The argument order there must therefore match the controller's
        // parameter list exactly.
        LinearLayout otherUserMarksAlarmsLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView otherUserMarksAlarmImage = (ImageView) layout.findViewById(R.id.otherUserMarksAlarmImage);
        TextView otherUserMarksAlarmCaption = (TextView) layout.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout otherUserMarksAlarmAnimationLayout = (RelativeLayout) layout.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView otherUserMarksAlarmAnimationCountText = (TextView) layout.findViewById(R.id.otherUserMarksAlarmAnimationCountText);

        LinearLayout otherUserMarksBaseLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksBaseLayout);

        LinearLayout otherUserMarksFilterLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout otherUserMarksDropFiltersImgLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView otherUserMarksDropFiltersImg = (ImageView) layout.findViewById(R.id.otherUserMarksDropFiltersImg);
        LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner otherUserMarksColorFilter = (Spinner) layout.findViewById(R.id.otherUserMarksColorFilter);
        ImageView otherUserMarksColorFilterImage = (ImageView) layout.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner otherUserMarksReminderFilter = (Spinner) layout.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView otherUserMarksReminderFilterImage = (ImageView) layout.findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) layout.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView otherUserMarksSearchBtnFromFilters = (ImageView) layout.findViewById(R.id.otherUserMarksSearchBtnFromFilters);

        LinearLayout otherUserMarksSearchLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView otherUserMarksSearchBtn = (ImageView) layout.findViewById(R.id.otherUserMarksSearchBtn);

        LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = (EditText) layout.findViewById(R.id.otherUserMarksSearchText);
        ImageView otherUserMarksSearchProgress = (ImageView) layout.findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout otherUserMarksSearchBtnDefaultLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView otherUserMarksSearchBtnDefault = (ImageView) layout.findViewById(R.id.otherUserMarksSearchBtnDefault);

        LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView otherUserMarksSearchNavigationText = (TextView) layout.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) layout.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) layout.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);

        LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) layout.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView otherUserMarksSearchClose = (ImageView) layout.findViewById(R.id.otherUserMarksSearchClose);

        ScrollView otherUserMarksNoMarksScrollView = (ScrollView) layout.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout otherUserMarksNoMarksCaptionTopLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarksNoMarksReminderMessage = (TextView) layout.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarksNoMarksReminderButtonHide = (TextView) layout.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView otherUserMarksNoMarksCaptionText = (TextView) layout.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView otherUserMarksNoMarksAddMarkAddText = (TextView) layout.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) layout.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);

        LinearLayout otherUserMarksListViewLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout otherUserMarksListViewUpFolderLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksListViewUpFolderLayout);

        LinearLayout otherUserMarksListViewCopyCutLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksListViewCopyCutLayout);

        ListView otherUserMarksListView = (ListView) layout.findViewById(R.id.otherUserMarksListView);
        LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) layout.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner otherUserMarksDummySpinner = (Spinner) layout.findViewById(R.id.otherUserMarksDummySpinner);
        ImageButton otherUserMarksBtnFlag = (ImageButton) layout.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton otherUserMarksBtnReminder = (ImageButton) layout.findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout otherUserMarksMarkTextLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener otherUserMarksMarkText = (EditTextWithKeyPrelistener) layout.findViewById(R.id.otherUserMarksMarkText);
        ImageView otherUserMarksMenuImg = (ImageView) layout.findViewById(R.id.otherUserMarksMenuImg);
        LinearLayout otherUserMarksBtnSendLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView otherUserMarksBtnSend = (ImageView) layout.findViewById(R.id.otherUserMarksBtnSend);
        TextView otherUserMarksSendMarkPanelReminderText = (TextView) layout.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        ScrollView otherUserMarksSendAttachmentsScrollView = (ScrollView) layout.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout otherUserMarksSendAttachmentsPanel = (FlowLayout) layout.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
        ImageView otherUserMarksAddMarkImg = (ImageView) layout.findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout) layout.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView oneElementMarksFragmentPreloaderImageView = (ImageView) layout.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
        LinearLayout otherUserMarksFavoriteLayout = (LinearLayout) layout.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView otherUserMarksFavoriteImg = (ImageView) layout.findViewById(R.id.otherUserMarksFavoriteImg);
        // Arguments are positional, so moving one view shifts every later one. One slot is
        // deliberately passed null.
        controller.initViews(otherUserMarksAlarmsLayout, otherUserMarksAlarmImage, otherUserMarksAlarmCaption,
                otherUserMarksAlarmAnimationLayout, otherUserMarksAlarmAnimationCountText,
                otherUserMarksBaseLayout, otherUserMarksFilterLayout, otherUserMarksDropFiltersImgLayout, otherUserMarksDropFiltersImg,
                otherUserMarksColorFilterLayout, otherUserMarksColorFilter, otherUserMarksColorFilterImage,
                otherUserMarksReminderFilterLayout, otherUserMarksReminderFilter, otherUserMarksReminderFilterImage,
                otherUserMarksSearchBtnLay, otherUserMarksSearchBtnFromFilters,
                otherUserMarksSearchLayout, otherUserMarksSearchBtn, otherUserMarksSearchEditLayout,
                otherUserMarksSearchText, otherUserMarksSearchProgress, otherUserMarksSearchBtnDefaultLayout, otherUserMarksSearchBtnDefault,
                otherUserMarksSearchNavigationLayout, otherUserMarksSearchNavigationText, otherUserMarksSearchNavigationNextBtn, otherUserMarksSearchNavigationPrevBtn,
                otherUserMarksSearchCloseLay, otherUserMarksSearchClose,
                otherUserMarksNoMarksScrollView, otherUserMarksNoMarksTotalLayout, otherUserMarksNoMarksCaptionTopLayout, otherUserMarksNoMarksReminderLayout, otherUserMarksNoMarksReminderMessage, otherUserMarksNoMarksReminderButtonHide,
                otherUserMarksNoMarksCaptionText, otherUserMarksNoMarksAddMarkLayout, otherUserMarksNoMarksAddMarkAddText,
                otherUserMarksNoMarksDummyBottomLayout, otherUserMarksNoMarksCaptionTextInvisible,
                otherUserMarksListViewLayout, otherUserMarksListViewUpFolderLayout, otherUserMarksListViewCopyCutLayout, otherUserMarksListView,
                otherUserMarksSendMarkPanel, otherUserMarksDummySpinner, otherUserMarksBtnFlag, otherUserMarksBtnReminder,
                otherUserMarksMarkTextLayout, otherUserMarksMarkText, otherUserMarksMenuImg, otherUserMarksBtnSendLayout,
                otherUserMarksBtnSend, otherUserMarksSendMarkPanelReminderText,
                otherUserMarksSendAttachmentsScrollView, otherUserMarksSendAttachmentsPanel, null, otherUserMarksAddMarkImg,
                oneElementMarksFragmentPreloaderLayout, oneElementMarksFragmentPreloaderImageView,
                otherUserMarksFavoriteLayout, otherUserMarksFavoriteImg);
        Logger.debug("MARKSTEST", "initAllViews setViews<");

        // Set only after the controller has all its views, so a repeat call for the same view is
        // skipped.
        viewsInitialized = true;
        Logger.debug("MARKSTEST", "initAllViews <");
    }

    /**
     * Forwards the mark id to the controller. Before initViews has built the controller, the call
     * is dropped with a warning.
     */
    public void changeFiltersForMarkToBeVisible(int markEdkId) {
        if (controller != null) {
            controller.changeFiltersForMarkToBeVisible(markEdkId);
        } else {
            Logger.warn("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
        }
    }

    /**
     * Silently does nothing when the controller is not built yet, unlike the neighbouring
     * forwarders, which log a warning.
     */
    public void reloadMarks() {
        if (controller != null) {
            controller.reloadMarks();
        }
    }

    public void showCreateFolderDialog(){
        if (controller != null) {
            controller.showCreateFolderDialog();
        } else {
            Logger.warn("elementMarksRepresentationController", "user.showCreateFolderDialog");
        }
    }

    /**
     * These lifecycle forwarders call super first and then the controller, so the base fragment
     * always handles the event before the controller does.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (controller != null) {
            controller.onPause();
        } else {
            Logger.warn("elementMarksRepresentationController", "user.onPause");
        }
    }

    /**
     * Receives the result of the request made with code 18 in initViews along with any other
     * request code. Matching the code is left to the controller.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.warn("elementMarksRepresentationController", "user.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            controller.onResume();
        } else {
            Logger.warn("elementMarksRepresentationController", "user.onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) {
            controller.onStart();
        } else {
            Logger.warn("elementMarksRepresentationController", "user.onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) {
            controller.onStop();
        } else {
            Logger.warn("elementMarksRepresentationController", "user.onStop");
        }
    }

    /**
     * Defers to the base class only; the controller is not told the keyboard height.
     */
    @Override
    public void onKeyboardShown(int height) {
        super.onKeyboardShown(height);
    }

    /**
     * Implements the click interface but does nothing for any view.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Writes only the element key and the current folder; the reminder flag and search string are
     * not saved. Any exception while writing is swallowed, keeping whatever was put before it.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }
        try {
            BundleUtils.putString(outState, "bundle_param_element", Element.formatParam(this.elementType, this.elementNumber));
            // Without a controller this stores -1, which restoreState later applies as the folder
            // id.
            BundleUtils.putInt(outState, "marks_folder_id", this.getSelectedPosition());
        } catch (Exception e) {
            // ошибки сохранения состояния игнорируются
        }
    }

    /**
     * Each key is applied only when it is present in the bundle, so a missing key leaves both the
     * fragment fields and the controller untouched.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        // Fallback for an absent key: the current element formatted back to a string when both
        // parts are known, otherwise an empty string.
        String elementNumberString = "";
        if (this.elementNumber >= 0 && this.elementType>=0) {
            elementNumberString = Element.formatParam(this.elementType, this.elementNumber);
        }

        BundleUtils.BundleValue bundleValueElement = BundleUtils.getStringValue(savedInstanceState, "bundle_param_element", elementNumberString);
        if (bundleValueElement != null && bundleValueElement.present) {
            String elementNumberStringFromBundle = bundleValueElement.stringValue;
            Logger.ElementId resolvedId = Element.parseId(elementNumberStringFromBundle);
            this.elementType = resolvedId.type;
            this.elementNumber = resolvedId.id;
            // The controller keeps its own copies of type and id. They are overwritten here so
            // that getScreenTag and the controller stay in step with the fragment.
            if (controller != null) {
                controller.elementType = this.elementType;
                controller.elementId = this.elementNumber;
            }
        }

        BundleUtils.BundleValue bundleValueTryOpenReminder = BundleUtils.getBooleanValue(savedInstanceState, "marks_try_open_reminder", false);
        if (bundleValueTryOpenReminder != null && bundleValueTryOpenReminder.present) {
            boolean startTryOpenReminder = bundleValueTryOpenReminder.boolValue;
            if (controller != null) {
                // The reminder flag and search string are not kept in fragment fields. They reach
                // only the controller, and are dropped if the controller does not exist yet.
                controller.setTryOpenReminder(startTryOpenReminder);
            }
        }

        BundleUtils.BundleValue bundleValueSearchString = BundleUtils.getStringValue(savedInstanceState, "marks_search_string", "");
        if (bundleValueSearchString != null && bundleValueSearchString.present) {
            String startSearchString = bundleValueSearchString.stringValue;
            if (controller != null) {
                controller.setSearchString(startSearchString);
            }
        }

        BundleUtils.BundleValue bundleValueFolderId = BundleUtils.getIntValue(savedInstanceState,"marks_folder_id",this.folderId);
        if (bundleValueFolderId != null && bundleValueFolderId.present) {
            // This local variable shadows the field. Both the field and the controller's folderId
            // receive the restored value.
            int folderId = bundleValueFolderId.intValue;
            this.folderId = folderId;
            if (controller != null) {
                controller.folderId = folderId;
            }
        }
    }

    /**
     * Built from the controller's copies rather than the fragment fields; for example, type 3 and
     * id 42 give "3:42=marks". Without a controller the tag is an empty string.
     */
    @Override
    public String getScreenTag() {
        if (controller != null) {
            return formatMarksKey(controller.elementType, controller.elementId);
        } else {
            Logger.warn("elementMarksRepresentationController", "user.getActivityInfoForLast");
            return "";
        }
    }

    /**
     * Uses the fragment fields. Type 3 and number 42 give "OtherUserMarksFragment>3:42", and with
     * nothing parsed the result is "OtherUserMarksFragment>-1:-1".
     */
    @Override
    public String getDescription() {
        return String.format("OtherUserMarksFragment>%s", String.format("%d:%d", this.elementType, this.elementNumber));
    }

    /**
     * The controller gets the first chance to handle back. Only when it declines, or does not
     * exist, does the base class decide.
     */
    @Override
    public boolean canHandleBack() {
        if (controller != null) {
            if (controller.handleBackPressed()) {
                return true;
            }
        } else {
            Logger.warn("elementMarksRepresentationController", "user.handleBackPressed");
        }
        return  super.canHandleBack();
    }

    /**
     * With no controller it returns false, reporting the message as unhandled.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (controller != null) {
            return controller.handleMessage(message);
        } else {
            Logger.warn("elementMarksRepresentationController", "user.handleMessage");
        }
        return false;
    }

    /**
     * super runs first; the controller then sees every result, including request codes it did not
     * start.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn("elementMarksRepresentationController", "user.onActivityResult");
        }
    }

    /**
     * Always reports true to the controller, whatever the actual visibility change was.
     */
    @Override
    public void onVisibilityChanged() {
        if (controller != null) {
            controller.onVisibilityChanged(true);
        }
    }

    /**
     * With no cached view, the layout is inflated, the initialization flag is cleared, the view is
     * cached and initViews wires it. When a view is already cached, the else branch calls
     * removeCachedView, and the method returns whatever getCachedView then yields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (getCachedView() == null) {
            View view = inflater.inflate(R.layout.other_user_marks_fragment_layout, parent, false);
            viewsInitialized = false;
            cacheView(view);
            initViews(view, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }
}
