/*
 * Builds a user's info tab. onCreateView reads the element id from the arguments and keeps it only
 * for a user. It adds a button that switches a hosting OtherUserActivity to its messages tab, then
 * fills the rows through show(). onStart asks ServiceManager in the background to load that user.
 * handleMessage calls show() again when user data changes, so the rows always come from the
 * current ElementFactory element and the two MarkStore sets keyed by the user id.
 */
package app.marks;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.animation.BundleUtils;
import app.animation.Logger;
import app.element.BlacklistUser;
import app.element.ElementFactory;
import app.storage.MarkStore;
import app.text.StringUtils;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.OtherUserActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The info tab of a user's page: the picture, name and status the page header shows, and the
 * user's details (unique name, e-mail, contact, blacklist, attention mark, reminder).
 */
public class UserInfoFragment extends BaseFragment {
    /**
     * -1 means no user: onStart skips the load for any id <= 0, while the screen key and
     * description still format it.
     */
    private int userId = -1;
    private View layout;

    /**
     * The screen key of a user's info (NotificationResponseActivity).
     */
    public static String buildKey(int userId) {
        return "info=" + Element.formatParam(Element.TYPE_USER, userId);
    }

    @Override
    public String getScreenTag() {
        return buildKey(userId);
    }

    @Override
    public String getDescription() {
        return "UserInfoFragment>" + Element.formatParam(Element.TYPE_USER, userId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.element_info_layout, container, false);
        Bundle args = getArguments();
        // Without arguments an empty string is parsed; an id of another type leaves userId at -1.
        Logger.ElementId id = Element.parseId(args == null ? "" : BundleUtils.getString(args, "bundle_param_element", ""));
        userId = id.type == Element.TYPE_USER ? id.id : -1;
        LinearLayout actions = layout.findViewById(R.id.infoActions);
        Button write = new Button(getContext());
        write.setText("Написать сообщение");
        write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OtherUserActivity) ((OtherUserActivity) getActivity()).switchToMessagesTab();
            }
        });
        actions.addView(write);
        show();
        cacheView(layout);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The final copy lets the Runnable capture the id as it was when the tab started.
        final int user = userId;
        if (user <= 0) return;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.loadUser(user);
            }
        });
    }

    private void show() {
        if (layout == null) return;
        Element e = ElementFactory.getElement(userId, Element.TYPE_USER);
        LinearLayout rows = ElementInfoFragment.showHeader(layout, e);
        // The header is filled before this check, so it is drawn even when no element is known;
        // the detail rows need one.
        if (e == null) return;
        String uniq = e.getProperty("uniqname", "");
        if (uniq.length() > 0) ElementInfoFragment.addRow(rows, "Уникальное имя", "@" + uniq);
        ElementInfoFragment.addRow(rows, "E-mail", e.getProperty("email", ""));
        ElementInfoFragment.addRow(rows, "В контактах", e instanceof BlacklistUser && ((BlacklistUser) e).isInContacts() ? "да" : "нет");
        ElementInfoFragment.addRow(rows, "В черном списке", "1".equals(e.getProperty("blocked", "0")) ? "да" : "нет");
        // The attention value is "flag;escaped comment": the flag token is skipped and the rest
        // unescaped, so "1;a&#59;b" shows "a;b", while "1;" shows "установлена".
        String att = MarkStore.forSubtype(app.core.MessageCodes.subtype(3, 37)).get(String.valueOf(userId), "");
        if (att.length() > 0) {
            StringUtils.Tokenizer t = new StringUtils.Tokenizer(att);
            t.nextToken(';');
            ElementInfoFragment.addRow(rows, "Пометка", StringUtils.orDefault(StringUtils.unescape(t.rest()), "установлена"));
        }
        // A missing or non-numeric reminder parses to 0 before conversion; the row appears only
        // when the converted time is positive.
        long at = Logger.toUnixSeconds(StringUtils.parseLongOr(MarkStore.forSubtype(app.core.MessageCodes.subtype(3, 36))
                .get(String.valueOf(userId), ""), 0));
        if (at > 0) ElementInfoFragment.addRow(rows, "Напоминание", StringUtils.formatDateTime(at));
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        // Code 3 redraws for this user or, with arg2 0, for any user; code 66 always redraws.
        // Returning false leaves the message unconsumed.
        if ((msg.what == 3 && msg.arg1 == Element.TYPE_USER && (msg.arg2 == userId || msg.arg2 == 0)) || msg.what == 66) show();
        return false;
    }
}
