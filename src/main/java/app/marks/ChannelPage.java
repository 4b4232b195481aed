/*
 * Shows the channels the account follows, each with its icon, name, description and unread count,
 * and a tap opens that channel. The rows come from the element rows of the channel type, which
 * reload() resolves through ElementFactory and keeps only where the property "subscribed" is "1".
 * reload() runs when the view is built, on every resume and when a message of kind 3 about
 * channels arrives. onStart asks the service thread to sync the channels, so the list can change
 * after that sync.
 */
package app.marks;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.access.CounterUtils;
import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.text.StringUtils;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.ContactsMainMenuActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The launcher's channels tab: the channels the account follows with their unread counts; a
 * tap opens the channel's feed.
 */
public class ChannelPage extends BaseFragment {
    /**
     * Filled again by reload() and read by the adapter by position, so a position from a click
     * always refers to this list.
     */
    private final ArrayList<Element> channels = new ArrayList<>();
    private ListView listView;
    private TextView emptyText;
    private BaseAdapter adapter;

    public static ChannelPage newInstance() {
        return new ChannelPage();
    }

    /**
     * The screen key of the launcher's channels tab (NotificationResponseActivity).
     */
    public static String getMainTag() {
        // Used both as this page's screen tag and as the tab name passed to
        // ContactsMainMenuActivity.onTabEvent.
        return "main:forums";
    }

    /**
     * True when the account can subscribe to the channel (it does not follow it yet).
     */
    public static boolean canSubscribe(Element channel) {
        // A channel with no "subscribed" property counts as not followed, so it can be subscribed
        // to; a null channel never can.
        return channel != null && !"1".equals(channel.getProperty("subscribed", "0"));
    }

    @Override
    public String getScreenTag() {
        return getMainTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.main_list_layout, container, false);
        listView = layout.findViewById(R.id.mainListView);
        emptyText = layout.findViewById(R.id.mainListEmptyText);
        // The empty text is shown only when reload() finds no followed channel.
        emptyText.setText("Вы пока не подписаны на каналы");
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return channels.size();
            }

            @Override
            public Object getItem(int position) {
                return channels.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row id is the channel's element id, not its position.
                return channels.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is filled in again field by field; the date is set to "" so an
                // old value never stays on the row.
                View view = convertView != null ? convertView
                        : BaseActivity.getInflater(getContext()).inflate(R.layout.main_list_item_layout, parent, false);
                Element channel = channels.get(position);
                ((ImageView) view.findViewById(R.id.mainListItemImg)).setImageDrawable(Element.getIcon(channel));
                ((TextView) view.findViewById(R.id.mainListItemTitle)).setText(channel.displayName());
                ((TextView) view.findViewById(R.id.mainListItemText)).setText(channel.getProperty("description", ""));
                ((TextView) view.findViewById(R.id.mainListItemDate)).setText("");
                TextView count = view.findViewById(R.id.mainListItemCount);
                int unread = CounterUtils.getUnreadCount(channel);
                count.setText(StringUtils.formatCount(unread));
                // The count badge is hidden at zero, so only channels with unread items show a
                // number.
                count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseActivity activity = getMainActivity();
                // Nothing opens when the fragment has no main activity, for example after it has
                // been detached.
                if (activity != null) BaseActivity.openChannel(activity, channels.get(position));
            }
        });
        reload();
        cacheView(layout);
        return layout;
    }

    /**
     * Reads the followed channels from the database and redraws the list.
     */
    public void reload() {
        // reload() can run from onResume or handleMessage before onCreateView has built the list;
        // it does nothing then.
        if (listView == null) return;
        channels.clear();
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.ElementQuery.ofType(Element.TYPE_CHANNEL));
            while (c.moveToNext()) {
                // Column 1 of the row is the id; the element object comes from ElementFactory's
                // in-memory copy, whose properties decide the subscription.
                Element channel = ElementFactory.getElement(c.getInt(1), Element.TYPE_CHANNEL);
                if (channel != null && "1".equals(channel.getProperty("subscribed", "0"))) channels.add(channel);
            }
        } catch (Exception e) {
            // On a failed query the channels read so far are still shown.
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                // The sync runs on the service thread, not on the UI thread.
                ServiceManager.syncChannels();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
        // The hosting launcher is told the tab was resumed only when it is a
        // ContactsMainMenuActivity.
        if (getActivity() instanceof ContactsMainMenuActivity) ((ContactsMainMenuActivity) getActivity()).onTabEvent(getMainTag(), "resume");
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        // The message is not reported as handled, even after a reload.
        if (msg.what == 3 && msg.arg1 == Element.TYPE_CHANNEL) reload();
        return false;
    }
}
