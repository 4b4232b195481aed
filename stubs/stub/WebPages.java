/*
 * Serves HTML pages under /web/ from the shared State, reading it only while holding the State
 * lock, with body parameters overriding query ones of the same name. The picture path returns
 * State.homeImage as PNG, or an empty 404 when unset; the registration path shows a form on GET
 * and on POST calls State.register and embeds its JSON reply. Any other path either finds a user
 * by auth_token and builds the service, forum or home page, or sends a page whose script posts an
 * auth message naming the path. With a known user, a path matching no page gives a 404 page.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The stand-in server's web pages (under "/web/"), computed from its state: the web apps of the
 * services ("/web/app/TYPE:ID[/PAGE]"), the channel pages of forum mode ("/web/forum/4:ID"), the
 * home page ("/web/home") and its picture ("/web/home/image"), and the registration page
 * ("/web/register"). A page needs "auth_token" of a signed-in user; without it the page asks the
 * app for it through the app's bridge: {"action":"auth","origin":PATH}. Messages for the app are
 * in a script block of type application/json, which the page's script hands to the bridge
 * (window.TalvovanApp.postMessage / registerResponse).
 */
public class WebPages {
    private final State state;

    public WebPages(State state) {
        this.state = state;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StubServer.parse(exchange.getRequestURI().getRawQuery());
        params.putAll(StubServer.parse(new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        int code = 200;
        String type = "text/html; charset=utf-8";
        byte[] body;
        try {
            synchronized (state) {
                if (path.equals("/web/home/image")) {
                    body = state.homeImage;
                    type = "image/png";
                    if (body == null) {
                        code = 404;
                        body = new byte[0];
                    }
                } else if (path.equals("/web/register")) {
                    body = register("POST".equals(exchange.getRequestMethod()), params).getBytes(StandardCharsets.UTF_8);
                } else {
                    String token = params.get("auth_token");
                    State.User user = token == null ? null : state.userByToken(token);
                    String html = user == null ? authPage(path) : appPage(path, user);
                    if (html == null) {
                        code = 404;
                        html = page("Страница не найдена", "<p>" + esc(path) + "</p>");
                    }
                    body = html.getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String appPage(String path, State.User user) {
        String[] parts = path.split("/");
        if (path.startsWith("/web/app/") && parts.length >= 4) {
            State.Service v = state.service(parts[3]);
            if (v == null) return null;
            String base = "/web/app/" + parts[3];
            if (parts.length > 4) {
                return page(v.name + ": новая заявка", "<p>Заявитель: " + esc(user.name) + "</p><form method=\"post\" action=\""
                        + base + "/new\"><input name=\"text\"><button>Отправить</button></form><a href=\"" + base + "\">Назад</a>");
            }
            return page(v.name, "<p>Пользователь: " + esc(user.name) + "</p><p>" + esc(v.parent) + "</p><a href=\"" + base
                    + "/new\">Новая заявка</a> <a href=\"/app/apps\">Все сервисы</a>");
        }
        if (path.startsWith("/web/forum/4:") && parts.length == 4) {
            State.Channel c = state.channels.get(Integer.parseInt(parts[3].substring(2)));
            return c == null ? null : page(c.name, "<p>Участников: " + c.members.size() + "</p>");
        }
        if (path.equals("/web/home")) {
            return page(state.homepage.optString("page_name"), "<p>" + esc(state.homepage.optString("info")) + "</p>");
        }
        return null;
    }

    /** The page without a signed-in user: it asks the app to open it again with its token. */
    private static String authPage(String path) throws org.json.JSONException {
        String message = new JSONObject().put("action", "auth").put("origin", path).toString();
        return page("Вход", "<p>Нужна авторизация</p>" + script("talvovan-message", message, "postMessage"));
    }

    /**
     * GET: the registration form. POST (email, name, pwd): the new account, answered with the
     * registration reply {"error_code", "error_text", "data":{"email","pwd"}} for the app.
     */
    private String register(boolean post, Map<String, String> params) throws org.json.JSONException {
        if (!post) {
            return page("Регистрация", "<form method=\"post\" action=\"/web/register\"><input name=\"email\">"
                    + "<input name=\"name\"><input name=\"pwd\" type=\"password\"><button>Зарегистрироваться</button></form>");
        }
        String email = params.getOrDefault("email", "").trim();
        String pwd = params.getOrDefault("pwd", "");
        String error = state.register(email, params.getOrDefault("name", "").trim(), pwd);
        JSONObject reply = new JSONObject().put("error_code", error.isEmpty() ? 0 : 1).put("error_text", error);
        if (error.isEmpty()) reply.put("data", new JSONObject().put("email", email).put("pwd", pwd));
        return page("Регистрация", "<p>" + (error.isEmpty() ? "Готово" : esc(error)) + "</p>"
                + script("talvovan-register", reply.toString(), "registerResponse"));
    }

    private static String script(String id, String json, String bridgeMethod) {
        return "<script type=\"application/json\" id=\"" + id + "\">" + json.replace("</", "<\\/") + "</script>"
                + "<script>window.TalvovanApp." + bridgeMethod + "(document.getElementById('" + id + "').textContent);</script>";
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + content + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 64x64 PNG of one colour ("#rrggbb"), the home page's picture in the demo data. */
    public static byte[] picture(String color) {
        try {
            int rgb = Integer.parseInt(color.substring(1), 16);
            int side = 64;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < side; y++) {
                raw.write(0);
                for (int x = 0; x < side; x++) {
                    raw.write(rgb >> 16 & 0xff);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) zipped.write(buf, 0, deflater.deflate(buf));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            header.write(new byte[]{0, 0, 0, (byte) side, 0, 0, 0, (byte) side, 8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int32(data.length));
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }
}
