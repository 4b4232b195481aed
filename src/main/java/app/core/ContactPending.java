package app.core;

/**
 * A contact or group change sent to the server and not answered yet. Its result arrives as
 * message 15 with a ContactChangeEvent; the pending change equals the event that answers it.
 */
public class ContactPending {
    public final int requestId;
    public final int pageType;

    public ContactPending(int requestId, int pageType) {
        this.requestId = requestId;
        this.pageType = pageType;
    }

    /**
     * True for the event that answers this change (same request), or the same pending change.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ContactChangeEvent) {
            return ((ContactChangeEvent) o).requestId == requestId;
        }
        return o instanceof ContactPending && ((ContactPending) o).requestId == requestId;
    }

    @Override
    public int hashCode() {
        return requestId;
    }
}
