/*
 * Wraps LinkMovementMethod in one private subclass whose touch handling depends on whether a
 * ClickHandler was given. Each press is timed from its down event, and on the up event the time
 * held decides between a tap and a long press. Without a handler, the up is resolved to the
 * URLSpan under the finger. With one, the event coordinates are packed into a ClickEvent instead.
 */
package app.animation;

import android.content.Context;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Movement methods for text with links. Without a handler a tapped link opens through
 * ImageViewer.open (in-app links stay in the app); with a handler every tap and long press on the
 * text is passed to it.
 */
public class LinkMovementProvider {
    /** A tap on the text: the view, its text, the point in the view and on the screen. */
    public static class ClickEvent {
        public TextView widget;
        public Spannable buffer;
        public float x;
        public float y;
        public float screenX;
        public float screenY;
    }

    public interface ClickHandler {
        void onLinkClick(ClickEvent event, boolean longClick);
    }

    public static MovementMethod getMovementMethod(Context context) {
        return new Method(context, null);
    }

    public static MovementMethod getMovementMethod(Context context, ClickHandler handler) {
        return new Method(context, handler);
    }

    private static class Method extends LinkMovementMethod {
        private final Context context;
        private final ClickHandler handler;
        /**
         * Uptime in ms of the last down event, read on the matching up to measure how long the
         * press lasted.
         */
        private long downTime;

        Method(Context context, ClickHandler handler) {
            this.context = context;
            this.handler = handler;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downTime = SystemClock.uptimeMillis();
                // With a handler the down is consumed, so the view keeps sending the rest of the
                // gesture here.
                if (handler != null) return true;
            }
            if (action != MotionEvent.ACTION_UP) {
                // Moves and cancels are swallowed when there is a handler and otherwise left to
                // LinkMovementMethod's own handling.
                return handler != null || super.onTouchEvent(widget, buffer, event);
            }
            // A press held at least the long-press timeout counts as long: with a 500 ms timeout,
            // an up 600 ms after the down gives true.
            boolean longClick = SystemClock.uptimeMillis() - downTime >= ViewConfiguration.getLongPressTimeout();
            if (handler != null) {
                ClickEvent e = new ClickEvent();
                e.widget = widget;
                e.buffer = buffer;
                e.x = event.getX();
                e.y = event.getY();
                e.screenX = event.getRawX();
                e.screenY = event.getRawY();
                handler.onLinkClick(e, longClick);
                return true;
            }
            URLSpan span = spanAt(widget, buffer, event);
            if (span == null) {
                // A tap outside any link keeps the default behaviour.
                return super.onTouchEvent(widget, buffer, event);
            }
            // Screen coordinates of the up are passed on, and the movement method's own context is
            // preferred over the view's.
            ImageViewer.open(span.getURL(), context != null ? context : widget.getContext(), widget,
                    (int) event.getRawX(), (int) event.getRawY(), false);
            return true;
        }

        private static URLSpan spanAt(TextView widget, Spannable buffer, MotionEvent event) {
            if (widget.getLayout() == null) return null;
            // Converts the touch point to layout coordinates by removing padding and adding
            // scroll, so a tap at x 40 with 16 px padding and no scroll lands at layout x 24.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = widget.getLayout().getLineForVertical(y);
            int off = widget.getLayout().getOffsetForHorizontal(line, x);
            URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);
            return spans.length > 0 ? spans[0] : null;
        }
    }
}
