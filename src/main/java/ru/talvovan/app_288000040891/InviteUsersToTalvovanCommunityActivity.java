/*
 * Lets the user collect user identifiers for a community, send them as invitations in one
 * multipart POST, and see a per-user outcome next to each list row. Typed entries go through
 * addUser into the users list. UsersAdapter shows that list together with inviteResults. The send
 * button packs the list with buildInviteParams and hands it to InviteSendTask. The task's response
 * is parsed by parseResponse4 and delivered to onInviteResponse. The list's height is recomputed
 * through scheduleListResize, which posts applyListHeight. applyListHeight relies on
 * computeListHeight, whose result is cached in availableListHeight until a configuration change
 * resets it to -1.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.about.FontSettings;

import app.ui.adapter.UsersAdapter;

import app.config.AppConfig;

import app.text.StringUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.animation.JsonUtils;
import app.animation.ListViewStyler;
import app.animation.MultipartWriter;
import app.animation.ConnectionConfigurator;
import app.animation.Logger;
import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.DisplayUtils;
import app.animation.TempFileCleaner;

import org.json.JSONObject;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {
    private float maxListHeightFactor, screenHeight;

    // when this value < 0, no list height was computed
    private int availableListHeight;

    private Button closeButton;
    private Button sendButton;

    private ImageView addButton;
    private EditText userInfoInput;
    private TextView captionText;

    private ListView usersListView;
    /**
     * Built in onCreate over users and inviteResults; each change to either collection in this
     * class is made inside runOnUi and followed by notifyDataSetChanged.
     */
    private UsersAdapter usersAdapter;

    private ArrayList<String> users;
    /**
     * Maps each listed user string to "true" or "false" after a send; onClick empties it before a
     * new send.
     */
    private HashMap<String, String> inviteResults;
    private ArrayList<LinearLayout> userRows;

    private LinearLayout enterLayout, totalLayout, buttonsLayout;

    /**
     * Stays -1 unless onCreate finds the intent extra; buildInviteParams sends it as the "to"
     * field.
     */
    private int communityId;

    /**
     * Runs one invitation POST in the background; errorMessage holds a failure summary, result the
     * per-user outcome, and onPostExecute merges both into the map passed to the activity.
     */
    public static class InviteSendTask extends app.animation.BackgroundTask {
        private String url, errorMessage, statusText, cookie, caption;

        private HashMap<String,String> formFields;
        private HashMap<String,String> result;

        private InviteUsersToTalvovanCommunityActivity activity;

        public InviteSendTask(InviteUsersToTalvovanCommunityActivity act, String u, String c, String cp, HashMap<String, String> fields) {
            super();

            errorMessage = "";
            statusText = "";
            formFields=new HashMap<>(); result = new HashMap<>();
            activity = act;
            url = u;
            cookie = c;
            caption = cp;
            // Replaces the empty map created above with the caller's map, so the caller's entries
            // are the ones written to the request.
            formFields=fields;
        }

        @Override
        public boolean isActivityAvailable() {
            return BaseActivity.isAlive(activity);
        }

        /**
         * Returns {"error": msg} when the top-level "error" is non-empty; otherwise one entry per
         * key under "users". For example {"users":{"u1":{"result":"TRUE"},"42":{"result":"no"}}}
         * gives u1→"true" and 42→"false".
         */
        public static HashMap<String,String> parseResponse4(String responseString){
            HashMap<String,String> results=new HashMap<>();

            try
            {
                JSONObject response = new JSONObject(responseString);

                String error=JsonUtils.getString(response,"error","");
                if (error.length()>0) results.put("error",error);  // error by whole operation
                else {
                    // fill result hash
                    if (response.has("users")){
                        JSONObject usersParameters=JsonUtils.getObject(response,"users",null);
                        if (usersParameters!=null)
                        {
                            for (Iterator<String>iter=usersParameters.keys();iter.hasNext();){
                                String user=iter.next();
                                if (user!=null) {
                                    JSONObject userParams=JsonUtils.getObject(usersParameters,user,null);
                                    if (userParams!=null)
                                    {
                                        String userResult=JsonUtils.getString(userParams,"result","");
                                        // Any result other than "true" (in any letter case),
                                        // including a missing one, becomes "false"; lower-casing
                                        // lets "TRUE" count as success.
                                        if (!userResult.toLowerCase().equals("true")) userResult="false";
                                        results.put(user,userResult.toLowerCase());
                                    }
                                }
                            }
                        }
                    }
                    else{
                        // Without a "users" key the map comes back empty, so onInviteResponse
                        // marks every user false.
                        Logger.warn("IUTBCA","error format parseResponse()="+responseString);
                    }
                }

            }catch(Exception e)
            {
                // Parse errors are logged and swallowed; the caller gets whatever entries were
                // collected before the exception.
                Logger.logException(e);
                Logger.error("IUTBCA", "error except parseResponse()="+responseString, e);
            }

            return results;
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            statusText = "";
        }
        @Override
        protected Void doInBackground(Void... voids) {
                if (cookie!=null) {
                    // TempFileCleaner.begin runs only for a non-empty cookie, while end runs in
                    // the finally block on every path.
                    if (cookie.length()>0) TempFileCleaner.begin(cookie);
                }

                try {
                    URL url2 = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)url2.openConnection();

                    ConnectionConfigurator.configure(conn);

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setUseCaches(false);

                    // The current time in milliseconds makes the boundary differ per request; the
                    // same string must appear in the Content-Type header and in every part written
                    // below.
                    String boundary = String.format("----bimv%siutbca%d", "1.11.77.3", System.currentTimeMillis());

                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);


                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                    // writeField receives false only for the first field actually written, then
                    // true for the rest.
                    boolean hasPreviousField = false;
                    MultipartWriter.writeStart(dos, boundary);
                    for (Map.Entry<String, String> entry : formFields.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // Entries with a null key or value are skipped and do not flip
                        // hasPreviousField.
                        if ((key!=null)&&(value!=null)) {
                            MultipartWriter.writeField(dos, boundary, key, StringUtils.encode(value), hasPreviousField);
                            hasPreviousField = true;
                        }
                    }
                    MultipartWriter.writeEnd(dos, boundary);

                    // process response
                    int code=conn.getResponseCode();
                    // On a non-200 status, result stays the empty map from the constructor, so the
                    // activity receives only the error key added in onPostExecute.
                    if (code!=HttpURLConnection.HTTP_OK) {
                        errorMessage = "Ошибка соединения с сервером";
                        // error log
                        Logger.warn("IUTBCA", String.format("error inviting users to community %s code=%d url=%s", caption, code, url));
                        Logger.logErrorResponse(conn);
                        return null;
                    }
                    else {
                        // read response
                        String resp = StringUtils.readStream(conn.getInputStream());
                        // An empty body is treated like a failed request and takes the same error
                        // path.
                        if (resp.length() == 0) {
                            errorMessage = "Не удалось получить ответ";
                            Logger.warn("IUTBCA", String.format("error changing name %s - response is empty, url=%s", caption, url));
                            Logger.logErrorResponse(conn);
                            return null;
                        }

                        // result is replaced only when a non-empty 200 response was read.
                        result = parseResponse4(resp);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                    Logger.error("IUTBCA", String.format("exception inviting users to community %s url=%s", caption, StringUtils.orDefault(url,"null")), e);
                    errorMessage = "Ошибка отправки" + AppConfig.debugText(" - не удалось сделать запрос на сервер");
                    return null;
                }
                finally {
                    TempFileCleaner.end();
                }

                return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Delivery is skipped when the activity is no longer alive, so a finished screen is
            // not updated.
            if (isActivityAvailable()) {
                // onInviteResponse looks for "own_post_error_key" first, so on failure it shows a
                // toast and leaves inviteResults as they are.
                if (errorMessage.length() > 0) result.put("own_post_error_key", errorMessage);
                activity.onInviteResponse(result);
            }
        }
    }

    @Override
    public void updateTitle()
    {
        super.updateTitle();

        setActionBarTitle("Пригласить в сообщество");refreshOptionsMenu();
    }

    public InviteUsersToTalvovanCommunityActivity()
    {
        // availableListHeight of -1 tells computeListHeight to measure again.
        maxListHeightFactor=0; screenHeight=0; availableListHeight=-1;
        communityId=-1;

        users=new ArrayList<>();
        inviteResults=new HashMap<>();

        userRows=new ArrayList<>();
    }

    @Override
    public String getLogTag()
    {
        return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", communityId);
    }

    /**
     * Trims the input and rejects null or blank text, a value already in the list after trimming,
     * and calls made before onCreate has created the adapter. For example "  42 " is added as
     * "42", and a second "42" returns false. The append itself runs inside runOnUi.
     */
    public boolean addUser(final String user)
    {
        if ((user==null)||(user.trim().length()==0)) return false;

        final String trimmedUser=user.trim();
        if (users.contains(trimmedUser)) return false;

        if (usersAdapter==null) return false;

        // add
        runOnUi(this, new Runnable() {
            @Override
            public void run() {
                users.add(trimmedUser);

                if (usersAdapter!=null) usersAdapter.notifyDataSetChanged();
            }
        });

        // recompute the list height
        scheduleListResize();

        return true;
    }

    /**
     * Rebuilds inviteResults from the current users list, not from the response keys. Every listed
     * user therefore gets "true" or "false", and response entries for users not in the list are
     * dropped. For example, users [u1,u2] and results {u1:"true"} give u1→true and u2→false. A
     * server-level "error" marks every user false.
     */
    public void onInviteResponse(HashMap<String, String> results)
    {
        // the request failed as a whole
        String totalError=results.get("own_post_error_key");
        if (totalError!=null)
        {
            Toast.makeText(this,totalError,Toast.LENGTH_LONG).show();
            return;
        }

        totalError=results.get("error");
        boolean errorExists=(totalError!=null);
        if (errorExists) Logger.warn("IUTBCA","inviting users to community total error = "+totalError);

        HashMap<String, String> realResults=new HashMap<>();
        boolean success;
        String value;
        for (int indexUser=0; indexUser<users.size(); indexUser++)
        {
            String user=users.get(indexUser);
            success=false;

            if (!errorExists) {
                value = results.get(user);
                if (value != null) {
                    // Only the exact string "true" counts; parseResponse4 has already lower-cased
                    // values.
                    if (value.equals("true")) success = true;
                }
            }

            if (success) realResults.put(user, "true");
            else realResults.put(user, "false");
        }

        // The map is cleared and refilled inside one UI-thread runnable, just before the adapter
        // is notified.
        runOnUi(this, new Runnable() {
            @Override
            public void run() {
                inviteResults.clear();
                inviteResults.putAll(realResults);

                if (usersAdapter!=null) usersAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Computes the cached list height as the screen height minus a button allowance (40dp when
     * width > height, otherwise 60dp), minus totalLayout's top on screen, minus the measured
     * heights of the entry row, button row and caption. For example, with y=1920, an allowance of
     * 180px, top 200 and heights 150, 120 and 100, the result is 1170.
     */
    public int computeListHeight()
    {
        if (availableListHeight<0)
        {
            Point size= DisplayUtils.getScreenSize(this);
            availableListHeight=size.y;

            int buttonHeight=ViewUtils.dpToPx((size.x>size.y?40f:60f),this);
            availableListHeight-=buttonHeight;

            Rect rect = new Rect();
            if (totalLayout!=null) {
                // The top is subtracted only when getGlobalVisibleRect reports the layout as
                // visible.
                if (totalLayout.getGlobalVisibleRect(rect)) availableListHeight -= rect.top;
            }

            if (enterLayout!=null) {
                // UNSPECIFIED specs measure the view's natural size without any constraint from
                // its parent.
                enterLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int h1=enterLayout.getMeasuredHeight();

                availableListHeight-=enterLayout.getMeasuredHeight();
            }

            if (buttonsLayout!=null) {
                buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int h1=buttonsLayout.getMeasuredHeight();

                availableListHeight-=buttonsLayout.getMeasuredHeight();
            }

            if (captionText!=null) {
                captionText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int h1=captionText.getMeasuredHeight();

                availableListHeight-=captionText.getMeasuredHeight();
            }
        }

        return availableListHeight;
    }

    /**
     * Always puts "to" and "from", and puts "users" only for a non-empty list, comma-joined in
     * list order: ["u1","42"] becomes "u1,42". onClick relies on fewer than three entries meaning
     * an empty list.
     */
    public HashMap<String,String> buildInviteParams()
    {
        HashMap<String, String> params=new HashMap<>();

        params.put("to", String.valueOf(communityId));
        params.put("from", String.valueOf(AppConfig.getMyUserId()));

        StringBuilder usersListBuilder=new StringBuilder();
        int indexUser=0; String user;
        while (indexUser<users.size())
        {
            user=users.get(indexUser);
            if (indexUser>0) usersListBuilder.append(",");
            usersListBuilder.append(user);

            indexUser++;
        }

        if (usersListBuilder.length()>0) params.put("users", usersListBuilder.toString());

        return params;
    }

    /**
     * Also makes this activity the button's click listener, which is how send and close clicks
     * reach onClick. The color must be a string Color.parseColor accepts, such as "#00B300".
     */
    public void styleButton(Button button, String color)
    {
        if ((button==null)||(color==null)) return;

        button.setAllCaps(false);
        Drawable drawable=ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawable!=null) {
            DrawableHelper.setBackground(button, drawable);
            // tint a private copy of the rounded background
            Drawable coloredDrawable=button.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable)coloredDrawable).setColor(Color.parseColor(color));
            DrawableHelper.setBackground(button, coloredDrawable);
        }
        button.setGravity(android.view.Gravity.CENTER);
        // Replaces whatever layout params the layout file gave the button with WRAP_CONTENT
        // LinearLayout params.
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
        int padding=ViewUtils.dpToPx(10f,this);
        button.setPadding(padding,0,padding,0);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v!=null) {
            switch(v.getId())
            {
                case R.id.talvovanInviteUsersBtnSend:
                {
                    // Type 2 selects the invitation endpoint; a null or empty endpoint stops the
                    // send before any request is built.
                    String invitationChannel=CreateTalvovanCommunityActivity.getEndpointForType(2);
                    if ((invitationChannel==null)||(invitationChannel.length()==0))
                    {
                        Toast.makeText(this,"Нет ссылки для приглашения",Toast.LENGTH_LONG).show();
                        return;
                    }

                    invitationChannel= app.text.StringUtils.completeUrl(invitationChannel);

                    HashMap<String,String> inviteParams=buildInviteParams();
                    // Only "to" and "from" present means no users were added.
                    if (inviteParams.size()<3) {
                        Toast.makeText(this,"Не хватает параметров",Toast.LENGTH_LONG).show();
                        return;
                    }

                    // reset current invitation results
                    // clear and notify adapter

                    inviteResults.values().clear();
                    // The values().clear() just above removes every entry from inviteResults, so
                    // after this notify the rows show no outcome until onInviteResponse fills the
                    // map again.
                    runOnUi(this, new Runnable() {
                        @Override
                        public void run() {
                            if (usersAdapter!=null) usersAdapter.notifyDataSetChanged();
                        }
                    });

                    InviteSendTask task = new InviteSendTask(this, invitationChannel, "Отправка приглашений", "sending invitations to "+String.valueOf(communityId), inviteParams);
                    // The outcome comes back through onPostExecute to onInviteResponse.
                    task.execute();
                } break;

                case R.id.talvovanInviteUsersBtnClose:
                {
                    finish();
                } break;

                case R.id.talvovanInviteUsersBtnAdd:
                {
                    if (userInfoInput==null) return;

                    String userInfo=userInfoInput.getText().toString();
                    // The input is cleared only when addUser accepted the entry, so rejected text
                    // stays in the field.
                    if (addUser(userInfo)) userInfoInput.setText("");
                } break;
            }
        }
    }

    /**
     * Clamps the list's content height, as reported by BaseActivity.getListHeight, to at least
     * 100dp and at most computeListHeight. The upper bound is applied last, so it wins when the
     * available space is under 100dp. For example, with a 300px minimum and 900px available,
     * content of 60 gives 300 and content of 1200 gives 900.
     */
    public void applyListHeight()
    {
        if (usersListView==null) return;

        int minListHeight=ViewUtils.dpToPx(100f,this);
        int curListHeight=BaseActivity.getListHeight(usersListView);
        int availListHeight=computeListHeight();

        if (curListHeight<minListHeight) curListHeight=minListHeight;
        if (curListHeight>=availListHeight) curListHeight=availListHeight;

        // The cast expects the list's parent to be a LinearLayout.
        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)usersListView.getLayoutParams();
        params.height=curListHeight;
        usersListView.setLayoutParams(params);
        usersListView.requestLayout();
    }

    /**
     * Goes through runOnUi and then the list's own message queue, so applyListHeight runs after
     * work already queued on the list, such as a pending layout.
     */
    public void scheduleListResize()
    {
        runOnUi(this, new Runnable() {
            @Override
            public void run() {
                if (usersListView!=null) usersListView.post(new Runnable() {
                    @Override
                    public void run() {applyListHeight();}
                });
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation or size change makes the cached height stale, so it is reset before resizing.
        availableListHeight=-1;
        scheduleListResize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_users_to_talvovan_community);

        Intent i=getIntent();
        // Without an intent or the extra, communityId stays -1 and is sent that way.
        if (i!=null) communityId=BundleUtils.getInt(i,"community_id_param",-1);

        // screenHeight actually holds FontSettings.getTextSize(), which is applied below as the
        // caption's text size.
        screenHeight= FontSettings.getTextSize();
        maxListHeightFactor=screenHeight*0.75f;
        sendButton=(Button)findViewById(R.id.talvovanInviteUsersBtnSend);
        ViewUtils.applyTextStyle(sendButton);

        closeButton=(Button)findViewById(R.id.talvovanInviteUsersBtnClose);
        ViewUtils.applyTextStyle(closeButton);

        // The add button gets its listener here, while send and close get theirs in styleButton.
        addButton=(ImageView)findViewById(R.id.talvovanInviteUsersBtnAdd); ViewUtils.applyTextStyle(addButton); addButton.setOnClickListener(this);
        userInfoInput=(EditText)findViewById(R.id.talvovanInviteUsersUserInfo); ViewUtils.applyTextStyle(userInfoInput);

        totalLayout=(LinearLayout)findViewById(R.id.talvovanInviteUsersTotatLayout);
        buttonsLayout=(LinearLayout)findViewById(R.id.talvovanInviteUsersButtonsLayout);
        enterLayout=(LinearLayout)findViewById(R.id.talvovanInviteUsersEnterLayout);

        captionText=(TextView)findViewById(R.id.talvovanInviteUsersCaptionText); ViewUtils.setTextSize(captionText, this, screenHeight);
        String invitationText="Пригласите в сообщество участников, добавив их E-mail'ы или id на portal.example в список:";
        captionText.setText(invitationText);
        captionText.setTextColor(Color.parseColor("#000000"));

        styleButton(sendButton, "#00B300");
        styleButton(closeButton, "#BFBFBF");

        usersAdapter = new UsersAdapter(this, users, inviteResults, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v!=null) {
                    // The clicked view's tag is expected to be the user string for that row;
                    // removing it also drops that user's result.
                    final String tag = (String)v.getTag();
                    if (tag!=null) {
                        // removing from users
                        runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                if (users.remove(tag)) {
                                    inviteResults.remove(tag);
                                    if (usersAdapter!=null) usersAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        });

        usersListView=(android.widget.ListView)findViewById(R.id.talvovanInviteUsersListView);
        usersListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        usersListView.setScrollbarFadingEnabled(false);
        usersListView.setDivider(null);
        ListViewStyler.apply(usersListView, this, true);

        usersListView.setAdapter(usersAdapter);

        scheduleListResize();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Repeats the resize once the window has focus, when layout results are more likely to be
        // available than during onCreate.
        if (hasFocus) scheduleListResize();
    }
}
