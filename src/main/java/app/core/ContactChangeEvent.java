package app.core;

/**
 * The answer to a change the app sent to the server, delivered as message 15 (obj): which
 * request it answers, the page type that started it, who sent it, and the result (resultCode 0
 * means done; otherwise error says why).
 */
public class ContactChangeEvent {
    public final int requestId;
    public final int pageType;
    public final int resultCode;
    public final String error;
    private final Object sender;

    public ContactChangeEvent(int requestId, int pageType, Object sender, int resultCode, String error) {
        this.requestId = requestId;
        this.pageType = pageType;
        this.sender = sender;
        this.resultCode = resultCode;
        this.error = error == null ? "" : error;
    }

    public int getPageType() {
        return pageType;
    }

    /** The object that asked for the change (a handler or a screen), or null. */
    public Object getSender() {
        return sender;
    }

    /** The error for the user: the server's reason, or "" when done. */
    public String describe() {
        return resultCode == 0 ? "" : error;
    }
}
