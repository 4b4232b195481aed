package app.text;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.animation.ApiEndpoints;
import ru.talvovan.app_288000040891.ApplicationCustom;

/**
 * Text helpers: defaults and parsing, resource strings, URLs, dates and counts for display, and
 * the BB-code formatter of message and note texts ([b], [i], [u], [s], [color=..], [url], [img]).
 */
public class StringUtils {
    private static final Pattern WEB_URL = Pattern.compile("https?://[^\\s\\[\\]<>\"]+");
    private static final String STACK_SEPARATOR = "\n";

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * A string resource read with the application's context.
     */
    public static String getString(int resId) {
        return ApplicationCustom.getContext().getString(resId);
    }

    /**
     * The value, or the default when it is null or empty.
     */
    public static String orDefault(String value, String def) {
        return value == null || value.length() == 0 ? def : value;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The trimmed text; null gives "".
     */
    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    public static int parseIntOr(String value, int def) {
        if (value == null) return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLongOr(String value, long def) {
        if (value == null) return def;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float parseFloat(String value, float def) {
        if (value == null) return def;
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A view's tag as an int: an Integer tag, or a String tag holding a number; otherwise def.
     */
    public static int getIntTag(View view, int def) {
        Object tag = view == null ? null : view.getTag();
        if (tag instanceof Number) return ((Number) tag).intValue();
        return tag == null ? def : parseIntOr(tag.toString(), def);
    }

    /**
     * A stack as text, bottom first, one entry per line; parseStack and stringToStack read it back.
     */
    public static String stackToString(Stack<?> stack) {
        StringBuilder sb = new StringBuilder();
        if (stack == null) return "";
        for (int i = 0; i < stack.size(); i++) {
            if (i > 0) sb.append(STACK_SEPARATOR);
            sb.append(stack.get(i));
        }
        return sb.toString();
    }

    /**
     * A stack of numbers written by stackToString; entries that are not numbers are skipped.
     */
    public static Stack<Integer> parseStack(String text) {
        Stack<Integer> stack = new Stack<>();
        for (String entry : stringToStack(text)) {
            try {
                stack.push(Integer.valueOf(entry.trim()));
            } catch (NumberFormatException e) {
                // not a page number
            }
        }
        return stack;
    }

    /**
     * A stack of strings written by stackToString; null or "" gives an empty stack.
     */
    public static Stack<String> stringToStack(String text) {
        Stack<String> stack = new Stack<>();
        if (text == null || text.length() == 0) return stack;
        for (String entry : text.split(STACK_SEPARATOR, -1)) stack.push(entry);
        return stack;
    }

    /**
     * An absolute URL: one with a scheme stays as it is, one starting with "/" or a bare path is
     * taken on the server (ApiEndpoints.getServerRoot()), "//host" gets the server's scheme.
     */
    public static String completeUrl(String url) {
        String u = trim(url);
        if (u.length() == 0 || u.contains("://")) return u;
        String root = ApiEndpoints.getServerRoot();
        if (root.length() == 0) return u;
        if (u.startsWith("//")) return root.substring(0, root.indexOf("://") + 1) + u;
        return u.startsWith("/") ? root + u : root + "/" + u;
    }

    /**
     * The URL without surrounding spaces, its "#fragment" and a dangling "?" or "&".
     */
    public static String trimUrl(String url) {
        String u = trim(url);
        int hash = u.indexOf('#');
        if (hash >= 0) u = u.substring(0, hash);
        while (u.endsWith("?") || u.endsWith("&")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /**
     * The URL with one more query parameter; the value is URL-encoded, a null value adds nothing.
     */
    public static String addUrlParam(String url, String name, String value) {
        String u = url == null ? "" : url;
        if (value == null) return u;
        String separator = !u.contains("?") ? "?" : (u.endsWith("?") || u.endsWith("&") ? "" : "&");
        try {
            return u + separator + name + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return u + separator + name + "=" + value;
        }
    }

    /**
     * Percent-encodes what may not stand in a URL (spaces, non-ASCII letters, "%", "+"); the URL
     * delimiters stay.
     */
    public static String encode(String value) {
        return value == null ? "" : Uri.encode(value, ":/?#[]@!$&'()*,;=");
    }

    /**
     * A JSON text that came as a JavaScript string literal ("{\"a\":1}") unquoted; other text is
     * only trimmed.
     */
    public static String normalize(String json) {
        String s = trim(json);
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            try {
                Object value = new JSONTokener(s).nextValue();
                if (value instanceof String) return ((String) value).trim();
            } catch (Exception e) {
                return s;
            }
        }
        return s;
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (java.io.IOException e) {
            return out.toString();
        } finally {
            try {
                in.close();
            } catch (java.io.IOException e) {
                // already read
            }
        }
    }

    /**
     * Decodes HTML entities: &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;nbsp; and numeric ones.
     */
    public static String unescape(String text) {
        if (text == null) return "";
        if (text.indexOf('&') < 0) return text;
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            String decoded = end > i + 1 && end - i <= 10 ? entity(text.substring(i + 1, end)) : null;
            if (decoded == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(decoded);
                i = end + 1;
            }
        }
        return sb.toString();
    }

    private static String entity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00A0";
            default:
                if (!name.startsWith("#")) return null;
                try {
                    int code = name.startsWith("#x") || name.startsWith("#X")
                            ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                    return new String(Character.toChars(code));
                } catch (IllegalArgumentException e) {
                    return null;
                }
        }
    }

    /**
     * The separator shown between two words that must stay on one line: a no-break space.
     */
    public static String getSeparator() {
        return "\u00A0";
    }

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Breaks the text into lines of at most width characters, at spaces where it can, and joins
     * the lines with the line-break marker.
     */
    public static String wrapText(String text, String marker, int width) {
        if (text == null) return "";
        if (width <= 0 || text.length() <= width) return text;
        StringBuilder sb = new StringBuilder();
        String rest = text.trim();
        while (rest.length() > width) {
            int cut = rest.lastIndexOf(' ', width);
            if (cut <= 0) cut = width;
            sb.append(rest.substring(0, cut).trim()).append(marker);
            rest = rest.substring(cut).trim();
        }
        return sb.append(rest).toString();
    }

    /**
     * Removes line breaks from the text being edited (lineBreaksOnly), or trims whitespace at both
     * of its ends.
     */
    public static void trimEditable(Editable editable, boolean lineBreaksOnly) {
        if (editable == null) return;
        if (lineBreaksOnly) {
            for (int i = editable.length() - 1; i >= 0; i--) {
                char c = editable.charAt(i);
                if (c == '\n' || c == '\r') editable.delete(i, i + 1);
            }
            return;
        }
        int end = editable.length();
        while (end > 0 && Character.isWhitespace(editable.charAt(end - 1))) end--;
        if (end < editable.length()) editable.delete(end, editable.length());
        int start = 0;
        while (start < editable.length() && Character.isWhitespace(editable.charAt(start))) start++;
        if (start > 0) editable.delete(0, start);
    }

    /**
     * The edited text without its styling.
     */
    public static String toPlainText(Editable editable) {
        return editable == null ? "" : editable.toString();
    }

    /**
     * The text as stored: wrapped in the note's BB-code mark (e.g. "color=#ff0000"), when it has
     * one.
     */
    public static String applyMarks(String text, String textKey) {
        String t = text == null ? "" : text;
        if (isBlank(textKey)) return t;
        String key = textKey.trim();
        int eq = key.indexOf('=');
        return "[" + key + "]" + t + "[/" + (eq < 0 ? key : key.substring(0, eq)) + "]";
    }

    /**
     * The formatted text with every occurrence of the highlighted words on a yellow background.
     */
    public static CharSequence buildHighlights(String text, float textSize, HashSet<String> highlights) {
        CharSequence formatted = formatText(text, textSize, new HashSet<String>(), 0, 0, null, null, -1, null, true);
        SpannableStringBuilder sb = new SpannableStringBuilder(formatted);
        if (highlights == null) return sb;
        String lower = sb.toString().toLowerCase(Locale.getDefault());
        for (String word : highlights) {
            if (word == null || word.length() == 0) continue;
            String w = word.toLowerCase(Locale.getDefault());
            for (int i = lower.indexOf(w); i >= 0; i = lower.indexOf(w, i + w.length())) {
                sb.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + w.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    /**
     * Turns BB-code into styled text. [img]url[/img] adds the url to images (inline images to
     * load) and to imageUrls when given, and shows a link "[изображение]"; [url]..[/url] and
     * [url=..]..[/url] become links; with linkify, bare http(s) addresses become links too.
     * Relative addresses are put under linkPrefix. A maxLength above 0 cuts the text with "…".
     */
    public static CharSequence formatText(String text, float textSize, HashSet<String> images, int maxImageWidth,
                                          int maxImageHeight, ArrayList<String> imageUrls, String linkPrefix,
                                          int maxLength, TextPaint paint, boolean linkify) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (text == null) return out;
        Stack<Object[]> open = new Stack<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int close = c == '[' ? text.indexOf(']', i) : -1;
            if (close < 0) {
                out.append(c);
                i++;
                continue;
            }
            String tag = text.substring(i + 1, close);
            String lowerTag = tag.toLowerCase(Locale.US);
            if (lowerTag.equals("img")) {
                int end = text.toLowerCase(Locale.US).indexOf("[/img]", close);
                String url = resolve(text.substring(close + 1, end < 0 ? text.length() : end).trim(), linkPrefix);
                if (images != null) images.add(url);
                if (imageUrls != null) imageUrls.add(url);
                int start = out.length();
                out.append("[изображение]");
                out.setSpan(new URLSpan(url), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end < 0 ? text.length() : end + "[/img]".length();
            } else if (isOpeningTag(lowerTag)) {
                open.push(new Object[]{lowerTag, out.length(), tag});
                i = close + 1;
            } else if (lowerTag.startsWith("/") && closeTag(out, open, lowerTag.substring(1), linkPrefix)) {
                i = close + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        while (!open.isEmpty()) {
            Object[] o = open.peek();
            closeTag(out, open, name((String) o[0]), linkPrefix);
        }
        if (linkify) {
            Matcher m = WEB_URL.matcher(out.toString());
            while (m.find()) {
                if (out.getSpans(m.start(), m.end(), URLSpan.class).length > 0) continue;
                out.setSpan(new URLSpan(m.group()), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (maxLength > 0 && out.length() > maxLength) {
            out.delete(maxLength, out.length());
            out.append("…");
        }
        return out;
    }

    private static boolean isOpeningTag(String tag) {
        String n = name(tag);
        return n.equals("b") || n.equals("i") || n.equals("u") || n.equals("s") || n.equals("url")
                || (n.equals("color") && tag.contains("="));
    }

    private static String name(String tag) {
        int eq = tag.indexOf('=');
        return eq < 0 ? tag : tag.substring(0, eq);
    }

    private static boolean closeTag(SpannableStringBuilder out, Stack<Object[]> open, String name, String linkPrefix) {
        for (int k = open.size() - 1; k >= 0; k--) {
            Object[] o = open.get(k);
            if (!name((String) o[0]).equals(name)) continue;
            open.remove(k);
            int start = (Integer) o[1];
            int end = out.length();
            String original = (String) o[2];
            int eq = original.indexOf('=');
            String arg = eq < 0 ? null : original.substring(eq + 1).trim();
            Object span;
            switch (name) {
                case "b": span = new StyleSpan(Typeface.BOLD); break;
                case "i": span = new StyleSpan(Typeface.ITALIC); break;
                case "u": span = new UnderlineSpan(); break;
                case "s": span = new StrikethroughSpan(); break;
                case "url":
                    span = new URLSpan(resolve(arg != null ? arg : out.subSequence(start, end).toString().trim(), linkPrefix));
                    break;
                default:
                    try {
                        span = new ForegroundColorSpan(Color.parseColor(arg));
                    } catch (IllegalArgumentException e) {
                        span = null;
                    }
            }
            if (span != null && end > start) out.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return true;
        }
        return false;
    }

    private static String resolve(String url, String linkPrefix) {
        if (linkPrefix == null || url.contains("://") || url.startsWith("/")) return url;
        return linkPrefix + "/" + url;
    }

    /**
     * A count for a badge: up to 99 as is, more as "99+"; withPlus puts "+" before it.
     */
    public static String formatCount(int count) {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    public static String formatCount(int count, boolean withPlus) {
        return withPlus ? "+" + formatCount(count) : formatCount(count);
    }

    /**
     * A file size in bytes, КБ or МБ.
     */
    public static String formatSize(int bytes) {
        if (bytes < 1024) return bytes + " Б";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f КБ", bytes / 1024f);
        return String.format(Locale.US, "%.1f МБ", bytes / (1024f * 1024f));
    }

    /**
     * A date given in Unix seconds, as "dd.MM.yyyy".
     */
    public static String formatDate(long seconds) {
        return formatDate(seconds, false, false);
    }

    /**
     * A date given in Unix seconds, as "dd.MM.yyyy", with " HH:mm" when withTime.
     */
    public static String formatDate(long seconds, boolean withTime) {
        return formatDate(seconds, withTime, false);
    }

    /**
     * A date given in Unix seconds, as "dd.MM.yyyy", with the time (and its seconds) when asked.
     */
    public static String formatDate(long seconds, boolean withTime, boolean withSeconds) {
        String pattern = "dd.MM.yyyy" + (withTime ? (withSeconds ? " HH:mm:ss" : " HH:mm") : "");
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * A moment given in Unix seconds, as "dd.MM.yyyy HH:mm".
     */
    public static String formatDateTime(long seconds) {
        return formatDate(seconds, true, false);
    }

    /**
     * A time given in Unix seconds, in the SimpleDateFormat pattern (default "HH:mm").
     */
    public static String formatTime(String pattern, int seconds) {
        String p = isEmpty(pattern) ? "HH:mm" : pattern;
        return new SimpleDateFormat(p, Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * Reads a text part by part: tokens up to a separator, numbers, and the rest.
     */
    public static class Tokenizer {
        private final String text;
        private int position = 0;

        public Tokenizer(String text) {
            this.text = text == null ? "" : text;
        }

        public boolean isAtEnd() {
            return position >= text.length();
        }

        /**
         * The next word (separated by whitespace), or "" at the end.
         */
        public String nextToken() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) position++;
            int start = position;
            while (position < text.length() && !Character.isWhitespace(text.charAt(position))) position++;
            return text.substring(start, position);
        }

        /**
         * The text up to the separator, which is skipped; without one, the rest. Never null.
         */
        public String nextToken(String separator) {
            if (isAtEnd()) return "";
            int at = text.indexOf(separator, position);
            String token;
            if (at < 0) {
                token = text.substring(position);
                position = text.length();
            } else {
                token = text.substring(position, at);
                position = at + separator.length();
            }
            return token;
        }

        public String nextToken(char separator) {
            return nextToken(String.valueOf(separator));
        }

        public int nextInt(String separator, int def) {
            return parseIntOr(nextToken(separator), def);
        }

        public int nextInt(char separator, int def) {
            return parseIntOr(nextToken(separator), def);
        }

        /**
         * The text not read yet; the tokenizer is then at its end.
         */
        public String rest() {
            String rest = isAtEnd() ? "" : text.substring(position);
            position = text.length();
            return rest;
        }
    }
}
