package app.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;

/**
 * The app's internal message bus. send() may be called from any thread; the message is delivered
 * on the main thread to every registered receiver (the live activities and the active fragments),
 * each getting its own copy, and then the runnables added for that message code run.
 */
public class ActivityMessenger {
    private static final ArrayList<Handler.Callback> receivers = new ArrayList<>();
    private static final ArrayList<Pair<Integer, Runnable>> runnables = new ArrayList<>();
    private static Handler mainHandler = null;

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Adds a receiver; adding the same one twice keeps one entry.
     */
    public static void register(Handler.Callback receiver) {
        if (receiver == null) {
            return;
        }
        synchronized (receivers) {
            if (!receivers.contains(receiver)) {
                receivers.add(receiver);
            }
        }
    }

    public static void unregister(Handler.Callback receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    /**
     * Runs the runnable each time a message with this code is delivered, until removed.
     */
    public static void addRunnable(int what, Runnable runnable) {
        if (runnable == null) {
            return;
        }
        synchronized (runnables) {
            runnables.add(new Pair<>(what, runnable));
        }
    }

    public static void removeRunnable(int what, Runnable runnable) {
        synchronized (runnables) {
            for (int i = runnables.size() - 1; i >= 0; i--) {
                Pair<Integer, Runnable> pair = runnables.get(i);
                if (pair.first == what && pair.second == runnable) {
                    runnables.remove(i);
                }
            }
        }
    }

    /**
     * Queues the message for the main thread and returns at once.
     */
    public static void send(final int what, final int arg1, final int arg2, final Object obj) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                deliver(what, arg1, arg2, obj);
            }
        });
    }

    /**
     * Receivers registered or removed while a message is delivered take effect from the next
     * message. A receiver that throws is logged and the others still get the message.
     */
    private static void deliver(int what, int arg1, int arg2, Object obj) {
        ArrayList<Handler.Callback> targets;
        synchronized (receivers) {
            targets = new ArrayList<>(receivers);
        }
        for (Handler.Callback receiver : targets) {
            synchronized (receivers) {
                if (!receivers.contains(receiver)) {
                    continue;
                }
            }
            Message msg = Message.obtain(null, what, arg1, arg2, obj);
            try {
                receiver.handleMessage(msg);
            } catch (Exception e) {
                Logger.error("AM", "deliver what=" + what + " to " + receiver, e);
            }
        }
        ArrayList<Runnable> actions = new ArrayList<>();
        synchronized (runnables) {
            for (Pair<Integer, Runnable> pair : runnables) {
                if (pair.first == what) {
                    actions.add(pair.second);
                }
            }
        }
        for (Runnable action : actions) {
            try {
                action.run();
            } catch (Exception e) {
                Logger.error("AM", "runnable for what=" + what, e);
            }
        }
    }
}
