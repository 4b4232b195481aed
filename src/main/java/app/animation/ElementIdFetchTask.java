/*
 * Resolves an element from a server: doInBackground builds a URL from the stored base URL plus the
 * postfix, sends a GET, and turns the talvovan_id field of the JSON answer into an Element through
 * Element.parseId and ElementFactory. doInBackground and parseResponse2 share their results
 * through the error, remoteId and element fields, which onPostExecute then reads. The outcome goes
 * either to a ResultCallback, when one was given, or to default handling that shows a toast on
 * failure or opens the element in the activity.
 */
package app.animation;

import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.config.AppConfig;
import app.text.StringUtils;
import model.Element;
import app.element.ElementFactory;
import ru.talvovan.app_288000040891.BaseActivity;

public class ElementIdFetchTask extends BackgroundTask {
    private Element element;
    /**
     * An empty string means success; any non-empty value is a message that onPostExecute treats as
     * failure.
     */
    private String error="";
    private String remoteId="";
    private String postfix;
    private BaseActivity activity;
    /**
     * Null selects the default handling in onPostExecute instead of delegating.
     */
    private ResultCallback callback;

    public interface ResultCallback {
        /**
         * Вызывается в UI потоке после выполнения.
         */
        boolean onResult(String error, Element element);
    }

    // Конструктор для прямого вызова (с Activity)
    public ElementIdFetchTask(BaseActivity act, String _posfix) {
        activity = act;
        postfix = _posfix;
        callback = null;
    }

    // Конструктор для вызова через Callback
    public ElementIdFetchTask(BaseActivity act, String _posfix, ResultCallback _callback) {
        activity = act;
        postfix = _posfix;
        callback = _callback;
    }

    @Override
    public boolean isActivityAvailable() {
        return BaseActivity.isAlive(activity);
    }

    @Override
    protected void onPreExecute() {
        error = "";
        remoteId = "";
        element = null;
    }

    @Override
    protected Void doInBackground(Void... param) {
        String requestUrl = ApiEndpoints.getBaseUrl();
        // With no base URL the task fails before any network work, and element stays null.
        if (requestUrl.length()==0) {
            error="no base url in DB";
            return null;
        }
        // The postfix is appended as is after the completed base URL.
        requestUrl = StringUtils.completeUrl(requestUrl)+postfix;
        try {
            URL url=new URL(requestUrl);
            HttpURLConnection connection=(HttpURLConnection) url.openConnection();
            ConnectionConfigurator.configure(connection);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("charset","utf-8");
            connection.setUseCaches(false);
            int responseCode=connection.getResponseCode();
            // Only exactly 200 is accepted, so other 2xx codes also count as failures.
            if (responseCode!=200) {
                error="Неправильный код ответа = "+String.valueOf(responseCode);
                Logger.warn("BIRT", String.format("responseCode error=%s url=%s for %s", error, requestUrl, postfix));
                Logger.logErrorResponse(connection);
                return null;
            }
            // Cleared here because parseResponse2 leaves remoteId untouched when it returns an
            // error or fails to parse.
            remoteId="";
            String answer= StringUtils.readStream(connection.getInputStream());
            error=parseResponse2(answer);
            if (error.length()>0) {
                Logger.warn("BIRT", String.format("error_from_server=%s url=%s for %s", error, requestUrl, postfix));
                return null;
            }
            // A reply with no error such as {"status":"true"} passes parseResponse2 but leaves
            // remoteId empty, so it fails here.
            if (remoteId.length()==0) {
                error="no talvovan_id in response "+answer;
                Logger.warn("BIRT", String.format("error url=%s for %s error_text=%s ",requestUrl,postfix,error));
                return null;
            }
            Logger.ElementId pos=Element.parseId(remoteId);
            // A negative type or id from parseId marks the id as unusable, so no element is
            // created.
            if (pos.type<0||pos.id<0) {
                error="wrong minitel "+remoteId;
                Logger.warn("BIRT", String.format("error=%s url=%s for %s", error, requestUrl, postfix));
                return null;
            }
            element=ElementFactory.create( pos.id,pos.type);
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("BIRT", String.format("exception url=%s for %s",requestUrl,postfix),e);
            // Any exception from building the URL, connecting or reading leaves element null and
            // reports a generic message.
            error="Ошибка отправки"+ AppConfig.debugText(" - не удалось сделать запрос на сервер");
        }
        return null;
    }

    /**
     * Returns an error text, or "" on success; only on success does it also set remoteId as a side
     * effect. A non-empty "error" field wins first; otherwise a "status" of "false" in any letter
     * case gives "unknown error".
     */
    public String parseResponse2(String json_text){
        try {
            JSONObject json_obj=new JSONObject(json_text);
            String status=JsonUtils.getString(json_obj, "status","");
            String descr=JsonUtils.getString(json_obj, "error","");
            if (descr.length()>0) return descr;
            if (status.length()>0&&status.toLowerCase().equals("false")) return descr.length()>0?descr:"unknown error";
            JsonUtils.getString(json_obj, "result", "");
            JsonUtils.getString(json_obj, "name", "");
            remoteId = JsonUtils.getString(json_obj, "talvovan_id", "");
            JsonUtils.getString(json_obj, "talvovan_uniqname", "");
            return "";
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("BIRT", "error parseResponse()="+json_text,e);
            return "Неправильный формат ответа";
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // The callback receives the error and a possibly null element, and no liveness check is
        // made before it. Its boolean result is not used.
        if (callback != null) {
            // Делегируем обработку коду в другом классе
            callback.onResult(error, element);
            return;
        }

        // ДЕФОЛТНАЯ ЛОГИКА (если callback == null)
        // 1. Обработка ошибок
        if (error.length()>0) {
            // The failure is logged even when the activity is gone; only the toast needs a live
            // activity.
            Logger.warn("BIRT", String.format("error %s postfix=%s",error,postfix));
            if (!isActivityAvailable()) {
                return;
            }
            Toast.makeText(activity,"Не удалось определить элемент",Toast.LENGTH_LONG).show();
            return;
        }

        // 2. Если всё ок - открываем экран
        if (isActivityAvailable() && element != null) {
            BaseActivity.openElement(activity, element.getId(), element.getType());
            return;
        }

        // 3. Обработка случаев когда Activity или Element не подготовлены
        if (!isActivityAvailable()) {
            // The activity is gone, so there is nothing to show; the outcome is only logged.
            Logger.warn("BIRT", "!!! no activity postfix=" + postfix);
            return;
        }

        // Тут уже гарантированно активити валидна, но элемент null
        Logger.warn("BIRT", "!!! no element postfix=" + postfix);
        if (isActivityAvailable()) {
            Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();
        }
    }

}
