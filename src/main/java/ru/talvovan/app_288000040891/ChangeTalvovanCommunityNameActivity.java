/*
 * Lets the owner give a community a new name. onCreate reads community_id and
 * community_initial_name from the start params or the saved state, and prefills the field with the
 * current name. OK sends the trimmed text through sendName. sendName asks the server with
 * rename_community, then on the UI thread either returns the new name in the result intent or
 * shows a translated error. saveState writes the same two keys that onCreate reads, so a recreated
 * screen gets the same values back.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import app.animation.BundleUtils;
import app.animation.Logger;
import app.animation.ViewUtils;
import app.text.StringUtils;
import core.ServiceManager;

/**
 * Gives a just created community another unique name (the last part of its link). Started for
 * result (request 51) with community_initial_name and community_id; the server checks the name,
 * and on success the screen returns it as new_community_name.
 */
public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Stays -1 when the start params lack community_id; it is sent to the server as its decimal
     * string.
     */
    private int communityId = -1;
    private String initialName = "";
    private EditText nameEdit;
    private TextView errorText;
    /**
     * Set while a rename request is pending and cleared on the UI thread when the answer arrives,
     * so repeated OK taps start only one request.
     */
    private boolean sending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_talvovan_community_name);
        // Returns either the launching extras or the bundle from saveState; a null result leaves
        // the defaults above in place.
        Bundle params = getStartParams(savedInstanceState);
        if (params != null) {
            communityId = BundleUtils.getInt(params, "community_id", -1);
            initialName = BundleUtils.getString(params, "community_initial_name", "");
        }
        TextView caption = findViewById(R.id.changeCommunityNameCaption);
        ViewUtils.applyTextStyle(caption, this);
        caption.setText(Html.fromHtml(String.format("Сейчас сообщество доступно по имени <b>%s</b>. Новое имя: "
                + "от 3 до 32 латинских букв, цифр, точек, дефисов или подчёркиваний.", initialName)));
        nameEdit = findViewById(R.id.changeCommunityNameEdit);
        ViewUtils.applyTextStyle(nameEdit, this);
        nameEdit.setText(initialName);
        errorText = findViewById(R.id.changeCommunityNameError);
        ViewUtils.applyTextStyle(errorText, this);
        findViewById(R.id.changeCommunityNameBtnOk).setOnClickListener(this);
        findViewById(R.id.changeCommunityNameBtnCancel).setOnClickListener(this);
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        setActionBarTitle("Имя сообщества");
        refreshOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.changeCommunityNameBtnCancel) {
            finish();
        } else if (v.getId() == R.id.changeCommunityNameBtnOk) {
            // Trimming before the comparison in sendName means surrounding spaces alone count as
            // no change.
            sendName(StringUtils.trim(nameEdit.getText().toString()));
        }
    }

    /**
     * The same name closes the screen without a change; another one goes to the server.
     */
    private void sendName(final String name) {
        // This check comes before the sending guard, so an unchanged name closes the screen even
        // while a request is pending.
        if (name.equals(initialName)) {
            finish();
            return;
        }
        if (sending) {
            return;
        }
        sending = true;
        errorText.setVisibility(View.GONE);
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = ServiceManager.request("rename_community", "community_id", String.valueOf(communityId),
                        "name", name);
                // A null answer or one without a community object both count as failure and lead
                // to the error branch.
                final JSONObject community = answer == null ? null : answer.optJSONObject("community");
                // The last error is read right after the request inside the same Runnable and kept
                // in a final, so the UI step sees this request's error.
                final String error = ServiceManager.getLastError();
                runOnUi(ChangeTalvovanCommunityNameActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        sending = false;
                        if (community != null) {
                            Intent result = new Intent();
                            // Returns the server's minitel field, falling back to the typed name
                            // when that field is missing.
                            BundleUtils.putString(result, "new_community_name", community.optString("minitel", name));
                            setResult(RESULT_OK, result);
                            finish();
                        } else {
                            errorText.setText(translateError(error));
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * The server's refusal in the user's words.
     */
    public static String translateError(String error) {
        // A null error becomes "", which matches no phrase and gives the generic message. The
        // phrases are substrings checked in order after lowercasing, so "Error: Name Taken"
        // becomes "error: name taken" and maps to the taken-name text.
        String e = StringUtils.orDefault(error, "").toLowerCase();
        if (e.contains("name taken")) {
            return "Это имя уже занято";
        }
        if (e.contains("bad name")) {
            return "Имя может содержать от 3 до 32 латинских букв, цифр, точек, дефисов или подчёркиваний";
        }
        if (e.contains("not the owner")) {
            return "Менять имя может только создатель сообщества";
        }
        // Only unrecognised errors are logged.
        Logger.warn("CTCNA", "rename error " + e);
        return "Не удалось сменить имя";
    }

    @Override
    public void saveState(Bundle bundle) {
        BundleUtils.putInt(bundle, "community_id", communityId);
        BundleUtils.putString(bundle, "community_initial_name", initialName);
    }

    @Override
    public String getLogTag() {
        return String.format("ChangeTalvovanCommunityNameActivity>communityId=%d;name=%s", communityId, initialName);
    }
}
