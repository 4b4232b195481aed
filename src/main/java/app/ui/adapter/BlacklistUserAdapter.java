/*
 * Turns a list of elements into rows of a list view and fills only rows whose item is a
 * BlacklistUser. getView inflates the row layout once for each new view and keeps its child views
 * in a ViewHolder stored as the view's tag. On every call it refills the avatar, name, padding and
 * divider. Each clickable child is tagged with its item, so the three shared listeners from the
 * constructor can tell which row was tapped. Pixel sizes come from dp values on first use and are
 * cached in fields.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.about.FontSettings;
import app.model.AvatarLoader;
import app.element.BlacklistUser;
import model.Element;
import app.animation.ContactNameFormatter;
import app.animation.Logger;
import app.animation.ViewUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

public class BlacklistUserAdapter extends ArrayAdapter {

	/**
	 * Size in dp whose half, 5dp, becomes the top and bottom padding of every row.
	 */
	private static float basePadding = 10.0F;
	private List<Element> items = null;
	private LayoutInflater inflater;
	private BaseActivity context;

	private View.OnClickListener avatarClickListener;
	private View.OnClickListener nameClickListener;
	private View.OnClickListener menuClickListener;

	/**
	 * A value of -1 means not yet computed; the matching getter fills it on first call and reuses
	 * it afterwards.
	 */
	private int cachedHalfPadding = -1;
	private int cachedDividerOffset = -1;
	private int selectedPosition = -1;
	private int highlightedPosition = -1;

	public BlacklistUserAdapter(BaseActivity activity, List<Element> set_items, View.OnClickListener acl, View.OnClickListener ncl, View.OnClickListener mcl) {
		// The items are kept in this class's own list, which getCount and getItem read, so the
		// items are never handed to ArrayAdapter's own storage.
		super(activity, R.layout.blacklist_user_layout);

		items = set_items;
		inflater = BaseActivity.getInflater(activity);
		context = activity;

		avatarClickListener = acl;
		nameClickListener = ncl;
		menuClickListener = mcl;
	}


	public int getDividerOffset() {
		if (cachedDividerOffset < 0) {
			cachedDividerOffset = ViewUtils.dpToPx(20.0F, context);
		}
		return cachedDividerOffset;
	}


	public int getHalfPadding() {
		if (cachedHalfPadding < 0) {
			cachedHalfPadding = ViewUtils.dpToPx((basePadding * 0.5F), context);
		}
		return cachedHalfPadding;
	}

	public int getCount() {
		// A null list behaves as an empty adapter.
		return items == null ? 0 : items.size();
	}
	
    
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

    @Override
    public boolean hasStableIds() {
        return true;
    }

	@Override
	public long getItemId(int position) {
		// Only BlacklistUser rows report their element id; other items and missing items all
		// report 0.
		Object item = getItem(position);
		if(item != null){
			if(item instanceof BlacklistUser){
				return ((Element) item).getId();
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		Element item = (Element) getItem(position);

		// For any other item, convertView is returned exactly as passed in.
		if (item != null && item instanceof BlacklistUser) {

			if (convertView == null) {
				convertView = BaseActivity.getInflater(context).inflate(R.layout.blacklist_user_layout, parent, false);

				LinearLayout totalLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserTotalLayout);
				ImageView avatarView = (ImageView) convertView.findViewById(R.id.blacklistUserAvatar);
				LinearLayout nameTextLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserNameTextLayout);
				TextView nameView = (TextView) convertView.findViewById(R.id.blacklistUserNameText);
				RelativeLayout menuButtonLayout = (RelativeLayout) convertView.findViewById(R.id.blacklistUserMenuImgBtnLayout);
				ImageView menuButtonView = (ImageView) convertView.findViewById(R.id.blacklistUserMenuImgBtn);
				LinearLayout dividerLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserDividerLayout);

				viewHolder = new ViewHolder();
				viewHolder.totalLayout = totalLayout;
				viewHolder.avatarView = avatarView;
				viewHolder.nameTextLayout = nameTextLayout;
				viewHolder.nameView = nameView;
				viewHolder.menuButtonLayout = menuButtonLayout;
				viewHolder.menuButtonView = menuButtonView;
				viewHolder.dividerLayout = dividerLayout;

				// Recycled views carry this holder, so later calls skip the findViewById lookups.
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (viewHolder.avatarView != null) {

				Drawable dlb = AvatarLoader.getAvatarDrawable((BlacklistUser) item, true);
				viewHolder.avatarView.setImageDrawable(dlb);
				// Tagging the view with its item lets the shared listener read the clicked user
				// with getTag.
				viewHolder.avatarView.setTag(item);
				viewHolder.avatarView.setOnClickListener(avatarClickListener);
			}

			if (viewHolder.nameView != null) {

				ViewUtils.setFont(viewHolder.nameView, FontSettings.getTextFont());
				viewHolder.nameView.setText(ContactNameFormatter.format(item));
				viewHolder.nameView.setTextColor(Color.parseColor("#000000"));
				viewHolder.nameView.setTag(item);
				viewHolder.nameView.setOnClickListener(nameClickListener);
			}

			if (viewHolder.nameTextLayout != null) {
				viewHolder.nameTextLayout.setTag(item);
				viewHolder.nameTextLayout.setOnClickListener(nameClickListener);
			}

			if (viewHolder.menuButtonLayout != null) {
				viewHolder.menuButtonLayout.setTag(item);
				viewHolder.menuButtonLayout.setOnClickListener(menuClickListener);
			}

			if (viewHolder.menuButtonView != null) {
				viewHolder.menuButtonView.setTag(item);
				viewHolder.menuButtonView.setOnClickListener(menuClickListener);
			}

			if (viewHolder.totalLayout != null) {
				// With basePadding at 10, half is 5dp, converted once to pixels by getHalfPadding.
				viewHolder.totalLayout.setPadding(0, getHalfPadding(), 0, getHalfPadding());
			}


			int totalCount = getCount();
			// With 3 items, positions 0 and 1 get a divider and position 2 does not; a single item
			// never gets one.
			boolean showDivider = (totalCount > 1) && (position != (totalCount - 1));

			try{
				if(viewHolder.dividerLayout != null){

					// Visibility is set on every bind because a recycled view may still show the
					// previous row's state.
					viewHolder.dividerLayout.setVisibility(showDivider ? View.VISIBLE : View.GONE);

					if(showDivider){

						// Divider starts after the avatar width plus a fixed offset
						int marginLeft = getDividerOffset();

						if(viewHolder.avatarView != null){
							// Measuring here gives the avatar a width before the row is laid out,
							// so the divider can start after it.
							viewHolder.avatarView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							marginLeft += viewHolder.avatarView.getMeasuredWidth();
						}

						// This cast needs the divider's parent to be a RelativeLayout; if it is
						// not, the exception is caught and logged below.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.dividerLayout.getLayoutParams();
						params.setMargins(marginLeft, 0, 0, 0);
						viewHolder.dividerLayout.setLayoutParams(params);
					}
				}
			}
			catch (Exception e){
				// A failure in the divider setup is only logged, and the row is still returned.
				Logger.logException(e);
			}

		}

		return convertView;
	}


	/**
	 * Any field stays null if the layout lacks the matching id, which is why getView checks each
	 * one before use.
	 */
	public final static class ViewHolder {
		LinearLayout totalLayout;
		ImageView avatarView;
		LinearLayout nameTextLayout;
		TextView nameView;
		RelativeLayout menuButtonLayout;
		ImageView menuButtonView;
		LinearLayout dividerLayout;
	}

}
