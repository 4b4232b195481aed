package app.animation;

/**
 * Which moves an item at an index of an ordered list allows towards the list's end.
 */
public class ListEdgeChecks {

    /**
     * True when an item follows the one at index, so it can move one place lower.
     */
    public static boolean canMoveLower(int index, int size) {
        return index >= 0 && index < size - 1;
    }

    /**
     * True when the item at index is not already the last one, so it can move to the end.
     */
    public static boolean canMoveToEnd(int index, int size) {
        return index >= 0 && index < size - 1;
    }
}
