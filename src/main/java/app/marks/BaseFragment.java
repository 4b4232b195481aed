/*
 * Shared base for the app's fragments, adding lifecycle bookkeeping on top of the support
 * Fragment. Start and pause re-register and unregister the fragment's ListenerRegistry entries,
 * resume and pause add and remove pending runnables with ActivityMessenger, and each lifecycle
 * step reports the active state to a hosting BaseActivity. A global layout listener on the
 * fragment's root view infers soft keyboard show and hide from height changes and calls
 * overridable hooks. The class also holds the inflated view weakly for reuse, replays a bundle
 * given through setSavedArgs on the next resume, and answers handler messages of kind 20 addressed
 * to its instance tag.
 */
package app.marks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.animation.ActivityMessenger;
import app.animation.AnimationTracker;
import app.animation.DisplayUtils;
import app.animation.ListenerRegistry;
import app.animation.Logger;
import app.animation.TempFileCleaner;
import app.animation.ViewUtils;
import model.Element;
import app.platform.PlatformUtils;

import ru.talvovan.app_288000040891.ApplicationCustom;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.NotificationResponseActivity;

public class BaseFragment extends Fragment implements Handler.Callback {
    /**
     * Invoked by runFinishCallback if one has been set.
     */
    public static interface OnCompleteListener {

        public void onComplete();

    }

    /**
     * Receives the string passed to notifyResult.
     */
    public static interface OnResultListener {
        public void onResult(String str);
    }

    /**
     * When true, pause and stop leave the fragment marked active with the host activity.
     */
    protected boolean keepVisible = false;
    /**
     * Last keyboard state seen by the layout listener. It is reset to false on pause and stop, so
     * the next layout pass starts from hidden.
     */
    public boolean keyboardVisible = false;
    /**
     * Set in onViewCreated and cleared in onDestroyView; the keyboard listener measures this view
     * and is attached to its tree observer.
     */
    private View rootView = null;
    public boolean resumed = false;
    /**
     * When false, onStart and onResume skip the notification handling call; notificationFlag is
     * passed through to that call.
     */
    public boolean notificationsEnabled = true;
    public boolean notificationFlag = true;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    /**
     * Created lazily by registerElement and kept across cycles, so the same registrations are
     * dropped on each pause and re-added on each start.
     */
    private Set<ListenerRegistry.MarksRegistration> marksListeners;
    private Set<ListenerRegistry.FilterRegistration> filterListeners;
    private ArrayList<Pair<Integer, Runnable>> pendingActions = null;
    /**
     * Maps a token id to a set of objects and is filled by updatePendingToken. onPause hands it to
     * BaseActivity.releaseAnimations and then drops it, so a later update starts a new map.
     */
    private HashMap<Integer, HashSet<Object>> pendingTokens = null;
    /**
     * A weak reference does not keep the cached view alive by itself; onDestroyView also clears
     * it, after which getCachedView returns null.
     */
    private WeakReference<View> viewRef = null;
    private OnResultListener messageCallback = null;
    private OnCompleteListener finishCallback = null;
    private boolean isPaused = false;
    private boolean skipKeyboardHide = false;
    /**
     * Bundle given through setSavedArgs. It is passed to restoreState on the next resume and then
     * cleared, so it is applied once.
     */
    private Bundle savedArgs = null;

    /**
     * Result of loadState in onCreate; false when the fragment is created without saved state.
     */
    private boolean hasLoadedState = false;

    private void clearSavedArgs(){
        this.savedArgs = null;
    }

    /**
     * Null gives a fixed marker string; a BaseFragment is described by getDescription and any
     * other fragment by toString.
     */
    public static String describeFragment(Fragment fragment) {
        if (fragment == null) {
            return "fragment_is_null";
        }

        return fragment instanceof BaseFragment ? ((BaseFragment)fragment).getDescription() : fragment.toString();
    }

