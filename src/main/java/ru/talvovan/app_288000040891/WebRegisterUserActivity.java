/*
 * Runs the web URL screen as a registration flow and supplies the callback that reads the server's
 * registration response. The callback parses the response as JSON and requires an error_code of
 * zero or more, an empty error_text, a data object and a non-empty email. It then stores the
 * trimmed credentials, sets RESULT_OK and finishes. A failed check logs the response with its
 * password masked and returns false.
 */
package ru.talvovan.app_288000040891;

import android.app.Activity;
import android.content.Intent;

import app.about.AppUrlController;

import app.text.StringUtils;

import app.animation.JsonUtils;
import app.animation.Logger;

import org.json.JSONObject;

public class WebRegisterUserActivity extends WebAppUrlActivity {

    @Override
    public boolean isRegistrationFlow() {
        // Overrides the base flag with a constant true.
        return true;
    }

    // Masks the "pwd" value so that the response can be logged without the password
    private static String maskPassword(String response) {
        // A null response passes through as null.
        if (response == null)
            return null;
        // Matches the "pwd" key with optional spaces around the colon and a quoted value whose
        // body may hold escaped characters, so an embedded \" does not end the match early; {"pwd"
        // : "a\"b"} becomes {"pwd":"***"}. Only string values are masked.
        return response.replaceAll("\"pwd\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\"", "\"pwd\":\"***\"");
    }

    @Override
    public AppUrlController.ResponseCallback createUrlMessageHandler() {
        return new AppUrlController.ResponseCallback() {
            @Override
            public boolean onRegisterResponse(String response) {
                String TAG = "WRUA";

                boolean result = false;
                try {
                    // Text that is not valid JSON throws here and lands in the catch below, which
                    // leaves the result false.
                    JSONObject jo = new JSONObject(response);


                    // A missing error_code reads as -1 and fails this check.
                    int errorCode = JsonUtils.getInt(jo, "error_code", -1);
                    if (errorCode < 0) {
                        Logger.warn(TAG, String.format("no error_code webReg.response = \"%s\"", maskPassword(StringUtils.orDefault(response, "(null)"))));
                        return false;
                    }

                    String errorText = JsonUtils.getString(jo, "error_text", "");
                    // Any non-empty error_text counts as a failed registration.
                    if (errorText.length() > 0) {
                        Logger.warn(TAG, String.format("no error_text webReg.response = \"%s\"", maskPassword(StringUtils.orDefault(response, "(null)"))));
                        return false;
                    }

                    JSONObject jo_data = JsonUtils.getObject(jo, "data", null);
                    if (jo_data == null) {
                        Logger.warn(TAG, String.format("no data webReg.response = \"%s\"", maskPassword(StringUtils.orDefault(response, "(null)"))));
                        return false;
                    }

                    String email = JsonUtils.getString(jo_data, "email", "");
                    String pwd = JsonUtils.getString(jo_data, "pwd", "");

                    // The email is required, while the password may be empty; the two branches
                    // below differ only in what password they store.
                    if (email.length() == 0) {
                        Logger.warn(TAG, String.format("no email webReg.response = \"%s\"", maskPassword(StringUtils.orDefault(response, "(null)"))));
                        return false;
                    }

                    if (pwd.length() == 0) {
                        BaseActivity.logStep("webReg.storeEmailAndExit");

                        String email_trimmed = StringUtils.trim(email);
                        // Only the email is kept, with an empty password.
                        BaseActivity.storeCredentials(true, email_trimmed, "", 0, "", "");

                        // Only the password length, here always 0, is logged, never its value.
                        Logger.info(TAG, String.format("webReg.email_store registration completed! email=%s pwd_length=0", email_trimmed));

                        Intent intent = new Intent();
                        // The result must be set before finish so the caller receives RESULT_OK;
                        // the intent carries no extras.
                        WebRegisterUserActivity.this.setResult(Activity.RESULT_OK, intent);

                        WebRegisterUserActivity.this.finish();

                        result = true;
                    } else {
                        BaseActivity.logStep("webReg.storeLoginPasswordAndExit");

                        String email_trimmed = StringUtils.trim(email);
                        String pwd_trimmed = StringUtils.trim(pwd);
                        // Both values are trimmed before storing, so surrounding whitespace from
                        // the server is dropped.
                        BaseActivity.storeCredentials(true, email_trimmed, pwd_trimmed, 0, "", "");

                        Logger.info(TAG, String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d", email_trimmed, pwd_trimmed.length()));

                        Intent intent = new Intent();
                        WebRegisterUserActivity.this.setResult(Activity.RESULT_OK, intent);

                        WebRegisterUserActivity.this.finish();

                        result = true;
                    }
                } catch (Exception e) {
                    // Any exception, including one from storing credentials, leaves the result
                    // false after the masked response is logged.
                    Logger.logException(e);
                    Logger.error(TAG, String.format("!!! except webReg.register_user = \"%s\"", maskPassword(StringUtils.orDefault(response, "(null)"))), e);
                }

                return result;
            }
        };
    }

    @Override
    public String getLogTag() {
        // Prefixes the base tag, so the base's URL details still appear in logs.
        return String.format("WebRegisterUserActivity>%s", super.getLogTag());
    }
}
