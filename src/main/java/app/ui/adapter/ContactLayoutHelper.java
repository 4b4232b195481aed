package app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.about.FontSettings;
import app.animation.ActivityMessenger;
import app.animation.AuthState;
import app.animation.ContactNameFormatter;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.element.BlacklistUser;
import app.marks.BaseFragment;
import app.model.AvatarLoader;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The expandable list of groups and their users: the contacts tab (contact groups) and the users
 * catalog (its departments). A group row shows the name, the online/total count, the expand arrow
 * and a menu button (tagged with the group); a user row the avatar, name, status line, online mark,
 * an in-contacts mark outside the contact groups, and a menu button tagged "userId;groupId". The
 * avatar and the name carry the user id as their tag. Offline users can be hidden.
 * Also lines up a contact row's name and company texts (adjustMargins).
 */
public class ContactLayoutHelper extends BaseExpandableListAdapter {
    private final BaseActivity activity;
    private final ArrayList<Element> groups;
    private final View.OnClickListener userMenuListener;
    private final View.OnClickListener groupMenuListener;
    private final View.OnLongClickListener noteListener;
    private final View.OnClickListener openMessagesListener;
    private final View.OnClickListener userInfoListener;
    private final boolean selectMode;
    private final Set<Integer> selectedIds;
    private final View.OnClickListener selectListener;
    private final BaseFragment fragment;
    private Boolean loadingShown = null;
    private final HashMap<Element, Drawable> avatars = new HashMap<>();
    private boolean hideOffline = false;
    /** The users each group showed since the last notification (the connection's thread replaces a group's list). */
    private final HashMap<Element, List<Element>> shownUsers = new HashMap<>();

    /**
     * groups is read as it is (the caller refills it and calls notifyDataSetChanged). In
     * selectMode a tap on a user row toggles its id in selectedIds and calls selectListener
     * instead of opening messages. fragment is the host fragment (or null): while the list is empty
     * because the connection is still signing in and fetching, its preloader is shown.
     */
    public ContactLayoutHelper(BaseActivity activity, ArrayList<Element> groups, View.OnClickListener userMenuListener,
                               View.OnClickListener groupMenuListener, View.OnLongClickListener noteListener,
                               View.OnClickListener openMessagesListener, View.OnClickListener userInfoListener,
                               boolean selectMode, Set<Integer> selectedIds, View.OnClickListener selectListener,
                               BaseFragment fragment) {
        this.activity = activity;
        this.groups = groups;
        this.userMenuListener = userMenuListener;
        this.groupMenuListener = groupMenuListener;
        this.noteListener = noteListener;
        this.openMessagesListener = openMessagesListener;
        this.userInfoListener = userInfoListener;
        this.selectMode = selectMode && selectedIds != null;
        this.selectedIds = selectedIds;
        this.selectListener = selectListener;
        this.fragment = fragment;
    }

