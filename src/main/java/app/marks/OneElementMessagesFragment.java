/*
 * Shows the messages screen for one element, identified by a position pair that bindViews reads
 * from a bundle under "bundle_param_element" and saveState writes back under the same key.
 * onCreateView inflates the layout, caches it and binds the views. The bound views and the
 * expanded flag are then shared with the live-status runnable. onResume and onConfigurationChanged
 * re-render the live-status panel, and onStop resets it to collapsed. The position pair also forms
 * the screen tag and the description string.
 */
package app.marks;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.LiveStatusPanel;
import app.animation.ViewUtils;
import app.about.FontSettings;
import model.Element;
import app.animation.Logger;
import ru.talvovan.app_288000040891.R;

/**
 * Экран сообщений одного элемента с панелью live-статуса.
 */
public class OneElementMessagesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Both positions stay -1 until a bundle supplies an element, and -1 then shows up in the
     * screen tag as "-1:-1=messages".
     */
    private int elementPosition = -1;
    private int elementSubPosition = -1;
    private ScrollView liveStatusScrollView;
    private LinearLayout liveStatusLayout;
    private TextView liveStatusText;
    private RelativeLayout liveStatusBtnLayout;
    private ImageView liveStatusBtnImg;
    /**
     * Shared by the render runnable and the toggle listener, and passed into
     * LiveStatusPanel.render as the requested state on each pass.
     */
    private boolean liveStatusExpanded = false;
    /**
     * Set by bindViews and cleared by onCreateView before a fresh inflate, so binding happens once
     * per inflated layout.
     */
    private boolean viewsBound = false;
    /**
     * Created lazily by updateLiveStatus and reused for every later update, so all renders go
     * through this one runnable.
     */
    public Runnable liveStatusUpdater = null;

    private String getLiveStatusText() {
        return null;
    }

    /**
     * For example, elPos 3 and elSubPos 1 give "3:1=messages", and getScreenTag returns this as
     * the fragment's key.
     */
    public static String buildMessagesKey(int elPos, int elSubPos) {
        return String.format("%d:%d=messages", elPos, elSubPos);
    }

    /**
     * Re-renders the panel from the current screen size and expansion state, but posts nothing
     * until bindViews has set liveStatusLayout.
     */
    private void updateLiveStatus() {
        if (liveStatusUpdater == null) {
            liveStatusUpdater = new Runnable() {
                @Override
                public void run() {
                    String liveStatusStr = getLiveStatusText();
                    // Horizontal padding of 10 dp, converted to pixels for the current display.
                    int padding = ViewUtils.dpToPx(10.0F, getActivity());
                    Point screenSize = getScreenSize();
                    int windowWidth = screenSize.x;
                    // The panel may use at most half the screen height, so a 1920-pixel-tall
                    // screen caps it at 960 pixels.
                    int maxLiveStatusHeight = screenSize.y / 2;
                    SpannableStringBuilder ssb = null;
                    // A null text leaves ssb null, and render then receives null as the content.
                    if (liveStatusStr != null) {
                        ssb = new SpannableStringBuilder(liveStatusStr);
                    }
                    LiveStatusPanel.RenderResult res = LiveStatusPanel.render(
                            liveStatusScrollView,
                            liveStatusLayout,
                            liveStatusText,
                            liveStatusBtnLayout,
                            liveStatusBtnImg,
                            ssb,
                            true,
                            windowWidth,
                            maxLiveStatusHeight,
                            padding,
                            liveStatusExpanded,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each tap flips the flag and renders again, so the panel
                                    // toggles between collapsed and expanded.
                                    liveStatusExpanded = !liveStatusExpanded;
                                    updateLiveStatus();
                                }
                            }
                    );
                    // The renderer's answer overrides the requested state, and collapseRequired
                    // forces it back to collapsed even when render reported it expanded.
                    liveStatusExpanded = res.expanded;
                    if (res.collapseRequired) {
                        liveStatusExpanded = false;
                    }
                }
            };
        }
        if (liveStatusLayout != null) {
            // Posting to the view's queue delays the render until the current UI callback
            // finishes, and runOnUi then runs the shared runnable for this fragment.
            liveStatusLayout.post(new Runnable() {
                @Override
                public void run() {
                    ru.talvovan.app_288000040891.BaseActivity.runOnUi(
                            OneElementMessagesFragment.this, liveStatusUpdater);
                }
            });
        }
    }

    public void bindViews(View layout, Bundle savedInstanceState) {
        // Guards against binding twice, and a null layout leaves every field untouched with
        // viewsBound still false.
        if (viewsBound) return;
        if (layout == null) return;
        Logger.ElementId el = null;
        // Positions are reset first, so a missing bundle leaves both at -1 rather than keeping
        // stale values.
        elementSubPosition = -1;
        elementPosition = -1;
        Bundle bundle = resolveBundle(savedInstanceState);
        if (bundle != null) {
            String elementStr = BundleUtils.getString(bundle, "bundle_param_element", "");
            // The type of the parsed id becomes the position and its id becomes the sub-position.
            el = Element.parseId(elementStr);
            elementPosition = el.type;
            elementSubPosition = el.id;
        }
        LinearLayout oneElementNoMessagesCaptionViewLayout = (LinearLayout) layout.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        TextView oneElementNoMessagesCaptionViewView = (TextView) layout.findViewById(R.id.oneElementNoMessagesCaptionView);
        int tsz;
        ViewUtils.applyTextStyle(oneElementNoMessagesCaptionViewView, getMainActivity());
        ViewUtils.setFont(oneElementNoMessagesCaptionViewView, FontSettings.getTextFont());
        oneElementNoMessagesCaptionViewView.setIncludeFontPadding(false);
        ViewUtils.applyTextColor(oneElementNoMessagesCaptionViewView, getMainActivity());
        tsz = (int) oneElementNoMessagesCaptionViewView.getTextSize();
        // Padding on every side equals the text size in pixels, so a 42-pixel text gives 42 pixels
        // of padding each way.
        oneElementNoMessagesCaptionViewLayout.setPadding(tsz, tsz, tsz, tsz);
        oneElementNoMessagesCaptionViewLayout.setBackground(null);
        oneElementNoMessagesCaptionViewView.setText("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b");
        // The caption is styled and filled but starts hidden.
        oneElementNoMessagesCaptionViewLayout.setVisibility(View.GONE);
        liveStatusScrollView = (ScrollView) layout.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        liveStatusLayout = (LinearLayout) layout.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        liveStatusText = (TextView) layout.findViewById(R.id.oneElementMessagesLiveStatusText);
        ViewUtils.applyLiveStatusStyle(liveStatusText);
        liveStatusBtnLayout = (RelativeLayout) layout.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        liveStatusBtnImg = (ImageView) layout.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);
        // The panel starts hidden, and rendering in updateLiveStatus decides its later state.
        if (liveStatusLayout != null) {
            liveStatusLayout.setVisibility(View.GONE);
        }
        viewsBound = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyResult(getTag());
        // Rendering on each resume refreshes the panel when the fragment returns to the
        // foreground.
        updateLiveStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
        notifyResult(getTag());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Collapsing on stop means the panel reappears collapsed on the next resume.
        liveStatusExpanded = false;
    }

    @Override
    public void saveState(Bundle bundle) {
        if (bundle == null) return;
        try {
            // Writes the same key that bindViews reads, so a restored fragment gets back the same
            // element. Any exception is swallowed and saving just stops.
            BundleUtils.putString(bundle, "bundle_param_element", Element.formatParam(elementPosition, elementSubPosition));
        } catch (Exception ex) {
        }
    }

    @Override
    public String getScreenTag() {
        return buildMessagesKey(elementPosition, elementSubPosition);
    }

    @Override
    public String getDescription() {
        return String.format("OneElementMessagesFragment>%s",
                String.format("element=%d:%d", elementPosition, elementSubPosition));
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }

        int kind = msg.what;

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final long t1 = Logger.trace("OEMF.onActivityCreated>", 0L);
        Logger.trace("OEMF.onActivityCreated<", t1);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen size changes on rotation, so the panel's width and half-height cap are
        // recomputed.
        updateLiveStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and binds only when no view is cached, and viewsBound is cleared first so
        // bindViews accepts the new layout.
        if (getCachedView() == null) {
            View layoutView = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);
            viewsBound = false;
            cacheView(layoutView);
            bindViews(layoutView, savedInstanceState);
        } else {
            // With a view already cached, the cache is removed and whatever getCachedView then
            // returns is handed back.
            removeCachedView();
        }
        return getCachedView();
    }
}
