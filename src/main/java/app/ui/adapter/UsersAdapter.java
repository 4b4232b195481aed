/*
 * Binds one row per string in users, looked up by position. results maps a user string to the
 * server's answer and is read again on every getView, so changes to either collection show on the
 * next bind. Rows are recycled through convertView, and the text, the mark and the remove button
 * are all set on each bind so no state from an earlier user remains. The one shared onRemove
 * listener tells rows apart only by the button's tag.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The users entered on the invitation screen: each row shows the e-mail or id, the mark of the
 * server's answer for it ("true" a tick, "false" a cross, none before sending) and a remove button
 * whose tag is the user string.
 */
public class UsersAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<String> users;
    private final HashMap<String, String> results;
    private final View.OnClickListener onRemove;

    public UsersAdapter(Activity activity, ArrayList<String> users, HashMap<String, String> results,
                        View.OnClickListener onRemove) {
        this.activity = activity;
        this.users = users;
        this.results = results;
        this.onRemove = onRemove;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list gives null instead of throwing; getView then shows empty
        // text and no mark.
        return position >= 0 && position < users.size() ? users.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when a user before it is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The text style is applied only at inflation because a recycled row keeps it.
        if (row == null) {
            row = BaseActivity.getInflater(activity).inflate(R.layout.talvovan_invite_user_item_layout, parent, false);
            ViewUtils.applyTextStyle(row.findViewById(R.id.talvovanInviteUserItemText), activity);
        }
        String user = (String) getItem(position);
        TextView text = row.findViewById(R.id.talvovanInviteUserItemText);
        text.setText(user);
        ImageView mark = row.findViewById(R.id.talvovanInviteUserItemResult);
        // A null user is never looked up, so it always shows no mark.
        String result = user == null ? null : results.get(user);
        if (result == null) {
            mark.setImageDrawable(null);
            mark.setContentDescription(null);
            // INVISIBLE rather than GONE keeps the mark's space in the row.
            mark.setVisibility(View.INVISIBLE);
        } else {
            // Any answer other than "true", "false" included, shows the cross.
            boolean invited = "true".equals(result);
            mark.setImageDrawable(ResourceUtils.getDrawable(invited ? "@drawable;vmg_yes" : "@drawable;vmg_no"));
            mark.setContentDescription(invited ? "Приглашение отправлено" : "Не удалось пригласить");
            mark.setVisibility(View.VISIBLE);
        }
        ImageView remove = row.findViewById(R.id.talvovanInviteUserItemRemove);
        remove.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
        // Equal strings in users give equal tags, so the listener cannot tell such rows apart.
        remove.setTag(user);
        remove.setOnClickListener(onRemove);
        return row;
    }
}