    private void updateLayoutListener(boolean isShow) {

        // The listener is created once and reused, so the same instance can later be removed from
        // the observer it was added to.
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {


                    if( rootView!=null ) {
                        // Compares the window's root height with this fragment's view height, a
                        // gap that grows when the keyboard resizes the view. If the threshold were
                        // 525 pixels, a root of 2000 and a view of 1200 would give a gap of 800,
                        // and the keyboard would count as shown.
                        int screenHeight = rootView.getRootView().getHeight();
                        int heightDiff = screenHeight - rootView.getHeight();

                        // A height difference above 200dp means the soft keyboard is shown
                        if (heightDiff > ViewUtils.dpToPx(200.0F, ApplicationCustom.getContext() ) ) {
                            // The hooks fire only on a change of state; repeated layout passes in
                            // the same state return early.
                            if (keyboardVisible == true) {
                                return;
                            }
                            onKeyboardShown(heightDiff);
                            keyboardVisible = true;

                        } else {
                            if (keyboardVisible == false) {
                                return;
                            }
                            onKeyboardHidden(heightDiff);
                            keyboardVisible = false;
                        }
                    }
                }
            };
        }

        // isShow true attaches the listener and false detaches it. Below API 16 only the older
        // removeGlobalOnLayoutListener method exists.
        if (rootView != null && layoutListener != null) {
                if (isShow) {
                    rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                } else {
                    if (PlatformUtils.isApiAtLeast(16)) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    } else {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                    }

                }

        }
    }


    @Override
    public void onPause() {
        // The fragment is marked inactive, pending runnables are withdrawn, tokens released and
        // registrations undone before the keyboard is hidden and the layout listener detached.
        this.isPaused = true;
        Logger.record("EVENT", new StringBuilder("onPause:").append(this).toString());
        resumed = false;
        if (!keepVisible) {
            setActiveState(false);
        }
        runPendingActions(false);
        BaseActivity.releaseAnimations(pendingTokens, "bf.onpause");
        pendingTokens = null;

        if (marksListeners != null) {
            for (ListenerRegistry.MarksRegistration registration : marksListeners) {
                if (registration != null) {
                    ListenerRegistry.unregister(registration.element, registration.id, -1);
                }
            }
        }

        if (filterListeners != null) {
            for (ListenerRegistry.FilterRegistration registration: filterListeners) {
                if (registration != null) {
                    ListenerRegistry.unregisterFilter(registration.getElement(), registration.id, registration.tag);
                }
            }
        }

       hideKeyboard();

        // Tells the onStop that follows not to hide the keyboard a second time; onStop clears the
        // flag after one use.
        skipKeyboardHide = true;

        // Temporary files are grouped by the instance tag, which is this fragment's toString.
        TempFileCleaner.clean(getInstanceTag());

        // Calls the result hook with false, the same value that a null message of kind 20
        // produces.
        this.onMessageResult(false);

        keyboardVisible = false;
        updateLayoutListener(false);

        super.onPause();
    }

    @Override
    public void onResume() {
        this.isPaused = false;
        Logger.record("EVENT", new StringBuilder("onResume:").append(this).toString());
        super.onResume();
        PlatformUtils.refresh();
        // A bundle given through setSavedArgs is applied once and then cleared; with none set,
        // restoreState receives null.
        this.restoreState(this.savedArgs);
        this.clearSavedArgs();
        if (notificationsEnabled)
            NotificationResponseActivity.handleNotification(this.getScreenTag(), this.notificationFlag);
        resumed = true;
        AnimationTracker.reset();
        this.setActiveState(true);
        // Re-adds each pending runnable to ActivityMessenger under its token, mirroring the
        // removal in onPause.
        runPendingActions(true);

        // Reattaches the keyboard listener that pause detached.
        updateLayoutListener(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveState runs after the framework has written its own state, and any exception it
        // throws is caught so saving continues.
        try {
            Logger.debug("BF", new StringBuilder().append(this.toString()).append(">save_state").toString());
            this.saveState(outState);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        this.isPaused = false;
        Logger.record("EVENT", new StringBuilder("onStart:").append(this).toString());
        super.onStart();
        if (notificationsEnabled)
            NotificationResponseActivity.handleNotification(this.getScreenTag(), notificationFlag);
        AnimationTracker.reset();

        // Re-registers the entries that onPause unregistered, so the registrations are live only
        // between start and pause.
        if (marksListeners != null) {
            for (ListenerRegistry.MarksRegistration registration : marksListeners) {
                if (registration != null) {
                    ListenerRegistry.register(registration.element, registration.id);
                }
            }
        }

        if (filterListeners != null) {
            for (ListenerRegistry.FilterRegistration registration: filterListeners) {
                if (registration != null) {
                    ListenerRegistry.registerFilter(registration.getElement(), registration.id, registration.tag);
                }
            }
        }

        this.setActiveState(true);
    }

    @Override
    public void onStop() {
        this.isPaused = true;
        Logger.record("EVENT", new StringBuilder("onStop:").append(this).toString());
        if (!keepVisible) {
            this.setActiveState(false);
        }

        // After a pause the keyboard is already hidden, so this stop skips hiding it once; a stop
        // without that preceding pause hides it here.
        if( skipKeyboardHide == true ) {
            skipKeyboardHide = false;
        }
        else {
            hideKeyboard();
        }
        keyboardVisible = false;
        updateLayoutListener(false);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Stored before the listener is attached, because updateLayoutListener does nothing while
        // rootView is null.
        rootView = view;
        super.onViewCreated(view, savedInstanceState);

        updateLayoutListener(true);
    }

    /**
     * Each call adds a new registration object, which takes effect with ListenerRegistry only on
     * the next onStart, not at once.
     */
    protected void registerElement(Element element, int instanceId) {
        if (marksListeners == null) {
            marksListeners = new HashSet<ListenerRegistry.MarksRegistration>();
        }

        ListenerRegistry.MarksRegistration reg = new ListenerRegistry.MarksRegistration(element, instanceId, 0L, -1);
        marksListeners.add(reg);
    }

    public void onKeyboardShown(int height) {
    }

    public void onKeyboardHidden(int height) {

    }

    /**
     * Hook called from onCreate only with a non-null bundle; its return value is stored in
     * hasLoadedState.
     */
    public boolean loadState(Bundle args) {
        return false;
    }

    /**
     * Hook called from onSaveInstanceState.
     */
    public void saveState(Bundle bundle) {
    }

    protected void restoreState(Bundle args) {

    }

    /**
     * Defaults to the simple class name; passed to the notification handler on start and resume.
     */
    public String getScreenTag() {
        return getClass().getSimpleName();
    }

    /**
     * Falls back to a point of 0 by 0 if reading the display size throws.
     */
    public Point getScreenSize() {
        try {
            return DisplayUtils.getScreenSize(this.getActivity());
        } catch (Exception e) {
            Logger.logException(e);
        }

        return new Point(0, 0);
    }

    public String getDescription() {
        return toString();
    }

    /**
     * Null when there is no activity or when it is not a BaseActivity.
     */
    public Handler getHandler() {
        return (getActivity() instanceof BaseActivity) ? ((BaseActivity) getActivity()).getHandler() : null;
    }

    /**
     * Identifies this instance for message routing and temporary file cleanup.
     */
    public String getInstanceTag() {
        return this.toString();
    }

    public BaseActivity getMainActivity() {
        BaseActivity result = null;

        FragmentActivity activity = getActivity();

        if (activity == null) {
            result = null;
        } else if (activity instanceof BaseActivity) {
            result = (BaseActivity) activity;
        }

        return result;
    }

    /**
     * A given bundle wins; only null falls back to the fragment arguments, which may themselves be
     * null.
     */
    public Bundle resolveBundle(Bundle bundle) {
        return bundle == null ? getArguments() : bundle;
    }

    public View getCachedView() {
        return this.viewRef == null ? null : (View) this.viewRef.get();
    }

    public boolean canHandleBack() {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Result message addressed to a fragment by its instance tag
            case 20: {
                // A null payload is not consumed but still calls the result hook with false.
                if (msg.obj == null) {
                    onMessageResult(false);
                    return false;
                }
                // Consumed only when the payload is a string equal to this fragment's tag. arg2 0
                // means success, so an arg2 of 1 gives onMessageResult(false).
                if (msg.obj instanceof String && ((String) msg.obj).equals(this.getInstanceTag())) {
                    onMessageResult(msg.arg2 == 0);
                    return true;
                } else {
                    return false;
                }
            }
            default:
                return false;
        }
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if( activity == null ){
            return;
        }

        // The keyboard is hidden through the window token of the focused view; with no focused
        // view nothing happens.
        View focussedView = activity.getCurrentFocus();
        if (focussedView != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focussedView.getWindowToken(),
                    0);
        }

    }

    public void runFinishCallback() {
        if (finishCallback != null) {
            finishCallback.onComplete();
        }

    }

    public void onVisibilityChanged() {

    }

    public void notifyResult(String tag) {
        if (messageCallback != null) {
            messageCallback.onResult(tag);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        hasLoadedState = false;
        if (bundle != null) {
            Logger.debug("BF", new StringBuilder().append(this.toString()).append(">load_state").toString());
            hasLoadedState = loadState(bundle);
        }
    }

    /**
     * Detaches the cached view so onCreateView can return it again; removeAllViews empties the
     * whole parent. A failure is logged, not thrown.
     */
    public void removeCachedView() {
        try {
            View totalView = getCachedView();
            if (totalView == null) {
                return;
            }
            ViewGroup parent = (ViewGroup) totalView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        } catch (Exception e) {
            Logger.logException(e);
            Logger.warn("BFRAGM", new StringBuilder(this.toString()).append(" invalidateTotalView e=").append(e.getMessage()).toString());
        }
    }

    /**
     * Only a BaseActivity host is told; any other host is left alone.
     */
    public void setActiveState(boolean active) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setFragmentActive(this, active);
        }
    }

    // Setter for callback
    public void setFinishCallback(OnCompleteListener finishCallback) {
        this.finishCallback = finishCallback;
    }

    public void setMessageCallback(OnResultListener messageCallback) {
        this.messageCallback = messageCallback;
    }

    public void setSavedArgs(Bundle bundle) {
        this.savedArgs = bundle;
    }

    public void cacheView(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public void onMessageResult(boolean success) {

    }

    /**
     * Null objects are ignored. The set for the token is fetched or created, changed, and stored
     * back, so removing the last object leaves an empty set under that token.
     */
    public void updatePendingToken(int token, Object object, boolean add) {
        if (object == null) {
            return;
        }

        if (pendingTokens == null) {
            pendingTokens = new HashMap<Integer, HashSet<Object>>();
        }

        HashSet<Object> holder = pendingTokens.get(token);
        if (holder == null) {
            holder = new HashSet<Object>();
        }

        // Changes to the set and the map are made while holding the map's lock.
        if (pendingTokens != null) {
            synchronized (pendingTokens) {
                if (add) {
                    holder.add(object);
                } else {
                    holder.remove(object);
                }

                pendingTokens.put(token, holder);
            }
        }
    }

    /**
     * true adds and false removes each pair's runnable under its token with ActivityMessenger.
     * Null pairs are skipped, and a null or empty list does nothing.
     */
    public void runPendingActions(boolean add) {
        if (pendingActions == null || pendingActions.size() == 0) {
            return;
        }

        Iterator<Pair<Integer, Runnable>> iterator = pendingActions.iterator();
        if (iterator == null) {
            return;
        }
        while (iterator.hasNext()) {
            Pair<Integer, Runnable> pair = iterator.next();
            if (pair != null) {
                int token = pair.first;
                Runnable action = pair.second;
                if (add) {
                    ActivityMessenger.addRunnable(token, action);
                } else {
                    ActivityMessenger.removeRunnable(token, action);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {

        // Clearing both references makes the next onCreateView inflate anew and stops the keyboard
        // listener from measuring a destroyed view.
        this.viewRef = null;
        this.rootView = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
