/*
 * Shows the user catalog. onCreate reads three optional start values from the intent: a default
 * group element, an element to scroll to first, and how many groups to show at start. These values
 * are passed to a CatalogController, which gets every view the screen uses. The activity then
 * forwards focus, messages and the start, resume, pause and stop callbacks to the controller.
 * saveState writes the default group element back under the same key onCreate reads it from.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import controller.CatalogController;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import model.Element;
import app.element.ElementFactory;

import app.animation.Logger;

import java.util.HashMap;

public class UsersCatalogActivity extends BaseActivity implements View.OnClickListener {
	private CatalogController catalogController = null;
	/**
	 * Null unless the intent carries a ref that Element.isValid accepts; saveState writes it back.
	 */
	private Element defaultGroupElement = null;
	/**
	 * Built from the intent in the same way as the default group element, and otherwise left null.
	 */
	private Element initialScrollElement = null;
	/**
	 * -1 when the intent does not set it; passed to the controller as is.
	 */
	private int groupsToShowOnStart = -1;

	@Override
	public void updateTitle () {
		super.updateTitle ();
		setActionBarTitle ("Справочник");
		refreshOptionsMenu ();
	}
	@Override
	public void onFocusChanged (final boolean on) {
		if (catalogController != null)
			catalogController.applyFocus (on);
    }

	@Override
	public boolean handleMessage (final Message msg) {
		// BaseActivity gets the first chance; only messages it leaves unhandled reach the
		// controller.
		if (super.handleMessage (msg)) {
			return true;
		}
		if (catalogController != null)
			return catalogController.handleMessage (msg);
		Logger.warn ("userCatalogRepresentationController", "handleMessage");
		return false;
	}
	
	@Override
	public void onClick (View v) {
	}
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		LayoutInflater inflater = getInflater (this);
		View view = inflater.inflate (R.layout.activity_users_catalog, null);
		setContentView (view);
		
        Intent intent = getIntent ();
        // Resetting before reading means a null intent leaves the values at null and -1.
        defaultGroupElement = null;
        initialScrollElement = null;
        groupsToShowOnStart = -1;
        final HashMap<String, String> rprops = new HashMap<String, String> ();
        if (intent != null)
        {
        	Element.MessageRef ref;
        	// An element is created only when Element.isValid accepts the parsed ref, so a missing
        	// or unparseable extra leaves the field null.
        	ref = Element.parseRef (BundleUtils.getString (intent, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", ""));
        	if (Element.isValid (ref))
        	{
        		defaultGroupElement = ElementFactory.create (ref.elementId, ref.elementType);
        	}
        	ref = Element.parseRef (BundleUtils.getString (intent, "USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO", ""));
        	if (Element.isValid (ref))
        	{
        		initialScrollElement = ElementFactory.create (ref.elementId, ref.elementType);
        	}
        	// The count is read separately and keeps -1 when the extra is absent.
        	groupsToShowOnStart = BundleUtils.getInt (intent, "USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", -1);
        }

		// These lookups use the activity's findViewById, which works because setContentView(view)
		// has already run.
		final LinearLayout btnSearchLayout = (LinearLayout)findViewById (R.id.usersCatalogBtnSearch);
		final ImageView searchImg = (ImageView)findViewById (R.id.usersCatalogGlobalSearchBtn);
        final ImageView searchTextImg = (ImageView)findViewById (R.id.usersCatalogImgSearch);
		final EditText searchText = (EditText)findViewById (R.id.usersCatalogSearchText);
		final ImageView searchTextClearImg = (ImageView)findViewById (R.id.usersCatalogSearchTextClearImage);
		ViewUtils.applyTextStyle(searchText);

		final ExpandableListView elview = (ExpandableListView)view.findViewById (R.id.usersCatalogAvailableUsersListView);
        final ExpandableListView elview1 = (ExpandableListView)view.findViewById (R.id.usersCatalogAvailableUsersFromDBListView);
        final ListView slview = (ListView)view.findViewById (R.id.usersCatalogCurrentSearchListView);
        final LinearLayout usersCatalogNothingAvailableLayout = (LinearLayout)view.findViewById (R.id.usersCatalogNothingAvailableLayout);
        final LinearLayout usersCatalogNothingAvailableCaptionLayout = (LinearLayout)view.findViewById (R.id.usersCatalogNothingAvailableCaptionLayout);
        final TextView usersCatalogNothingAvailableCaption = (TextView)view.findViewById (R.id.usersCatalogNothingAvailableCaption);
        ViewUtils.applyTextStyle(usersCatalogNothingAvailableCaption);
		final HorizontalScrollView filterCBScroll = (HorizontalScrollView)view.findViewById (R.id.usersCatalogFiltersCBScroll);
		final LinearLayout filterCBLayout = (LinearLayout)view.findViewById (R.id.usersCatalogFiltersCBLayout);

        final LinearLayout usersCatalogActivityPreloaderLayout = (LinearLayout) view.findViewById (R.id.usersCatalogActivityPreloaderLayout);
        final ImageView usersCatalogActivityPreloaderImageView = (ImageView) view.findViewById (R.id.usersCatalogActivityPreloaderImageView);
		
		// The controller takes the three start values in the same order they were read from the
		// intent.
		catalogController = new CatalogController (this, new CatalogController.Listener () {
		}, defaultGroupElement, initialScrollElement, groupsToShowOnStart);
		// Arguments are positional, so their order must match CatalogController.bindViews.
		catalogController.bindViews (
			// surrounding linear layout
			usersCatalogNothingAvailableLayout,
            usersCatalogNothingAvailableCaption, 
			elview, elview1, slview, 
			searchImg, searchText, searchTextClearImg,
            btnSearchLayout, 
            searchTextImg,
            usersCatalogNothingAvailableCaptionLayout, filterCBScroll, filterCBLayout,
            usersCatalogActivityPreloaderLayout, usersCatalogActivityPreloaderImageView
		);
	}
	
	@Override
	public void onPause () {
		super.onPause ();
		// Each lifecycle callback runs its super method first and then forwards to the controller,
		// or logs a warning when there is none.
		if (catalogController != null) {
			catalogController.pause ();
		} else {
			Logger.warn ("userCatalogRepresentationController", "onPause");
		}
	}
	
	@Override
	public void onResume () {
		super.onResume ();
		if (catalogController != null) {
			catalogController.resume ();
		} else {
			Logger.warn ("userCatalogRepresentationController", "onResume");
		}
	}
	
	@Override
	public void onStart () {
		super.onStart ();
		if (catalogController != null) {
			catalogController.start ();
		} else {
			Logger.warn ("userCatalogRepresentationController", "onStart");
		}
	}
	
	@Override
	public void onStop () {
		super.onStop ();
		if (catalogController != null) {
			catalogController.stop ();
		} else {
			Logger.warn ("userCatalogRepresentationController", "onStop");
		}
	}
    
    @Override
    public void saveState(final Bundle outState) {
        // A null bundle is ignored.
        if (outState == null) {
            return;
        }
        try
        {
        	if (defaultGroupElement != null)
        	{
                // Writes type, then ':', then id, e.g. type 2 and id 17 give "2:17"; any exception
                // is caught, and the key is then left unset.
                BundleUtils.putString (outState, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", String.format ("%d%s%d", defaultGroupElement.getType (), ':', defaultGroupElement.getId ()));
        	}
        }
        catch (final Exception e)
        {
            
        }
    }

    @Override
    public String getLogTag() {
		return "UsersCatalogActivity";
	}
}
