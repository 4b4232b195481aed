package app.about;

import app.animation.ActivityMessenger;

/**
 * Tells the note screens that notes changed (message 95), so they reload. Posted with a delay
 * (HandlerUtils.postDelayed replaces an earlier posting), a burst of changes reloads them once.
 */
public class NoteRefresher {
    public static final Runnable TASK = new Runnable() {
        @Override
        public void run() {
            ActivityMessenger.send(95, 0, 0, null);
        }
    };
}