    /**
     * Sets the name's and company's margins in a contact row: a small gap between the two lines.
     */
    public static void adjustMargins(LinearLayout infoLayout, TextView name, TextView company) {
        if (infoLayout == null || name == null || company == null) return;
        int gap = ViewUtils.dpToPx(2, infoLayout.getContext());
        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) name.getLayoutParams();
        nameParams.setMargins(0, gap, 0, 0);
        name.setLayoutParams(nameParams);
        LinearLayout.LayoutParams companyParams = (LinearLayout.LayoutParams) company.getLayoutParams();
        companyParams.setMargins(0, gap, 0, gap);
        company.setLayoutParams(companyParams);
    }

    @Override
    public void notifyDataSetChanged() {
        shownUsers.clear();
        super.notifyDataSetChanged();
        showLoading(groups.isEmpty() && !ServiceManager.isActive() && AuthState.hasCredentials());
    }

    /**
     * Tells the host fragment (message 20 with its tag) to show (arg2 0) or hide its preloader,
     * when that changes.
     */
    private void showLoading(boolean loading) {
        if (fragment == null || (loadingShown != null && loadingShown == loading)) return;
        loadingShown = loading;
        ActivityMessenger.send(20, 0, loading ? 0 : 1, fragment.getInstanceTag());
    }

    public void setHideOffline(boolean hide) {
        if (hideOffline == hide) return;
        hideOffline = hide;
        notifyDataSetChanged();
    }

    /**
     * Users whose data changed (an Element or a list of them): their cached avatars are dropped.
     */
    public void updateUser(Object changed) {
        if (changed instanceof Element) {
            avatars.remove(changed);
        } else if (changed instanceof List) {
            for (Object o : (List<?>) changed) {
                avatars.remove(o);
            }
        }
    }

    /** The users of a group that are shown (all, or the online ones), as at the last notification. */
    private List<Element> usersOf(Element group) {
        List<Element> shown = shownUsers.get(group);
        if (shown != null) return shown;
        shown = new ArrayList<>();
        for (Element e : group.getChildren()) {
            if (!hideOffline || !(e instanceof BlacklistUser) || ((BlacklistUser) e).isOnline()) shown.add(e);
        }
        shownUsers.put(group, shown);
        return shown;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return usersOf(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return usersOf(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
        Element group = groups.get(groupPosition);
        TextView name = view.findViewById(R.id.contactListGroupLayoutName);
        ViewUtils.applyTextStyle(name, activity);
        ViewUtils.setTextSize(name, FontSettings.getMainTextSize());
        name.setText(ContactNameFormatter.format(group));
        int online = 0;
        for (Element e : group.getChildren()) {
            if (e instanceof BlacklistUser && ((BlacklistUser) e).isOnline()) online++;
        }
        TextView count = view.findViewById(R.id.contactListGroupLayoutCount);
        ViewUtils.applyTextStyle(count, activity);
        count.setText(String.format("%d/%d", online, group.getChildCount()));
        ImageView arrow = view.findViewById(R.id.contactListGroupLayoutArrowImg);
        arrow.setImageDrawable(ResourceUtils.getDrawable(isExpanded ? "@drawable;vmg_contact_group_down" : "@drawable;vmg_contact_group_right"));
        View menu = view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
        menu.setTag(group);
        menu.setOnClickListener(groupMenuListener);
        menu.setVisibility(groupMenuListener != null ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_contact_layout, parent, false);
        Element group = groups.get(groupPosition);
        final Element user = (Element) getChild(groupPosition, childPosition);
        BlacklistUser bu = user instanceof BlacklistUser ? (BlacklistUser) user : null;

        ImageView avatar = view.findViewById(R.id.contactListContactAvatar);
        Drawable picture = avatars.get(user);
        if (picture == null) {
            picture = AvatarLoader.getAvatarDrawable(bu, true);
            if (picture != null) avatars.put(user, picture);
        }
        avatar.setImageDrawable(picture);
        avatar.setTag(user.getId());
        avatar.setOnClickListener(userInfoListener);

        ImageView onlineMark = view.findViewById(R.id.contactListContactOnlineImg);
        onlineMark.setVisibility(bu != null && bu.isOnline() ? View.VISIBLE : View.INVISIBLE);

        TextView name = view.findViewById(R.id.contactListContactName);
        ViewUtils.applyTextStyle(name, activity);
        ViewUtils.setTextSize(name, FontSettings.getMainTextSize());
        name.setText(ContactNameFormatter.format(user));
        name.setTextColor(Color.parseColor(Element.getTextColor(user)));
        TextView status = view.findViewById(R.id.contactListContactStatus);
        ViewUtils.applyTextStyle(status, activity);
        ViewUtils.setTextSize(status, FontSettings.getSecondaryTextSize());
        status.setText(ContactNameFormatter.getStatusText(user));

        View info = view.findViewById(R.id.contactListContactInfoLayout);
        info.setTag(user.getId());
        info.setOnLongClickListener(noteListener);
        boolean selected = selectMode && selectedIds.contains(user.getId());
        view.setBackgroundColor(selected ? Color.parseColor("#DCE6F5") : Color.parseColor("#F3F4F7"));
        if (selectMode) {
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selectedIds.remove(user.getId())) selectedIds.add(user.getId());
                    notifyDataSetChanged();
                    if (selectListener != null) selectListener.onClick(v);
                }
            });
        } else {
            info.setOnClickListener(openMessagesListener);
        }

        // the in-contacts mark is for lists other than the contact groups (the catalog)
        ImageView inContacts = view.findViewById(R.id.contactListContactInContactsImg);
        boolean showMark = group.getType() != Element.TYPE_CONTACT_GROUP && user.getType() == Element.TYPE_USER;
        if (showMark) {
            inContacts.setImageDrawable(ResourceUtils.getDrawable(BlacklistUser.isInContacts(user.getId())
                    ? "@drawable;vmg_check_in_contacts" : "@drawable;vmg_check_not_in_contacts"));
        }
        inContacts.setVisibility(showMark ? View.VISIBLE : View.GONE);
        String menuTag = user.getId() + ";" + group.getId();
        inContacts.setTag(menuTag);
        inContacts.setOnClickListener(userMenuListener);
        View menu = view.findViewById(R.id.contactListContactMenuImgBtnLayout);
        menu.setTag(menuTag);
        menu.setOnClickListener(userMenuListener);
        view.findViewById(R.id.contactListContactDivider).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
        return view;
    }
}
