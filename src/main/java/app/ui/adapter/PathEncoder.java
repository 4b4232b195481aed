package app.ui.adapter;

import java.util.Locale;

/**
 * Turns a file name or path into the icon layer of a drawable spec (see ResourceUtils): the
 * file's kind, read from its extension, picks the drawable, so the name itself (which may hold
 * ";" or "*") never enters the spec.
 */
public class PathEncoder {
    private static final String[] PICTURES = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"};

    /** The drawable name for the file's kind: pictures get the picture icon, other files the file icon. */
    public static String encode(String path) {
        String name = path == null ? "" : path;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String p : PICTURES) {
            if (p.equals(ext)) return "vmg_context_menu_take_picture";
        }
        return "vmg_public_files_icon_yellow";
    }
}
