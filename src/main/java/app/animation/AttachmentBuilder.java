package app.animation;

import java.util.ArrayList;

/**
 * Builds the attachments block that opens a mark's text:
 * "[attachments][img]URL[/img]...[/attachments]" (MarkEditor.loadText reads it back).
 */
public class AttachmentBuilder {
    private final ArrayList<String> urls = new ArrayList<>();

    public static AttachmentBuilder create() {
        return new AttachmentBuilder();
    }

    /**
     * Adds a picture by its URL; source (where the picture came from) stands in for an empty URL.
     */
    public AttachmentBuilder add(String url, String source) {
        String value = url == null || url.length() == 0 ? source : url;
        if (value != null && value.length() > 0) {
            urls.add(value);
        }
        return this;
    }

    public boolean hasItems() {
        return !urls.isEmpty();
    }

    public String build() {
        StringBuilder sb = new StringBuilder("[attachments]");
        for (String url : urls) {
            sb.append("[img]").append(url).append("[/img]");
        }
        return sb.append("[/attachments]").toString();
    }
}
