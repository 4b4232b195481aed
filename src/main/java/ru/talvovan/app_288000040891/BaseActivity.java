package ru.talvovan.app_288000040891;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.access.CounterUtils;
import app.animation.ActivityMessenger;
import app.animation.AuthState;
import app.animation.DisplayUtils;
import app.animation.Logger;
import app.animation.MenuOption;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.data.DataUtils;
import app.element.ElementFactory;
import app.marks.BaseFragment;
import model.Element;
import ru.talvovan.app_288000040891.utils.Alarmer;

/**
 * Base of every screen. It receives the app's messages (ActivityMessenger) while alive, builds a
 * title bar whose custom part subclasses fill, calls the title hook after creation and on each
 * resume, builds the options menu from the option hooks, reports the page key in front, watches
 * the soft keyboard, and offers the static helpers screens share (inflater, alive check, starting
 * activities with a log tag, running on the UI thread, dismissing, keyboard).
 *
 * Hook order: updateTitle() is the one hook subclasses override to set their title or build their
 * custom bar; it ends by calling refreshOptionsMenu(), which only applies the title and redraws
 * the menu and never calls updateTitle() back.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * State of one options-menu entry: its place in the chain of visible options (first, with a
     * visible one before, with one after), icon spec, sub entries and flags.
     */
    public static class MenuItemState {
        public final int id;
        public final boolean first;
        public final boolean hasPrevious;
        public final boolean hasNext;
        public final String icon;
        public final ArrayList<MenuOption> subItems;
        public final boolean checked;
        public final boolean disabled;
        public final boolean hasSubItems;
        public final boolean processBackBtn;

        public MenuItemState(int id, boolean first, boolean hasPrevious, boolean hasNext, String icon,
                             ArrayList<MenuOption> subItems, boolean checked, boolean disabled,
                             boolean hasSubItems, boolean processBackBtn) {
            this.id = id;
            this.first = first;
            this.hasPrevious = hasPrevious;
            this.hasNext = hasNext;
            this.icon = icon;
            this.subItems = subItems;
            this.checked = checked;
            this.disabled = disabled;
            this.hasSubItems = hasSubItems;
            this.processBackBtn = processBackBtn;
        }
    }

    /**
     * What a service entry does when the user opens it.
     */
    public interface ServiceAction {
        void execute(BaseActivity activity);
    }

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * The default part of the title bar (the title text); subclasses hide it when they show
     * their own sections.
     */
    protected View defaultActionBarView = null;
    /**
     * The container subclasses fill with their own title-bar sections.
     */
    protected LinearLayout actionBarCustomLayout = null;
    /**
     * The whole title bar, holding both parts.
     */
    protected LinearLayout actionBarView = null;
    /**
     * A popup shown over the screen, hidden by closeActivity().
     */
    protected View popupView = null;
    /**
     * True while the soft keyboard is shown.
     */
    public boolean keyboardShown = false;
    /**
     * True when the screen runs as part of user registration.
     */
    protected boolean registerUserActivity = false;

    private TextView titleView = null;
    private String titleText = null;
    private boolean customActionBarShown = false;
    private Handler handler = null;
    private final HashSet<BaseFragment> activeFragments = new HashSet<>();
    private HashMap<Integer, HashSet<Object>> pendingTokens = null;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = null;

    // ---------------------------------------------------------------------------------------
    // lifecycle
    // ---------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("BA", "onCreate:" + getActivityName());
        ActivityMessenger.register(this);
        buildActionBar();
    }

    /**
     * The title hook runs here, after the subclass's onCreate has built its views and controller.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateTitle();
        watchKeyboard(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NotificationResponseActivity.screenStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("BA", "onResume:" + getActivityName());
        NotificationResponseActivity.handleNotification(getPageKey(), true);
        frontScreen = new java.lang.ref.WeakReference<>(this);
        updateTitle();
    }

    @Override
    protected void onStop() {
        NotificationResponseActivity.screenStopped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.debug("BA", "onDestroy:" + getActivityName());
        ActivityMessenger.unregister(this);
        synchronized (activeFragments) {
            for (BaseFragment fragment : activeFragments) {
                ActivityMessenger.unregister(fragment);
            }
            activeFragments.clear();
        }
        releaseAnimations(pendingTokens, "ba.onDestroy");
        pendingTokens = null;
        watchKeyboard(false);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Saving never throws: an exception from saveState is logged and dropped.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            saveState(outState);
        } catch (Exception e) {
            Logger.error("BA", getLogTag() + ">save_state", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        onFocusChanged(hasFocus);
    }

    /**
     * The app's messages arrive here on the main thread. Subclasses call this first and handle the
     * message themselves only when it returns false (not consumed).
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * A handler on the main thread whose messages go to handleMessage.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    /**
     * A fragment of this screen receives the app's messages while active.
     */
    public void setFragmentActive(BaseFragment fragment, boolean active) {
        if (fragment == null) {
            return;
        }
        synchronized (activeFragments) {
            if (active) {
                activeFragments.add(fragment);
                ActivityMessenger.register(fragment);
            } else {
                activeFragments.remove(fragment);
                ActivityMessenger.unregister(fragment);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // title bar
    // ---------------------------------------------------------------------------------------

    private void buildActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar == null || actionBarView != null) {
            return;
        }
        actionBarView = new LinearLayout(this);
        actionBarView.setOrientation(LinearLayout.HORIZONTAL);
        actionBarView.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(this);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        // every line of a title with line breaks shows, its text made smaller to fit the bar
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView, 8, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setTextColor(0xFFFFFFFF);
        defaultActionBarView = titleView;
        actionBarCustomLayout = new LinearLayout(this);
        actionBarCustomLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionBarCustomLayout.setVisibility(View.GONE);
        actionBarView.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        actionBarView.addView(actionBarCustomLayout, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(actionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The title hook, called after onCreate and on every resume. Subclasses call super, set their
     * title (setActionBarTitle) or build their custom bar, then call refreshOptionsMenu().
     */
    public void updateTitle() {
        if (titleView != null) {
            titleView.setText(titleText != null ? titleText : String.valueOf(getTitle()));
        }
    }

    /**
     * Applies the title to the bar and redraws the options menu. Never calls updateTitle().
     */
    public void refreshOptionsMenu() {
        if (titleText != null) {
            setTitle(titleText);
            if (titleView != null) {
                titleView.setText(titleText);
            }
        }
        if (actionBarView != null) {
            actionBarView.requestLayout();
        }
        invalidateOptionsMenu();
    }

    public void setActionBarTitle(String title) {
        if (title != null) title = title.replace("<~>", "\n"); // the title's line-break marker
        titleText = title;
        if (titleView != null) {
            titleView.setText(title != null ? title : "");
        }
    }

    /**
     * True once a subclass has put its own sections into the bar (setCustomActionBarShown(true)).
     */
    public boolean isActionBarHidden() {
        return customActionBarShown;
    }

    public void setCustomActionBarShown(boolean shown) {
        customActionBarShown = shown;
    }

    /**
     * The back arrow of a custom bar; by default the same as the back key.
     */
    public void onBackIconClick() {
        onBackPressed();
    }

    /**
     * Hides the popup shown over the screen, if any.
     */
    public void closeActivity() {
        if (popupView != null) {
            popupView.setVisibility(View.GONE);
        }
    }

    // ---------------------------------------------------------------------------------------
    // options menu
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        ArrayList<Integer> ids = new ArrayList<>();
        fillOptionIds(ids);
        int order = 0;
        for (Integer id : ids) {
            if (id == null || !isOptionVisible(id)) {
                continue;
            }
            MenuItemState state = getOptionState(id);
            if (state == null) {
                continue;
            }
            String caption = getOptionCaptionById(id);
            MenuItem item;
            if (state.subItems != null && !state.subItems.isEmpty()) {
                SubMenu sub = menu.addSubMenu(Menu.NONE, id, order++, caption != null ? caption : "");
                item = sub.getItem();
                for (MenuOption option : state.subItems) {
                    if (option == null || option.hidden) {
                        continue;
                    }
                    String subCaption = getOptionCaptionById(option.id);
                    MenuItem subItem = sub.add(Menu.NONE, option.id, order++, subCaption != null ? subCaption : "");
                    setItemIcon(subItem, option.icon);
                }
            } else {
                item = menu.add(Menu.NONE, id, order++, caption != null ? caption : "");
            }
            setItemIcon(item, state.icon);
            item.setEnabled(!state.disabled);
            if (state.checked) {
                item.setCheckable(true);
                item.setChecked(true);
            }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            result = true;
        }
        return result;
    }

    private static void setItemIcon(MenuItem item, String icon) {
        if (item == null || icon == null) {
            return;
        }
        Drawable drawable = ResourceUtils.getDrawable(icon);
        if (drawable != null) {
            item.setIcon(drawable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackIconClick();
            return true;
        }
        if (processOptionClick(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the ids of this screen's options, in menu order.
     */
    public void fillOptionIds(ArrayList<Integer> ids) {
    }

    public boolean isOptionVisible(int optionId) {
        return false;
    }

    /**
     * The state of a visible option; by default a plain entry without icon.
     */
    public MenuItemState getOptionState(int optionId) {
        return createMenuItemState(optionId, true, false, false, null);
    }

    public String getOptionCaptionById(int optionId) {
        return null;
    }

    /**
     * True when the click was handled.
     */
    public boolean processOptionClick(int optionId) {
        return false;
    }

    public MenuItemState createMenuItemState(int id, boolean first, boolean hasPrevious, boolean hasNext, String icon) {
        return createMenuItemState(id, first, hasPrevious, hasNext, icon, null, false, false, false, false);
    }

    public MenuItemState createMenuItemState(int id, boolean first, boolean hasPrevious, boolean hasNext, String icon,
                                             ArrayList<MenuOption> subItems, boolean checked, boolean disabled,
                                             boolean hasSubItems) {
        return createMenuItemState(id, first, hasPrevious, hasNext, icon, subItems, checked, disabled, hasSubItems, false);
    }

    public MenuItemState createMenuItemState(int id, boolean first, boolean hasPrevious, boolean hasNext, String icon,
                                             ArrayList<MenuOption> subItems, boolean checked, boolean disabled,
                                             boolean hasSubItems, boolean processBackBtn) {
        return new MenuItemState(id, first, hasPrevious, hasNext, icon, subItems, checked, disabled, hasSubItems,
                processBackBtn);
    }

    // ---------------------------------------------------------------------------------------
    // hooks with defaults
    // ---------------------------------------------------------------------------------------

    /**
     * The key of what this screen shows, reported to NotificationResponseActivity on resume.
     */
    public String getPageKey() {
        return getClass().getSimpleName();
    }

    public String getActivityName() {
        return getClass().getSimpleName();
    }

    /**
     * The screen and its state in one line, for logs and error reports.
     */
    public String getLogTag() {
        return getActivityName();
    }

    /**
     * Writes the screen's state; called from onSaveInstanceState.
     */
    public void saveState(Bundle bundle) {
    }

    /**
     * The saved state when the screen is recreated, else the extras it was started with.
     */
    public Bundle getStartParams(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return savedInstanceState;
        }
        Intent intent = getIntent();
        return intent != null ? intent.getExtras() : null;
    }

    /**
     * The element the screen shows in its title bar, if any.
     */
    public Element getElement() {
        return null;
    }

    /**
     * The element the screen's context menu acts on, if any.
     */
    public Element getContextMenuElement() {
        return null;
    }

    public boolean handleBackInFragment() {
        return false;
    }

    public boolean scrollToTop() {
        return false;
    }

    public void onItemChanged(int itemId) {
    }

    /**
     * Called when the window gains or loses focus.
     */
    public void onFocusChanged(boolean hasFocus) {
    }

    public void setLoadingState(boolean loading) {
    }

    /**
     * Position of the screen in the app's navigation; -1 for none.
     */
    public int getNavigationIndex() {
        return -1;
    }

    /**
     * Shows the current page again, rebuilt.
     */
    public void reloadPage() {
    }

    public void handleScrollRequest(boolean checkTop) {
    }

    public void refreshMarksFragment() {
    }

    /**
     * A link to what the screen shows; empty when there is none.
     */
    public String getCurrentObjectLink() {
        return "";
    }

    /**
     * The kind of global search that fits the screen; -1 for the default.
     */
    public int getGlobalSearchType() {
        return -1;
    }

    /**
     * Text describing an element as this screen shows it; empty when the screen has none.
     */
    public String getInfoForRvsid(Logger.ElementId elementId) {
        return "";
    }

    public boolean shouldDrawForForumFragment(int elementId, int typeId) {
        return true;
    }

    public boolean shouldDrawForInfoFragment(int elementId, int typeId) {
        return true;
    }

    public boolean shouldDrawForMessagesFragment(int recipientId) {
        return true;
    }

    public boolean shouldDrawForMarksTab(int elementId, int typeId, int tabId) {
        return true;
    }

    /**
     * Queues the runnable on the main thread; true when it was queued.
     */
    public boolean postToUiQueue(Runnable runnable) {
        return runnable != null && getHandler().post(runnable);
    }

    /**
     * True when the screen sends its log report itself.
     */
    public boolean ownSendLog() {
        return false;
    }

    public String getBackIconName() {
        return "@drawable;vmg_ic_arrow_back";
    }

    public boolean isRegistrationFlow() {
        return registerUserActivity;
    }

    // ---------------------------------------------------------------------------------------
    // soft keyboard
    // ---------------------------------------------------------------------------------------

    /**
     * The keyboard counts as shown when the window's visible part is more than 200dp shorter than
     * the window. The hooks fire on changes only.
     */
    private void watchKeyboard(boolean watch) {
        final View root = getWindow() != null ? getWindow().getDecorView() : null;
        if (root == null) {
            return;
        }
        if (watch) {
            if (keyboardListener != null) {
                return;
            }
            keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect visible = new Rect();
                    root.getWindowVisibleDisplayFrame(visible);
                    int heightDiff = root.getRootView().getHeight() - visible.height();
                    boolean shown = heightDiff > ViewUtils.dpToPx(200f, BaseActivity.this);
                    if (shown != keyboardShown) {
                        keyboardShown = shown;
                        if (shown) {
                            onKeyboardShow(heightDiff);
                        } else {
                            onKeyboardHide(heightDiff);
                        }
                    }
                }
            };
            root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        } else if (keyboardListener != null) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            keyboardListener = null;
        }
    }

    public void onKeyboardShow(int height) {
    }

    public void onKeyboardHide(int height) {
    }

    public static void hideKeyboard(Activity activity, EditText editText) {
        if (activity == null || editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        if (activity == null || editText == null) {
            return;
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Takes the focus away from the field and hides the keyboard.
     */
    public static void clearFocus(Activity activity, EditText editText) {
        if (editText == null) {
            return;
        }
        editText.clearFocus();
        hideKeyboard(activity, editText);
    }

    // ---------------------------------------------------------------------------------------
    // sizes
    // ---------------------------------------------------------------------------------------

    public Point getScreenSize() {
        return DisplayUtils.getScreenSize(this);
    }

    private View contentView() {
        return findViewById(android.R.id.content);
    }

    /**
     * Width of the area menus may use: the content area, or the screen before layout.
     */
    public int getMenuWidth() {
        View content = contentView();
        return content != null && content.getWidth() > 0 ? content.getWidth() : getScreenSize().x;
    }

    public int getMenuHeight() {
        View content = contentView();
        return content != null && content.getHeight() > 0 ? content.getHeight() : getScreenSize().y;
    }

    /**
     * Top-left corner of the content area on the screen.
     */
    public Point getMenuAnchor() {
        View content = contentView();
        int[] location = new int[2];
        if (content != null) {
            content.getLocationOnScreen(location);
        }
        return new Point(location[0], location[1]);
    }

    /**
     * Height of all rows of the list as they would lay out, with dividers and padding.
     */
    public static int getListHeight(ListView listView) {
        if (listView == null) {
            return 0;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int width = listView.getWidth();
        int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int total = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            if (item == null) {
                continue;
            }
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, heightSpec);
            total += item.getMeasuredHeight();
        }
        if (count > 1) {
            total += listView.getDividerHeight() * (count - 1);
        }
        return total + listView.getPaddingTop() + listView.getPaddingBottom();
    }

    // ---------------------------------------------------------------------------------------
    // animation tokens
    // ---------------------------------------------------------------------------------------

    /**
     * Keeps the objects animated for this screen by token, so they are released when it is
     * destroyed.
     */
    public void updatePendingToken(int token, Object object, boolean add) {
        if (pendingTokens == null) {
            pendingTokens = new HashMap<>();
        }
        addAnimatedView(token, object, add, pendingTokens);
    }

    /**
     * Adds (or removes) an object under a token in the map; a token keeps its set when emptied.
     */
    public static void addAnimatedView(int token, Object object, boolean add, HashMap<Integer, HashSet<Object>> tokens) {
        if (object == null || tokens == null) {
            return;
        }
        synchronized (tokens) {
            HashSet<Object> holder = tokens.get(token);
            if (holder == null) {
                holder = new HashSet<>();
                tokens.put(token, holder);
            }
            if (add) {
                holder.add(object);
            } else {
                holder.remove(object);
            }
        }
    }

    /**
     * Stops the animations of every object held in the token map and empties it.
     */
    public static void releaseAnimations(HashMap<Integer, HashSet<Object>> tokens, String tag) {
        if (tokens == null) {
            return;
        }
        synchronized (tokens) {
            for (java.util.Map.Entry<Integer, HashSet<Object>> entry : tokens.entrySet()) {
                ViewAnimations.removeTargets(entry.getKey(), entry.getValue(), tag);
                entry.getValue().clear();
            }
            tokens.clear();
        }
    }

    // ---------------------------------------------------------------------------------------
    // static helpers
    // ---------------------------------------------------------------------------------------

    public static LayoutInflater getInflater(Context context) {
        return LayoutInflater.from(context);
    }

    /**
     * True while the activity exists and is neither finishing nor destroyed.
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static boolean isHostAlive(Object host) {
        if (host instanceof Fragment) {
            Fragment fragment = (Fragment) host;
            return fragment.isAdded() && isAlive(fragment.getActivity());
        }
        if (host instanceof Activity) {
            return isAlive((Activity) host);
        }
        return false;
    }

    /**
     * Starts the intent from an activity, a fragment or any other context (then as a new task),
     * logging the tag. False when the host is gone or the start failed.
     */
    public static boolean launchActivity(Object host, Intent intent, String tag) {
        if (intent == null || host == null) {
            Logger.warn("BA", "launchActivity: nothing to start for " + tag);
            return false;
        }
        try {
            if (host instanceof Fragment || host instanceof Activity) {
                if (!isHostAlive(host)) {
                    Logger.warn("BA", "launchActivity: host gone for " + tag);
                    return false;
                }
                if (host instanceof Fragment) {
                    ((Fragment) host).startActivity(intent);
                } else {
                    ((Activity) host).startActivity(intent);
                }
            } else if (host instanceof Context) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Context) host).startActivity(intent);
            } else {
                return false;
            }
            Logger.info("BA", "start " + tag);
            return true;
        } catch (Exception e) {
            Logger.error("BA", "start failed " + tag, e);
            return false;
        }
    }

    public static boolean startActivityForResultSafe(Activity activity, Intent intent, int requestCode, String tag) {
        if (!isAlive(activity) || intent == null) {
            Logger.warn("BA", "startActivityForResultSafe: nothing to start for " + tag);
            return false;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
            Logger.info("BA", "start for result " + requestCode + " " + tag);
            return true;
        } catch (Exception e) {
            Logger.error("BA", "start for result failed " + tag, e);
            return false;
        }
    }

    /**
     * Queues the runnable on the main thread; it runs only if the host (an activity or a
     * fragment) is still alive then.
     */
    public static void runOnUi(final Object host, final Runnable runnable) {
        if (runnable == null || host == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isHostAlive(host)) {
                    runnable.run();
                }
            }
        });
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.warn("BA", "dismissDialog: " + e.getMessage());
        }
    }

    public static void dismissPopup(PopupWindow popup) {
        if (popup == null) {
            return;
        }
        try {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        } catch (Exception e) {
            Logger.warn("BA", "dismissPopup: " + e.getMessage());
        }
    }

    /**
     * Stores the account the registration produced: the e-mail and password when remember is set,
     * and the session when the server already gave a user id and token (otherwise the app signs in
     * with the stored account).
     */
    public static void storeCredentials(boolean remember, String email, String password, int userId, String token,
                                        String title) {
        if (remember) {
            AuthState.storeCredentials(email, password);
        }
        if (userId > 0 && token != null && token.length() > 0) {
            AuthState.signedIn(token, userId, title, false);
        } else if (remember) {
            core.ServiceManager.restart();
        }
    }

    /**
     * Records a step of a user flow in the app's event log.
     */
    public static void logStep(String step) {
        Logger.record("BA", step);
    }

    // ---------------------------------------------------------------------------------------
    // screens
    // ---------------------------------------------------------------------------------------

    /**
     * Opens the page of the element with this id and type: a user's page for type 2, the
     * element's page otherwise. Returns false when it could not be started.
     */
    public static boolean openElement(BaseActivity activity, int id, int type) {
        if (activity == null || id < 0) return false;
        Intent intent = new Intent().setClassName(activity, activity.getPackageName()
                + (type == Element.TYPE_USER ? ".OtherUserActivity" : ".OneElementActivity"));
        intent.putExtra("bundle_param_element", Element.formatParam(type, id));
        return launchActivity(activity, intent, "BA:openElement");
    }

    /**
     * A list or panel of this screen hands back the element the user picked (a null element:
     * nothing was picked, e.g. the panel was dismissed): its page opens. The action code says how
     * the pick was made; the page is the same for every code.
     */
    public void closeElement(Element element, int action) {
        if (element == null) return;
        openElement(this, element.getId(), element.getType());
    }

    // ---------------------------------------------------------------------------------------
    // counters and badges
    // ---------------------------------------------------------------------------------------

    /** Badge colours: the usual pair and the alternate (highlighted) pair, and the border. */
    public static int badgeBackColor = 0xFFE53935;
    public static int badgeAltBackColor = 0xFF1E88E5;
    public static int badgeForeColor = 0xFFFFFFFF;
    public static int badgeAltForeColor = 0xFFFFFFFF;
    public static int badgeBorderColor = 0xFFFFFFFF;

    /** Unread messages in conversations with users. */
    public int getNewMessagesCount() {
        return CounterUtils.sum(CounterUtils.unreadCounts, true);
    }

    /** Unread mentions of the account in conversations. */
    public int getMentionsCount() {
        return CounterUtils.sum(CounterUtils.mentionCounts, true);
    }

    /** Unread messages in channels and groups. */
    public int getNewForumMessagesCount() {
        return CounterUtils.sum(CounterUtils.unreadCounts, false);
    }

    /** Channels with unread messages. */
    public int getForumsCount() {
        return CounterUtils.countElements(true);
    }

    /** Channels followed and read up. */
    public int getViewedForumsCount() {
        return CounterUtils.countElements(false);
    }

    /** The service notifications the server sent (table notifications). */
    public int getNotificationsCount() {
        return DataUtils.countNotifications(false);
    }

    public static int getImportantNotificationsCount() {
        return DataUtils.countNotifications(true);
    }

    /** The users in the account's contact groups. */
    public static int getContactsCount() {
        ArrayList<Element> groups = new ArrayList<>();
        ElementFactory.getContactList(Element.TYPE_CONTACT_GROUP).fill(groups);
        int n = 0;
        for (Element g : groups) n += g.getChildCount();
        return n;
    }

    /**
     * Sizes a counter badge to the measured text: at least a circle of the text's height.
     */
    public static void setBadgeSize(View badge, int heightPx, int widthPx, boolean important) {
        if (badge == null) return;
        int pad = ViewUtils.dpToPx(important ? 4 : 3, badge.getContext());
        int h = heightPx + pad;
        ViewGroup.LayoutParams lp = badge.getLayoutParams();
        if (lp == null) return;
        lp.height = h;
        lp.width = Math.max(h, widthPx + 2 * pad);
        badge.setLayoutParams(lp);
    }

    /**
     * Sizes a counter badge to its counter view's current text.
     */
    public static void fitBadgeSize(View badge, TextView counter, boolean important) {
        if (counter == null) return;
        counter.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        setBadgeSize(badge, counter.getMeasuredHeight(), counter.getMeasuredWidth(), important);
    }

    /** Puts the preloader picture into the image (it spins while ViewAnimations animates it). */
    public static void initPreloader(android.widget.ImageView image) {
        if (image != null) image.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_preloader"));
    }

    /** Text colour of a tab counter whose items are all read, and the badge behind it. */
    public static final int TEXT_COLOR_ACCENT = 0xFF1565C0;
    public static final int BADGE_COLOR = 0xFFFFFFFF;

    /** A view dimming the screen while a search bar is shown over it (none by default). */
    public View overlayView = null;

    /**
     * Who asks for contact changes from this screen: a user's or element's page.
     */
    public int getHost() {
        return app.contacts.ContactActions.PAGE_ELEMENT;
    }

    /**
     * The height of the results panel under a search field shown over the screen.
     */
    public int getPanelHeight() {
        return getScreenSize().y / 2;
    }

    /**
     * Styles a tab's counter badge: sized to its text, with the badge colours.
     */
    public static void styleTabs(View badge, TextView counter) {
        if (badge == null || counter == null) return;
        fitBadgeSize(badge, counter, false);
    }

    /**
     * The back-stack name of a page switch ("!" marks a forced one, not undone by back).
     */
    public static String transitionFor(String tag, boolean forced) {
        return forced ? "!" + tag : tag;
    }

    /** Conversations with users that have unread messages. */
    public int getUnreadChatsCount() {
        int n = 0;
        for (Integer count : app.element.BlacklistUser.unreadCounters.values()) {
            if (count != null && count > 0) n++;
        }
        return n;
    }

    /**
     * Opens a user's page on the info tab.
     */
    public static boolean openUserProfile(BaseActivity activity, Element user) {
        if (user == null) return false;
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + ".OtherUserActivity");
        intent.putExtra("bundle_param_element", Element.formatParam(Element.TYPE_USER, user.getId()));
        intent.putExtra("user_activity", activity.getString(R.string.action_other_user_info));
        intent.putExtra("from_default", true);
        return launchActivity(activity, intent, "BA:openUserProfile");
    }

    /**
     * Opens the page of a user (type 2) or element on one tab: tab is the tab's caption.
     */
    private static boolean openElementTab(BaseActivity activity, Element e, String tab, boolean fromDefault) {
        if (activity == null || e == null) return false;
        boolean user = e.getType() == Element.TYPE_USER;
        Intent intent = new Intent().setClassName(activity, activity.getPackageName()
                + (user ? ".OtherUserActivity" : ".OneElementActivity"));
        intent.putExtra("bundle_param_element", Element.formatParam(e.getType(), e.getId()));
        intent.putExtra(user ? "user_activity" : "one_element_start_fragment", tab);
        intent.putExtra("from_default", fromDefault);
        return launchActivity(activity, intent, "BA:openElementTab");
    }

    /**
     * Opens the element's (or user's) page on its info tab.
     */
    public static boolean openElementInfo(BaseActivity activity, Element e, boolean fromDefault) {
        if (e == null) return false;
        return openElementTab(activity, e, activity.getString(e.getType() == Element.TYPE_USER
                ? R.string.action_other_user_info : R.string.action_element_info), fromDefault);
    }

    /**
     * Opens the element's (or user's) page on its marks tab.
     */
    public static boolean openMarks(BaseActivity activity, Element e, boolean fromDefault) {
        if (e == null) return false;
        return openElementTab(activity, e, activity.getString(e.getType() == Element.TYPE_USER
                ? R.string.action_marks_with_user : R.string.action_element_marks), fromDefault);
    }

    /**
     * Opens a channel's (or user's) page on its feed.
     */
    public static boolean openChannel(BaseActivity activity, Element e) {
        if (e == null) return false;
        return openElementTab(activity, e, activity.getString(e.getType() == Element.TYPE_USER
                ? R.string.action_forum_with_user : R.string.action_element_forums), false);
    }

    /**
     * Opens the channel of a service (the one the services list keeps for it) on its feed; any
     * other element, its own feed.
     */
    public static boolean openForum(BaseActivity activity, Element e) {
        Element forum = e != null && e.getType() == Element.TYPE_SERVICE ? apps.AppRegistry.getForum(e) : null;
        return openChannel(activity, forum != null ? forum : e);
    }

    /**
     * The intent that opens an element's (or user's) feed at one message (ser, num; -1 none),
     * with an optional search text; fromPush marks a start from a notification.
     */
    public static Intent createForumIntent(Context context, int id, int type, boolean fromPush, String search,
                                           int serId, int numId) {
        if (context == null || id < 0 || type < 0) return null;
        boolean user = type == Element.TYPE_USER;
        Intent intent = new Intent().setClassName(context, context.getPackageName()
                + (user ? ".OtherUserActivity" : ".OneElementActivity"));
        intent.putExtra("bundle_param_element", Element.formatParam(type, id));
        intent.putExtra(user ? "user_activity" : "one_element_start_fragment", context.getString(user
                ? R.string.action_forum_with_user : R.string.action_element_forums));
        intent.putExtra("forum_msg_ser_id", serId);
        intent.putExtra("forum_msg_num_id", numId);
        intent.putExtra("forums_start_search_string", search == null ? "" : search);
        intent.putExtra("bundle_param_from_push", String.valueOf(fromPush));
        return intent;
    }

    /**
     * The page of an element: the user page (OtherUserActivity) for a user (type 2), else the
     * element page (OneElementActivity), with bundle_param_element "type:id" (as openElement); fromPush
     * and a search text for its messages are passed on when set. Null for a non-positive id.
     */
    public static Intent buildChatIntent(Context context, int id, int type, boolean fromPush, String search) {
        if (context == null || id <= 0) {
            return null;
        }
        Intent intent = new Intent().setClassName(context, context.getPackageName()
                + (type == Element.TYPE_USER ? ".OtherUserActivity" : ".OneElementActivity"));
        intent.putExtra("bundle_param_element", Element.formatParam(type, id));
        if (fromPush) {
            intent.putExtra("bundle_param_from_push", "true");
        }
        if (search != null && search.length() > 0) {
            intent.putExtra("messages_start_search_string", search);
        }
        return intent;
    }

    /**
     * Opens the marks tab of the element's page in a folder of its marks (folderId: a folder's
     * num_id, 0 the top).
     */
    public static boolean openLinkedElement(BaseActivity activity, Element element, int folderId, boolean fromDefault) {
        if (activity == null || element == null) return false;
        boolean user = element.getType() == Element.TYPE_USER;
        Intent intent = new Intent().setClassName(activity, activity.getPackageName()
                + (user ? ".OtherUserActivity" : ".OneElementActivity"));
        intent.putExtra("bundle_param_element", Element.formatParam(element.getType(), element.getId()));
        intent.putExtra(user ? "user_activity" : "one_element_start_fragment",
                activity.getString(user ? R.string.action_marks_with_user : R.string.action_element_marks));
        intent.putExtra("marks_folder_id", String.valueOf(Math.max(folderId, 0)));
        if (fromDefault) intent.putExtra("from_default", true);
        return launchActivity(activity, intent, "BA:openLinkedElement");
    }

    /**
     * A mark's reminder changed (mark serId:numId, kind 3, at = Unix seconds, 0 none): the system
     * alarm is set again for the next reminder due.
     */
    public void scheduleAlarm(int serId, int numId, int kind, long at) {
        Logger.debug("BA", String.format("scheduleAlarm mark=%d:%d kind=%d at=%d", serId, numId, kind, at));
        Alarmer.schedule();
    }

    /** The screen resumed last, the one the user works in. */
    private static java.lang.ref.WeakReference<BaseActivity> frontScreen = new java.lang.ref.WeakReference<>(null);

    /**
     * The handler of the screen resumed last (the sender of the changes it saves), or null.
     */
    public static Handler getFrontHandler() {
        BaseActivity screen = frontScreen.get();
        return screen != null ? screen.getHandler() : null;
    }

    /**
     * Makes the alarm icon swing (the ViewAnimations alarm animation), dropping any view animation
     * left on it.
     */
    public static void startAlarmAnimation(android.widget.ImageView icon) {
        if (icon == null) return;
        icon.clearAnimation();
        ViewAnimations.updateTarget(ViewAnimations.ANIMATION_VERBAL_NO, icon, true, "BA.alarm", null);
    }

    /**
     * Opens the element in its own screen; mode is the section the request comes from (for the
     * log). A note (type -10) opens in OneNoteActivity, unless this screen already shows it; other
     * elements open their page (openElement(activity, id, type)).
     */
    public boolean openElement(Element element, int mode) {
        if (element == null) return false;
        if (element.getType() != Element.TYPE_NOTE) return openElement(this, element.getId(), element.getType());
        String page = OneNoteActivity.formatNoteParam(element.getId());
        if (page.equals(getPageKey())) return false;
        Intent intent = new Intent(this, OneNoteActivity.class);
        intent.putExtra("note_id", element.getId());
        return launchActivity(this, intent, "BA:openElement>" + page + " mode=" + mode);
    }

    /**
     * Opens the element's web app (its description's app_name and app_url) in the in-app web
     * page; false when it has none or the page could not be started.
     */
    public static boolean openApplication(Element element, BaseActivity activity) {
        if (element == null || activity == null) return false;
        java.util.HashMap<String, String> described = util.ParamParser.parse(element.getProperty("EL_CONTENT", ""));
        String url = app.text.StringUtils.orDefault(described.get("app_url"), "");
        if (url.length() == 0) return false;
        String key = Element.formatParam(element.getType(), element.getId());
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + ".WebAppUrlActivity");
        intent.putExtra("web_app_title_param", app.text.StringUtils.orDefault(described.get("app_name"), "Сервис"));
        intent.putExtra("web_app_start_url_param", app.text.StringUtils.completeUrl(url));
        intent.putExtra("web_app_element_ids_param", key);
        intent.putExtra("web_app_tag_for_log_param", "portal_app" + key);
        return launchActivity(activity, intent, "BA:openApplication");
    }

    /**
     * Tells how many of the account's changes still wait to be sent to the server (mode 2: the
     * settings screen's account row). Shows nothing for a count of zero or less.
     */
    public static void openCountDialog(BaseActivity activity, int count, int mode) {
        if (!isAlive(activity) || count <= 0) {
            return;
        }
        Logger.debug("BA", "openCountDialog " + count + " mode " + mode);
        ru.talvovan.app_288000040891.utils.MessageDialog dialog = new ru.talvovan.app_288000040891.utils.MessageDialog("Неотправленные изменения",
                String.format("Ещё не отправлено на сервер изменений: %d. Они будут отправлены при следующем подключении.",
                        count), 0);
        DialogActivity.showDialog(activity, dialog, null, false);
    }

    /**
     * Opens the files tab of the element's page (a user's page for type 2) in the folder mode
     * (1 the element's files, 2 shared with the user, 3 the user's files, 7 my files); the URLs,
     * when given, pick the folder to start in; a service's are those of its area, on the area's
     * page (hasFileAccess). Returns false when it could not be started.
     */
    public static boolean openFiles(BaseActivity activity, Element element, int mode, String startUrl, String currentUrl) {
        if (element != null && element.getType() == Element.TYPE_SERVICE) {
            element = fileAreaOf(element.getDepartmentId(), element.getOrganizationId());
        }
        if (activity == null || element == null) return false;
        boolean user = element.getType() == Element.TYPE_USER;
        Intent intent = new Intent().setClassName(activity, activity.getPackageName()
                + (user ? ".OtherUserActivity" : ".OneElementActivity"));
        intent.putExtra("bundle_param_element", Element.serialize(element));
        intent.putExtra(user ? "user_activity" : "one_element_start_fragment",
                activity.getString(user ? R.string.action_public_files_with_user : R.string.action_element_public_files));
        intent.putExtra("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
        intent.putExtra("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.serialize(element));
        if (startUrl != null) intent.putExtra("WEBDAV_USER_PUBLIC_FILES_START_URL", startUrl);
        if (currentUrl != null) intent.putExtra("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", currentUrl);
        return launchActivity(activity, intent, "BA:openFiles");
    }

    /**
     * True when the element's page has a files tab: the account may open the element's own files
     * (isAccessible).
     */
    public static boolean isPublicFilesAllowed(int elementId, int categoryId) {
        return isAccessible(elementId, categoryId);
    }

    /**
     * True when the account may open the files of a service's area: its department's, or its
     * organisation's own.
     */
    public static boolean hasFileAccess(int departmentId, int organizationId) {
        Element area = fileAreaOf(departmentId, organizationId);
        return area != null && isAccessible(area.getId(), area.getType());
    }

    /**
     * The files area of a service: its organisation (type 1) when the service is the
     * organisation's own, else its department (type 10); null when the device does not know it.
     */
    private static Element fileAreaOf(int departmentId, int organizationId) {
        boolean org = app.element.FileAreaResolver.isOrganizationArea(organizationId, departmentId);
        return app.element.ElementFactory.getElement(org ? organizationId : departmentId,
                org ? app.element.FileAreaResolver.TYPE_ORGANIZATION : Element.TYPE_DEPARTMENT);
    }

    /**
     * True when the account may open the files of the element (id, type): a WebDAV server is set
     * and the element has a files area: a user, the root (the common files), or a department
     * (type 10, or a group the server calls "отдел") whose files the server marks as published.
     */
    public static boolean isAccessible(int id, int type) {
        if (id <= 0 || !app.animation.ConnectivityUtils.isPublicFilesEnabled()) return false;
        if (type == Element.TYPE_USER || app.element.FileAreaResolver.isCommonArea(type, id)) return true;
        Element element = app.element.ElementFactory.getElement(id, type);
        return element != null && element.getBooleanProperty(app.element.FileAreaResolver.getPublishFlagKey(), false)
                && (type == Element.TYPE_DEPARTMENT || element.getProperty("group_in_org_type", "").toLowerCase().equals("отдел"));
    }
}
