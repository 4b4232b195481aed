package h7;

/**
 * Types shared by the chat-section screens.
 */
public class CoreUtils {

    /**
     * The tag of a view that stands for one element (e.g. a pinned link): the element's type and
     * id. Only views tagged with it get the item menu.
     */
    public static class ElementTag {
        public final int type;
        public final int id;

        public ElementTag(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }
}
