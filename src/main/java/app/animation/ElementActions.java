package app.animation;

import android.widget.Toast;

import org.json.JSONObject;

import apps.AppRegistry;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.utils.MessageDialog;

/**
 * What the user does to an element on the server: add it to or remove it from the account's
 * services, subscribe to or leave a channel. Requests run on the connection's thread; the result
 * is announced (message 3 with the element's type and id) and, with notify set, shown as a toast.
 */
public class ElementActions {
    private static final String TAG = "ELACT";

    /**
     * Removes the element from the account's services; with confirm set, after the user agrees
     * (caption is the dialog's and the toast's title).
     */
    public static void remove(final Element element, final BaseActivity activity, boolean confirm, final String caption,
                              final boolean notify) {
        if (element == null) {
            Logger.warn(TAG, "remove: no element");
            return;
        }
        if (confirm) {
            DialogActivity.showDialog(activity, new MessageDialog(caption, "Удалить сервис?", MessageDialog.BUTTON_YES,
                    MessageDialog.BUTTON_CANCEL), new MessageDialog.AlertDialogListener() {
                @Override
                public void onDialogResult(MessageDialog dialog, int buttonId) {
                    if (buttonId == MessageDialog.BUTTON_YES) {
                        remove(element, activity, false, caption, notify);
                    }
                }
            }, false);
            return;
        }
        run(element, activity, caption, notify, "Сервис удалён", null, null, true,
                "service_remove", "el", Element.formatParam(element.getType(), element.getId()));
    }

    /**
     * Adds the element to the account's services (add) or removes it from them.
     */
    public static void setService(Element element, BaseActivity activity, boolean add, Runnable onDone, boolean notify) {
        if (element == null) {
            Logger.warn(TAG, "setService: no element");
            return;
        }
        run(element, activity, "Сервисы", notify, add ? "Сервис добавлен" : "Сервис удалён", onDone, null, true,
                add ? "service_add" : "service_remove", "el", Element.formatParam(element.getType(), element.getId()));
    }

    /**
     * Joins the channel (subscribe) or leaves it, after the join dialog: joining also asks whether
     * to get the channel's notifications.
     */
    public static void subscribe(final Element element, final BaseActivity activity, final Runnable onDone, final boolean subscribe,
                                 final String caption, final Runnable onFail, final boolean notify) {
        if (element == null) {
            Logger.warn(TAG, "subscribe: no element");
            return;
        }
        EntityJoinDialog.show(activity, element.getName(), subscribe, false, new EntityJoinDialog.JoinActionListener() {
            @Override
            public void onSubscriptionChosen(boolean notifications) {
                run(element, activity, caption, notify, subscribe ? "Подписка оформлена" : "Подписка отменена", onDone, onFail, false,
                        "forum_subscribe", "forum_id", String.valueOf(element.getId()), "subscribe", subscribe ? "1" : "0",
                        "notifications", notifications ? "1" : "0");
            }
        });
    }

    private static void run(final Element element, final BaseActivity activity, final String caption, final boolean notify,
                            final String doneText, final Runnable onDone, final Runnable onFail, final boolean services,
                            final String action, final String... params) {
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = ServiceManager.request(action, params);
                final String error = answer == null ? ServiceManager.getLastError() : null;
                if (answer != null) {
                    if (services) AppRegistry.sync();
                    else ServiceManager.loadChannel(element.getId()); // stores the channel's new state before announcing it
                    ActivityMessenger.send(3, element.getType(), element.getId(), element);
                }
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (notify) {
                            String text = error == null ? doneText : "Не удалось: " + error;
                            Toast.makeText(activity, caption == null ? text : caption + ": " + text, Toast.LENGTH_LONG).show();
                        }
                        Runnable next = error == null ? onDone : onFail;
                        if (next != null) next.run();
                    }
                });
            }
        });
    }
}
