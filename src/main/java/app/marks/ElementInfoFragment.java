/*
 * Shows an element's info page: a header with picture, title and status, then label and value rows
 * from its stored properties, and buttons for the feed tab, writing a message and adding material.
 * onCreateView parses the element's type and id from the "bundle_param_element" argument. onStart
 * posts a details load for channels and services. show redraws from ElementFactory when a matching
 * message 3 arrives or the tab becomes visible again. showHeader and addRow are package-level
 * helpers that work on any element_info_layout.
 */
package app.marks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.about.ElementTabsController;
import app.about.FontSettings;
import app.access.AccessChecker;
import app.access.CounterUtils;
import app.animation.BundleUtils;
import app.animation.Logger;
import app.animation.ViewUtils;
import app.element.ElementFactory;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.OneElementActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The info tab of a channel's (element's) page: the picture, name and description the header
 * shows, the members, subscription and unread messages, and the ways to write into it.
 */
public class ElementInfoFragment extends BaseFragment {
    /**
     * -1 means not yet parsed; getScreenTag and getDescription called before onCreateView format
     * these values.
     */
    private int elementType = -1, elementId = -1;
    private View layout;

    /**
     * The screen key of an element's info (NotificationResponseActivity).
     */
    public static String buildKey(int type, int id) {
        return "info=" + Element.formatParam(type, id);
    }

    @Override
    public String getScreenTag() {
        return buildKey(elementType, elementId);
    }

    @Override
    public String getDescription() {
        return "ElementInfoFragment>" + Element.formatParam(elementType, elementId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.element_info_layout, container, false);
        Bundle args = getArguments();
        // A missing arguments bundle or key is passed to parseId as an empty string.
        Logger.ElementId id = Element.parseId(args == null ? "" : BundleUtils.getString(args, "bundle_param_element", ""));
        elementType = id.type;
        elementId = id.id;
        LinearLayout actions = layout.findViewById(R.id.infoActions);
        addAction(actions, "Лента", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OneElementActivity) ((OneElementActivity) getActivity()).switchToForumsTab();
            }
        });
        addAction(actions, "Написать сообщение", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the message editor with forum_action_type set to 0.
                start(".OneForumMessageActivity", "forum_action_type", 0);
            }
        });
        addAction(actions, "Добавить материал", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null key adds no extra beyond the element ones.
                start(".AddTalvovanMaterialActivity", null, 0);
            }
        });
        show();
        cacheView(layout);
        return layout;
    }

    private void addAction(LinearLayout actions, String title, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(title);
        button.setOnClickListener(listener);
        actions.addView(button);
    }

    private void start(String activityName, String key, int value) {
        BaseActivity activity = getMainActivity();
        // A detached fragment launches nothing.
        if (activity == null) return;
        // activityName starts with a dot and is appended to the package name, e.g.
        // ".OneForumMessageActivity" becomes that class inside the app's package.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + activityName);
        // The element is passed both as one formatted param and as separate type and id extras.
        intent.putExtra("bundle_param_element", Element.formatParam(elementType, elementId));
        intent.putExtra("ELEMENT_TO_POST_CAT_ID", elementType);
        intent.putExtra("ELEMENT_TO_POST_EL_ID", elementId);
        if (key != null) intent.putExtra(key, value);
        BaseActivity.launchActivity(activity, intent, "info:" + activityName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so each return to the page requests fresh details.
        load();
    }

    /** Fetches the channel's or service's details; a change announced (message 3) shows them
     * again, as the one who announced it has stored it. */
    private void load() {
        // Copied into finals so the posted runnable uses the values current at posting time.
        final int type = elementType;
        final int id = elementId;
        // Only channels and services with a positive id are fetched; users and unparsed ids (-1)
        // are skipped.
        if ((type != Element.TYPE_CHANNEL && type != Element.TYPE_SERVICE) || id <= 0) return;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.loadElement(type, id);
            }
        });
    }

    private void show() {
        // handleMessage or onVisibilityChanged may call show before the view exists.
        if (layout == null) return;
        Element e = ElementFactory.getElement(elementId, elementType);
        // The header is drawn even for a null element, and its rows are emptied; the rows then
        // stay empty.
        LinearLayout rows = showHeader(layout, e);
        if (e == null) return;
        // addRow drops empty values, so a missing description or member count produces no row.
        addRow(rows, "Описание", e.getProperty("description", ""));
        addRow(rows, "Участников", e.getProperty("members", ""));
        String uniq = e.getProperty("uniqname", "");
        if (uniq.length() > 0) addRow(rows, "Уникальное имя", "@" + uniq);
        // This row always appears; any value but "1", including the default "0", reads as not
        // subscribed.
        addRow(rows, "Подписка", "1".equals(e.getProperty("subscribed", "0")) ? "вы подписаны" : "вы не подписаны");
        if (AccessChecker.isJoined(e)) addRow(rows, "Участие", "вы участник");
        // Always shown, even at 0, because String.valueOf never yields an empty string.
        addRow(rows, "Новых сообщений", String.valueOf(CounterUtils.getUnreadCount(e)));
    }

    /**
     * Shows the element's picture, title and status in an info layout (element_info_layout, also
     * UserInfoFragment's); returns its rows, emptied.
     */
    static LinearLayout showHeader(View layout, Element e) {
        ((ImageView) layout.findViewById(R.id.infoImage)).setImageDrawable(Element.getIcon(e));
        TextView title = layout.findViewById(R.id.infoTitle);
        ViewUtils.setTextSize(title, FontSettings.getTitleTextSize());
        title.setText(ElementTabsController.getElementTitle(e));
        ((TextView) layout.findViewById(R.id.infoStatus)).setText(ElementTabsController.getElementStatus(e).text);
        LinearLayout rows = layout.findViewById(R.id.infoRows);
        // Clearing the rows lets show rebuild them on every call without duplicating them.
        rows.removeAllViews();
        return rows;
    }

    /** Adds a "label: value" row to an info layout's rows; an empty value adds none. */
    static void addRow(LinearLayout rows, String label, String value) {
        if (value == null || value.length() == 0) return;
        TextView row = new TextView(rows.getContext());
        row.setText(label + ": " + value);
        ViewUtils.setTextSize(row, FontSettings.getTextSize());
        // The 4dp vertical padding is converted to pixels for the device's density.
        int pad = ViewUtils.dpToPx(4f, rows.getContext());
        row.setPadding(0, pad, 0, pad);
        rows.addView(row);
    }

    /** Selected again: shows what was stored while another tab showed (a hidden tab hears no messages). */
    @Override
    public void onVisibilityChanged() {
        show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        // arg2 of 0 refreshes every element of this type; otherwise only this element's id
        // matches.
        if (msg.what == 3 && msg.arg1 == elementType && (msg.arg2 == elementId || msg.arg2 == 0)) show();
        return false;
    }
}
