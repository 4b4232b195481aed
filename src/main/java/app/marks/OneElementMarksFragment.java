/*
 * Shows the marks list for one element and hands almost all behaviour to an
 * ElementMarksController. newInstance packs the element, folder, search and start-mark arguments
 * into a Bundle. onCreateView inflates the layout and calls bindViews, which reads those arguments
 * back, builds the controller with callbacks into the host activity, and passes it every view of
 * the layout. Lifecycle, permission, activity-result, back-press and message calls are then
 * forwarded to the controller, or logged through Logger.logNull while it is still null. saveState
 * writes the element and the current folder, and restoreState reads them back into both the
 * fragment's fields and the controller.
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

import app.about.ElementMarksController;
import app.animation.BundleUtils;
import listener.CloseListener;
import model.Element;
import app.text.StringUtils;
import app.ui.adapter.ElementMarksArgs;
import app.animation.Logger;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.OneElementActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000040891.utils.FlowLayout;

public class OneElementMarksFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created only in bindViews, so it is null until the first view is bound. Every forwarding
     * method below checks for null before using it.
     */
    private ElementMarksController marksController;

    /**
     * Makes bindViews run once per view. onCreateView sets it back to false before binding a newly
     * inflated view, and bindViews sets it to true only after initViews has run.
     */
    private boolean viewBound = false;

    /**
     * The element's id and group come from the "bundle_param_element" string through
     * Element.parseId. The value -1 means not set, and restoreState formats a default element only
     * when both values are non-negative.
     */
    private int elementId = -1;
    private int elementGroupId = -1;

    /**
     * The folder to open, read from "marks_folder_id", with -1 when it is absent. restoreState may
     * overwrite it and copy it into the controller.
     */
    private int folderId = -1;

    /**
     * The start-mark ids. The ser and num values become an ElementId only when both are
     * non-negative, and the increment id is passed to the controller as it stands.
     */
    private int startSerId = -1;
    private int startNumId = -1;
    private int startIncrementId = -1;

    /**
     * Builds "group:id=marks" from the two ints, so group 2 and id 15 give "2:15=marks".
     * getScreenTag uses it with the controller's current element type and id.
     */
    public static String marksKey(int groupId, int id) {
        return String.format("%d:%d=marks", groupId, id);
    }

    /**
     * A null args leaves the Bundle empty, and bindViews then falls back to -1 for the ids and ""
     * for the search. The keys written here must match the ones read in bindViews and
     * restoreState.
     */
    public static OneElementMarksFragment newInstance(ElementMarksArgs.ElementMarksState args) {
        Bundle bundle = new Bundle();

        if (args != null) {
            bundle.putString("bundle_param_element", args.elementInfo);

            bundle.putString("marks_try_open_reminder", args.tryOpenReminder);
            bundle.putString("marks_search_string", args.searchString);
            bundle.putInt("marks_folder_id", args.folderId);
            bundle.putInt("start_mark_increment_id", args.startMarkIncrementId);
            bundle.putInt("start_mark_ser_id", args.startMarkSerId);
            bundle.putInt("start_mark_num_id", args.startMarkNumId);
        }

        OneElementMarksFragment fragment = new OneElementMarksFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the controller and wires the layout's views into it. A null view, or a view already
     * bound, returns without doing anything, and in both cases the controller is left as it was.
     */
    public void bindViews(View view, Bundle inArguments) {
        if (viewBound) return;

        if (view == null) {
            return;
        }

        // The fields are reset before reading, so when there is no bundle the controller gets -1
        // for every id instead of values left over from an earlier binding.
        elementId = -1;
        elementGroupId = -1;

        folderId = -1;

        startSerId = -1;
        startNumId = -1;
        startIncrementId = -1;

        Logger.ElementId startElementIdForMarks = null;
        String search = "";
        boolean tryOpenReminder = false;

        // The bundle comes from resolveBundle for the passed state. When it returns null, every
        // default below stays in place, and the controller is still built with a null start mark.
        Bundle bundle = resolveBundle(inArguments);
        if (bundle != null) {
            String elementStr = BundleUtils.getString(bundle, "bundle_param_element", "");
            Logger.ElementId element = Element.parseId(elementStr);
            elementGroupId = element.type;
            elementId = element.id;

            tryOpenReminder = BundleUtils.getBoolean(bundle, "marks_try_open_reminder", false);
            search = BundleUtils.getString(bundle, "marks_search_string", "");
            folderId = BundleUtils.getInt(bundle, "marks_folder_id", -1);

            startSerId = BundleUtils.getInt(bundle, "start_mark_ser_id", -1);
            startNumId = BundleUtils.getInt(bundle, "start_mark_num_id", -1);
            // Both ids must be present. For example, ser 3 and num 0 give ElementId(3, 0), while
            // ser 3 and num -1 leave the start mark null.
            if (startSerId >= 0 && startNumId >= 0) {
                startElementIdForMarks = new Logger.ElementId(startSerId, startNumId);
            }

            startIncrementId = BundleUtils.getInt(bundle, "start_mark_increment_id", -1);
        }

        // All the element, folder, start-mark and search values gathered above go into the
        // constructor. The callbacks that follow let the controller close elements, request
        // permission, navigate up, get an anchor point and open element info through this
        // fragment.
        marksController = new ElementMarksController(
                getMainActivity(),
                this,
                elementId,
                elementGroupId,
                folderId,
                startElementIdForMarks,
                startIncrementId,
                tryOpenReminder, search,
                15,
                new CloseListener() {
                    @Override
                    public void onClose(Element element, int code) {
                        // A null element is ignored. Otherwise the activity closes the element
                        // with code 3, and the code the controller passed in is not forwarded.
                        if (element == null) {
                            return;
                        }
                        getMainActivity().closeElement(element, 3);
                    }
                },
                new ElementMarksController.PermissionRequester() {
                    @Override
                    public void requestPermission() {
                        // Uses request code 15. The answer comes back through
                        // onRequestPermissionsResult below, which forwards it to the controller
                        // unchanged.
                        OneElementMarksFragment.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 15);
                    }
                },
                new ElementMarksController.NavigateUpListener() {
                    @Override
                    public void navigateUp() {
                        final OneElementMarksFragment fragment = OneElementMarksFragment.this;
                        // Reports the result under this fragment's own tag.
                        fragment.notifyResult(fragment.getTag());
                    }
                },
                new ElementMarksController.AnchorPointProvider() {
                    @Override
                    public Point getAnchorPoint() {
                        // The anchor point is the screen size that getScreenSize returns.
                        return getScreenSize();
                    }
                },
                new ElementMarksController.InfoActionListener() {
                    @Override
                    public void onInfoAction(int currentGroupId, int currentElementId) {
                        // An info action on the element this fragment already shows opens the info
                        // fragment inside the hosting activity rather than opening the element
                        // again. The return stops it from also reaching openElement.
                        if (OneElementMarksFragment.this.elementGroupId == currentGroupId && OneElementMarksFragment.this.elementId == currentElementId) {
                            BaseActivity ba = OneElementMarksFragment.this.getMainActivity();
                            // The info fragment is launched only when the host is a
                            // OneElementActivity and its elementController is non-null; otherwise
                            // the action does nothing.
                            if (ba != null && ba instanceof OneElementActivity && ((OneElementActivity) OneElementMarksFragment.this.getMainActivity()).elementController != null) {
                                ((OneElementActivity) OneElementMarksFragment.this.getMainActivity()).elementController.launchFragment(StringUtils.getString(ba, R.string.action_element_info), null, false);
                            }
                            return;
                        }

                        // Any other element is opened by id and group through the static
                        // BaseActivity helper.
                        BaseActivity.openElement(OneElementMarksFragment.this.getMainActivity(), currentElementId, currentGroupId);
                    }
                });

        // These ids belong to other_user_marks_fragment_layout, which onCreateView inflates. Any
        // id the layout lacks makes findViewById return null, and that null is passed on to
        // initViews.
        LinearLayout baseFragmentAlarmsLayout = view.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView baseFragmentAlarmImage = view.findViewById(R.id.otherUserMarksAlarmImage);
        TextView baseFragmentAlarmCaption = view.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout baseFragmentAlarmAnimationLayout = view.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView baseFragmentAlarmAnimationCountText = view.findViewById(R.id.otherUserMarksAlarmAnimationCountText);

        LinearLayout baseFragmentBaseLayout = view.findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout baseFragmentFilterLayout = view.findViewById(R.id.otherUserMarksFilterLayout);

        LinearLayout baseFragmentDropFiltersImgLayout = view.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView baseFragmentDropFiltersImg = view.findViewById(R.id.otherUserMarksDropFiltersImg);

        LinearLayout baseFragmentColorFilterLayout = view.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner baseFragmentColorFilter = view.findViewById(R.id.otherUserMarksColorFilter);
        ImageView baseFragmentColorFilterImg = view.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout baseFragmentReminderFilterLayout = view.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner baseFragmentReminderFilter = view.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView baseFragmentReminderFilterImg = view.findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout baseFragmentSearchBtnLay = view.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView baseFragmentSearchBtnFromFilters = view.findViewById(R.id.otherUserMarksSearchBtnFromFilters);

        LinearLayout baseFragmentSearchLayout = view.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView baseFragmentSearchBtn = view.findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout baseFragmentSearchEditLayout = view.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText baseFragmentSearchText = view.findViewById(R.id.otherUserMarksSearchText);
        ImageView baseFragmentSearchProgress = view.findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout baseFragmentSearchBtnDefaultLayout = view.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView baseFragmentSearchBtnDefault = view.findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout baseFragmentSearchNavigationLayout = view.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView baseFragmentSearchNavigationText = view.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView baseFragmentSearchNavigationNextBtn = view.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView baseFragmentSearchNavigationPrevBtn = view.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout baseFragmentSearchCloseLay = view.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView baseFragmentSearchClose = view.findViewById(R.id.otherUserMarksSearchClose);


        ScrollView baseFragmentNoMarksScrollView = view.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout baseFragmentNoMarksTotalLayout = view.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout baseFragmentNoMarksCaptionTopLayout = view.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout baseFragmentNoMarksReminderLayout = view.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView baseFragmentNoMarksReminderMessage = view.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView baseFragmentNoMarksReminderButtonHide = view.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView baseFragmentNoMarksCaptionText = view.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout baseFragmentNoMarksAddMarkLayout = view.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView baseFragmentNoMarksAddMarkAddText = view.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout baseFragmentNoMarksDummyBottomLayout = view.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView baseFragmentNoMarksCaptionTextInvisible = view.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);


        LinearLayout baseFragmentListViewLayout = view.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout baseFragmentListViewUpFolderLayout = view.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout baseFragmentListViewCopyCutLayout = view.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
        ListView baseFragmentListView = view.findViewById(R.id.otherUserMarksListView);

        LinearLayout baseFragmentSendMarkPanel = view.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner baseFragmentSendDummyFolderSpinner = view.findViewById(R.id.otherUserMarksDummySpinner);
        ImageButton baseFragmentSendBtnFlag = view.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton baseFragmentSendBtnReminder = view.findViewById(R.id.otherUserMarksBtnReminder);
        final LinearLayout baseFragmentSendMarkTextLayout = view.findViewById(R.id.otherUserMarksMarkTextLayout);
        final EditTextWithKeyPrelistener baseFragmentSendMarkText = view.findViewById(R.id.otherUserMarksMarkText);
        ImageView baseFragmentSendMarkMenuImg = view.findViewById(R.id.otherUserMarksMenuImg);

        final LinearLayout baseFragmentSendBtnSendLayout = view.findViewById(R.id.otherUserMarksBtnSendLayout);
        final ImageView baseFragmentBtnSend = view.findViewById(R.id.otherUserMarksBtnSend);
        final TextView baseFragmentSendReminderText = view.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        final ScrollView baseFragmentAttachmentsScrollView = view.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout baseFragmentAttachmentsRow = view.findViewById(R.id.otherUserMarksSendAttachmentsPanel);

        ImageView baseFragmentAddMarkImg = view.findViewById(R.id.otherUserMarksAddMarkImg);



        LinearLayout baseFragmentPreloaderLayout = view.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView baseFragmentImagePreloader = view.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        LinearLayout baseFragmentFavoriteLayout = view.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView baseFragmentFavoriteImg = view.findViewById(R.id.otherUserMarksFavoriteImg);

        // The arguments are positional and must follow initViews' parameter order. Swapping two
        // views of the same type still compiles but wires the wrong widget; one slot is passed
        // null here.
        marksController.initViews(
                baseFragmentAlarmsLayout, baseFragmentAlarmImage, baseFragmentAlarmCaption,
                baseFragmentAlarmAnimationLayout, baseFragmentAlarmAnimationCountText,
                baseFragmentBaseLayout, baseFragmentFilterLayout,
                baseFragmentDropFiltersImgLayout, baseFragmentDropFiltersImg,
                baseFragmentColorFilterLayout, baseFragmentColorFilter, baseFragmentColorFilterImg,
                baseFragmentReminderFilterLayout, baseFragmentReminderFilter, baseFragmentReminderFilterImg,
                baseFragmentSearchBtnLay, baseFragmentSearchBtnFromFilters,
                baseFragmentSearchLayout, baseFragmentSearchBtn,
                baseFragmentSearchEditLayout, baseFragmentSearchText, baseFragmentSearchProgress,
                baseFragmentSearchBtnDefaultLayout, baseFragmentSearchBtnDefault,
                baseFragmentSearchNavigationLayout, baseFragmentSearchNavigationText, baseFragmentSearchNavigationNextBtn, baseFragmentSearchNavigationPrevBtn,
                baseFragmentSearchCloseLay, baseFragmentSearchClose,
                baseFragmentNoMarksScrollView, baseFragmentNoMarksTotalLayout, baseFragmentNoMarksCaptionTopLayout,
                baseFragmentNoMarksReminderLayout, baseFragmentNoMarksReminderMessage, baseFragmentNoMarksReminderButtonHide,
                baseFragmentNoMarksCaptionText,
                baseFragmentNoMarksAddMarkLayout, baseFragmentNoMarksAddMarkAddText,
                baseFragmentNoMarksDummyBottomLayout, baseFragmentNoMarksCaptionTextInvisible,
                baseFragmentListViewLayout, baseFragmentListViewUpFolderLayout, baseFragmentListViewCopyCutLayout, baseFragmentListView,
                baseFragmentSendMarkPanel, baseFragmentSendDummyFolderSpinner,
                baseFragmentSendBtnFlag, baseFragmentSendBtnReminder, baseFragmentSendMarkTextLayout, baseFragmentSendMarkText, baseFragmentSendMarkMenuImg,
                baseFragmentSendBtnSendLayout, baseFragmentBtnSend,
                baseFragmentSendReminderText, baseFragmentAttachmentsScrollView, baseFragmentAttachmentsRow, null, baseFragmentAddMarkImg,
                baseFragmentPreloaderLayout, baseFragmentImagePreloader,
                baseFragmentFavoriteLayout, baseFragmentFavoriteImg);

        // Set only after initViews, so a repeated call for the same view returns at the guard at
        // the top.
        viewBound = true;
    }

    /**
     * Forwards to the controller, or only logs when no view has been bound yet.
     */
    public void showCreateFolderDialog() {
        if (marksController != null) {
            marksController.showCreateFolderDialog();
        } else {
            Logger.logNull("elementMarksRepresentationController", "showCreateFolderDialog");
        }
    }

    /**
     * The base class runs its onPause first, and then the controller is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (marksController != null) {
            marksController.onPause();
        } else {
            Logger.logNull("elementMarksRepresentationController", "onPause");
        }
    }

    /**
     * Every request code is forwarded, including the 15 that the permission callback above uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (marksController != null) {
            marksController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.logNull("elementMarksRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (marksController != null) {
            marksController.onResume();
        } else {
            Logger.logNull("elementMarksRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (marksController != null) {
            marksController.onStart();
        } else {
            Logger.logNull("elementMarksRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (marksController != null) {
            marksController.onStop();
        } else {
            Logger.logNull("elementMarksRepresentationController", "onStop");
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onKeyboardShown(int paddingForAnnunciator) {
        super.onKeyboardShown(paddingForAnnunciator);
    }

    /**
     * Writes only the element and the current folder. Any exception while building or storing them
     * is caught and dropped, so saving state never throws to the caller.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }

        try {
            // formatParam is the counterpart of Element.parseId, which bindViews and restoreState
            // use to read this string back.
            final String elementIdStr = Element.formatParam(elementGroupId, elementId);
            BundleUtils.putString(outState, "bundle_param_element", elementIdStr);

            // Uses the controller's current folder rather than the folderId field, so a folder the
            // user moved into is kept; it is -1 when there is no controller.
            BundleUtils.putInt(outState, "marks_folder_id", getCurrentFolderId());
        } catch (Exception e) {
        }
    }

    /**
     * Each block reads a value together with a presence flag and changes state only when the key
     * was present. While the controller is still null, only the fragment's own fields are updated.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        {
            final String defaultElement;
            // The default mirrors the current element. For example, group 2 and id 15 give
            // formatParam(2, 15); when either id is negative, "" is used.
            if (elementId >=0 &&  elementGroupId >= 0) {
                defaultElement = Element.formatParam(elementGroupId, elementId);
            } else {
                defaultElement = "";
            }
            BundleUtils.BundleValue elementIdStrTuple = BundleUtils.getStringValue(savedInstanceState, "bundle_param_element", defaultElement);
            if (elementIdStrTuple != null && elementIdStrTuple.present) {
                Logger.ElementId elementIdTemp = Element.parseId(elementIdStrTuple.stringValue);
                elementGroupId = elementIdTemp.type;
                elementId = elementIdTemp.id;

                // The controller's public fields are written directly, so it sees the restored
                // element without being rebuilt.
                if (marksController != null) {
                    marksController.elementType = elementGroupId;
                    marksController.elementId = elementId;
                }
            }
        }

        {
            BundleUtils.BundleValue openReminderTuple = BundleUtils.getBooleanValue(savedInstanceState, "marks_try_open_reminder", false);
            if (openReminderTuple != null && openReminderTuple.present) {
                boolean value = openReminderTuple.boolValue;

                if (marksController != null) {
                    // Only the controller holds this flag, so it is lost when restoreState runs
                    // before bindViews.
                    marksController.setTryOpenReminder(value);
                }
            }
        }

        {
            BundleUtils.BundleValue searchTuple = BundleUtils.getStringValue(savedInstanceState, "marks_search_string", "");
            if (searchTuple != null && searchTuple.present) {
                String value = searchTuple.stringValue;

                if (marksController != null) {
                    marksController.setSearchString(value);
                }
            }
        }

        {
            // The default is the current folderId, so an absent key leaves it unchanged.
            BundleUtils.BundleValue folderTuple = BundleUtils.getIntValue(savedInstanceState, "marks_folder_id", folderId);
            if (folderTuple != null && folderTuple.present) {
                folderId = folderTuple.intValue;
                if (marksController != null) {
                    marksController.folderId = folderId;
                }
            }
        }
    }

    /**
     * The tag follows the controller's element type and id, which restoreState keeps in sync. It
     * is "" when no controller exists yet.
     */
    @Override
    public String getScreenTag() {
        if (marksController != null) {
            return marksKey(marksController.elementType, marksController.elementId);
        } else {
            Logger.logNull("elementMarksRepresentationController", "getActivityInfoForLast");
        }
        return "";
    }

    @Override
    public String getDescription() {
        // Group 2 and id 15 give "OneElementMarksFragment>element=2:15", built from the fragment's
        // own fields.
        return String.format("OneElementMarksFragment>%s", String.format("element=%d:%d", elementGroupId, elementId));
    }

    /**
     * The controller gets the back press first. Only when it does not consume it, or does not
     * exist, does the base class decide.
     */
    @Override
    public boolean canHandleBack() {
        if (marksController != null) {
            if (marksController.handleBackPressed()) {
                return true;
            }
        } else {
            Logger.logNull("elementMarksRepresentationController", "handleBackPressed");
        }

        return super.canHandleBack();
    }

    /**
     * Without a controller, false is returned, so the message is reported as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (marksController != null) {
            return marksController.handleMessage(msg);
        } else {
            Logger.logNull("elementMarksRepresentationController", "handleMessage");
        }
        return false;
    }

    /**
     * Only traces timing; startTime is passed through each Logger.trace call and its return value
     * is kept.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long startTime = 0;

        startTime = Logger.trace("OEMF.onActivityCreated>", startTime);

        startTime = Logger.trace("OEMF.onActivityCreated<", startTime);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (marksController != null) {
            marksController.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logNull("elementMarksRepresentationController", "onActivityResult");
        }
    }

    /**
     * Unlike the other forwarders, a missing controller is skipped here without logging.
     */
    @Override
    public void onMessageResult(boolean needsDownloadElements) {
        if (marksController != null) {
            marksController.onMessageResult(needsDownloadElements);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates, caches and binds. viewBound is cleared first so that the guard
        // in bindViews does not skip the new view.
        if (getCachedView() == null) {
            View view = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            viewBound = false;
            cacheView(view);
            bindViews(view, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }

    /**
     * The value is handed as it stands to changeFiltersForMarkToBeVisible.
     */
    public void setFilterVisibility(int value) {
        if (marksController != null) {
            marksController.changeFiltersForMarkToBeVisible(value);
        } else {
            Logger.logNull("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
        }
    }

    /**
     * Returns -1 when there is no controller, which is also what saveState stores in that case.
     */
    public int getCurrentFolderId() {
        if (marksController != null) {
            return marksController.getCurrentFolderId();
        }

        return -1;
    }

}
