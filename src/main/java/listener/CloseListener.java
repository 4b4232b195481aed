package listener;

import model.Element;

/**
 * Told when a view or controller closes and hands an element back to its host (null when there is
 * nothing to open); code says how the element should be shown.
 */
public interface CloseListener {
    void onClose(Element element, int code);
}
