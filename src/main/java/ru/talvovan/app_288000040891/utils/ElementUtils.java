package ru.talvovan.app_288000040891.utils;

import android.widget.Toast;

import app.element.ElementFactory;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.DialogActivity;

/**
 * What the account does about another user: the blacklist and complaints.
 */
public class ElementUtils {

    /**
     * True when the account blocked the user (the user's "blocked" property).
     */
    public static boolean isBlacklisted(int userId) {
        return getBlacklistState(userId) == 1;
    }

    /**
     * 0 not in the account's blacklist, 1 in it, -1 unknown user.
     */
    public static int getBlacklistState(int userId) {
        Element user = ElementFactory.getElement(userId, Element.TYPE_USER);
        if (user == null) return -1;
        return "1".equals(user.getProperty("blocked", "0")) ? 1 : 0;
    }

    /**
     * Adds the user to the blacklist or takes the user out (on the connection's thread).
     */
    public static void setBlacklisted(final int userId, final boolean blocked) {
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.setBlacklisted(userId, blocked);
            }
        });
    }

    /**
     * Sends a complaint about the user (reason: its category, e.g. "ms_user"), after the user
     * confirms when confirm is set; onSent runs on the main thread once the server took it.
     */
    public static void reportUser(final BaseActivity activity, final Element user, boolean confirm, final Runnable onSent,
                                  final String reason) {
        if (user == null) return;
        final Runnable send = new Runnable() {
            @Override
            public void run() {
                ServiceManager.post(new Runnable() {
                    @Override
                    public void run() {
                        final boolean ok = ServiceManager.complain(user, reason);
                        BaseActivity.runOnUi(activity, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, ok ? "Жалоба отправлена" : "Жалоба не отправлена: "
                                        + ServiceManager.getLastError(), Toast.LENGTH_SHORT).show();
                                if (ok && onSent != null) onSent.run();
                            }
                        });
                    }
                });
            }
        };
        if (!confirm) {
            send.run();
            return;
        }
        MessageDialog dialog = new MessageDialog("Пользователь", "Пожаловаться на пользователя «"
                + user.displayName() + "»?", MessageDialog.BUTTON_YES, MessageDialog.BUTTON_NO);
        DialogActivity.showDialog(activity, dialog, new MessageDialog.AlertDialogListener() {
            @Override
            public void onDialogResult(MessageDialog d, int result) {
                if (result == MessageDialog.BUTTON_YES) send.run();
            }
        }, false);
    }
}
