package app.animation;

import app.text.StringUtils;

/**
 * Addresses of the files and pictures attached to messages.
 */
public class MediaLinks {

    /**
     * The full address of an attachment's info (preview) page: a path is put under the server.
     */
    public static String resolve(String infoUrl) {
        if (infoUrl == null || infoUrl.length() == 0) return infoUrl;
        return StringUtils.completeUrl(infoUrl);
    }
}
