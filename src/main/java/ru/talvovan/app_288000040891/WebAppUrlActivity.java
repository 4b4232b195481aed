/*
 * Shows a web page inside an activity. onCreate reads launch parameters or built-in defaults and
 * resolves an optional element from a "type:id" string. It then finds the layout's views and
 * passes them, with three callbacks, to an AppUrlController before calling start on it. Lifecycle
 * events, messages, menu-option queries, back presses, permission results and activity results go
 * to that controller, and most fall back to BaseActivity when it declines or is missing. The
 * element feeds the icon, the caption, the page key and a custom action bar. saveState writes the
 * same keys that onCreate reads back.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.about.AppUrlController;
import app.about.ElementTabsController;
import app.about.FontSettings;

import app.animation.ActivityMessenger;
import app.animation.AppSettings;
import app.animation.BundleUtils;
import app.animation.ContactNameFormatter;
import app.animation.DrawableUtils;
import app.animation.JsonUtils;
import app.animation.ViewUtils;

import app.config.AppConfig;
import app.animation.Logger;

import app.element.BlacklistUser;
import app.contacts.ContactList;
import model.Element;
import app.element.ElementFactory;

import app.text.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talvovan.app_288000040891.utils.OwnWebView;

/**
 * Fields hold the launch settings. They are filled once in onCreate and written back by saveState
 * and getLogTag.
 */
public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener
{
    private String title;
    private String startUrl;
    private String logTag;
    private String ownUrls;
    private boolean needToken;
    private boolean showErrorAsDialog;
    private String elementName;
    private String elementAvatarUrl;
    private Element element;
    private boolean backIsArrow;
    private boolean registerUser;
    private boolean captionsLikeInActivity;
    private boolean statusLikeInActivity;
    private boolean openInApp = false;

    /**
     * Built at the end of onCreate. Every forwarding method checks it for null and logs an error
     * when it is missing.
     */
    private AppUrlController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(getInflater(this).inflate(R.layout.activity_web_app_url, null));

        // Defaults used when no start parameters exist. Title, start URL and log tag also act as
        // the fallbacks for their keys below; the other keys pass their own fallbacks.
        title = "Яндекс";
		startUrl = "https://www.yandex.ru";
		logTag = "WebApp";
        ownUrls = "";
		needToken = false;
		showErrorAsDialog = false;
		elementName = null;
        elementAvatarUrl = null;
        element = null;
		backIsArrow = false;
        registerUser = false;
        captionsLikeInActivity = false;
        statusLikeInActivity = false;
		openInApp = false;

        Bundle parameters = getStartParams(savedInstanceState);
		if (parameters != null)
		{
            title = BundleUtils.getString(parameters, "web_app_title_param", title);
			startUrl = BundleUtils.getString(parameters, "web_app_start_url_param", startUrl);
			logTag = BundleUtils.getString(parameters, "web_app_tag_for_log_param", logTag);
            ownUrls = BundleUtils.getString(parameters, "web_app_own_urls_param", "");
			// A missing key here means a token is needed. When no parameters are available at all,
			// needToken keeps its false default instead.
			needToken = BundleUtils.getBoolean(parameters, "web_app_need_token_param", true);
			showErrorAsDialog = BundleUtils.getBoolean(parameters, "web_app_show_error_as_dialog_param", false);
			elementName = BundleUtils.getString(parameters, "web_app_element_name_param", null);
            elementAvatarUrl = BundleUtils.getString(parameters, "web_app_element_avatar_url_param", null);
            String elementIds = BundleUtils.getString(parameters, "web_app_element_ids_param", null);
			backIsArrow = BundleUtils.getBoolean(parameters, "web_app_back_is_arrow_param", false);
            captionsLikeInActivity = BundleUtils.getBoolean(parameters, "web_app_element_captions_like_in_activity", false);
            statusLikeInActivity = BundleUtils.getBoolean(parameters, "web_app_element_status_like_in_activity", false);
			openInApp = BundleUtils.getBoolean(parameters, "web_app_open_in_app", false);

            // The element is looked up first, and a name or avatar URL passed separately then
            // replaces the element's own value. No element is created when the id string is
            // missing or invalid.
            element = parseElement(elementIds);
            if(element != null) {
                if (elementName != null) element.setName(elementName);
                if (elementAvatarUrl != null) element.setAvatarUrl(elementAvatarUrl);
            }


			// Read after the element so that it is kept even when element lookup returns null.
			registerUser = BundleUtils.getBoolean(parameters, "web_app_register_user_param", false);
		}

        // Copies the flag into registerUserActivity, which is not declared in this class and is
        // inherited from BaseActivity.
        registerUserActivity = registerUser;

        // The progress bar is optional in the layout and is hidden only if present. The image view
        // below is used without a null check.
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.webAppUrlLoadingProgressBar);
		if (progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
		}

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.webAppUrlSwipeRefreshLayout);
		ImageView progressImageView = (ImageView)findViewById(R.id.webAppUrlProgressImageView);
		progressImageView.setVisibility(View.GONE);

        Button btnReload = (Button)findViewById(R.id.webAppUrlBtnReload);
        OwnWebView webView = (OwnWebView)findViewById(R.id.webAppUrlWebView);
        ScrollView webErrorLayout = (ScrollView)findViewById(R.id.webAppUrlWebErrorLayout);
        ImageView webErrorImg = (ImageView)findViewById(R.id.webAppUrlWebErrorImg);
        TextView webErrorCaptionText = (TextView)findViewById(R.id.webAppUrlWebErrorCaptionText);
        TextView webErrorText = (TextView)findViewById(R.id.webAppUrlWebErrorText);
        Button btnRetry = (Button)findViewById(R.id.webAppUrlWebBtnRetry);
        Button btnNetSettings = (Button)findViewById(R.id.webAppUrlWebBtnNetSettings);
        Button btnSendLog = (Button)findViewById(R.id.webAppUrlWebBtnSendLog);
		
		LinearLayout goToDownloadsLayout = (LinearLayout)findViewById( R.id.webAppUrlGoToDownloadsLayout );
		TextView goToDownloadsText = ( TextView )findViewById( R.id.webAppUrlGoToDownloadsText );
		ImageView goToDownloadsCloseImg = ( ImageView )findViewById( R.id.webAppUrlGoToDownloadsClose );
		
		webErrorLayout.setVisibility(View.GONE);

        // The three callbacks are built before the controller because its constructor takes them.
        AppUrlController.ResponseCallback messageHandler = createUrlMessageHandler();
        AppUrlController.IconProvider iconProvider = createIconProvider();
        // The captions-like-in-activity flag selects the title provider. True gives the element
        // title and status; false gives a formatted name and no subcaption.
        AppUrlController.TitleProvider customTitleProvider = createTitleProvider(captionsLikeInActivity);

        controller = new AppUrlController(startUrl, ownUrls, logTag, needToken, showErrorAsDialog, title, elementName, elementAvatarUrl, element, messageHandler, iconProvider, customTitleProvider, statusLikeInActivity, openInApp);
        // initViews receives every view, the activity and the reload button, and runs before
        // start.
        controller.initViews(this, webView, webErrorLayout, webErrorImg, webErrorCaptionText, webErrorText, btnRetry, btnNetSettings, btnSendLog, progressImageView, swipeRefreshLayout, goToDownloadsLayout, goToDownloadsText, goToDownloadsCloseImg, false, this, btnReload);
        controller.start();
	}

    /**
     * Always false. The non-custom title provider calls this method, not its boolean parameter, so
     * it always formats the name with ContactNameFormatter.
     */
    private boolean isCustomAppBarEnabled(){
    	return false;
    }

    /**
     * Keys the page by the element. With no element the key uses -1 for both parts, so every
     * element-less page shares one key.
     */
    @Override
    public String getPageKey()
    {
        return elementKeyOf(element);
    }

	/**
	 * Handles JSON messages from the page. Only an "auth" action with an "origin" is handled; it
	 * is turned into an activity message carrying a full URL.
	 */
	public AppUrlController.ResponseCallback createUrlMessageHandler()
	{
		return new AppUrlController.ResponseCallback()
		{
			@Override
			public boolean onMessage(String json)
			{
				// Null or empty input is declined at once.
				if (StringUtils.isEmpty(json))
				{
					return false;
				}
				
				String normalizedJson = StringUtils.normalize(json);
				
				try
				{
					JSONObject jsRequest = new JSONObject(normalizedJson);
					
					String action = JsonUtils.getString(jsRequest, "action", null);
					// The action is lower-cased first, so "AUTH" and "Auth" also match.
					if (action != null && action.toLowerCase().equals("auth"))
					{
						String relativeUrl = JsonUtils.getString(jsRequest, "origin", null);
						
						if (relativeUrl != null)
						{
							// The origin may be relative and is completed into a full URL before
							// use.
							String normalUrl = StringUtils.completeUrl(relativeUrl);
							
							String token;
							// The config decides whether the token comes from the session or from
							// stored settings.
							if (AppConfig.useSessionToken())
							{
								token = Logger.getToken();
							}
							else
							{
								token = AppSettings.getAuthToken();
							}
							
							// Without a token the bare URL is sent under one message code. With a
							// token it is appended as an "auth_token" parameter and sent under
							// another code.
							if (token == null)
							{
								ActivityMessenger.send(193, 0, 0, normalUrl);
							}
							else
							{
								String normalUrlWithToken = StringUtils.addUrlParam(normalUrl, "auth_token", token);
								ActivityMessenger.send(195, 0, 0, normalUrlWithToken);
							}
							
							// Reports the message as handled whether or not a token was found.
							return true;
						}
					}
				}
				catch (Exception e)
				{
				
				}
				// Reached for other actions, a missing origin or JSON that fails to parse. The
				// catch block swallows parse errors, so they also end here.
				return false;
			}
		};
	}

	/**
	 * Prefers the element's own icon. It falls back to an avatar built from elementAvatarUrl when
	 * there is no element or the element has no icon.
	 */
	public AppUrlController.IconProvider createIconProvider(){
	    return new AppUrlController.IconProvider() {
            @Override
            public Drawable getIcon(){
                Drawable icon = null;
                if( getElement() != null ) {
                    icon = Element.getIcon( getElement() );
                }
                if(icon == null )
                {
                    icon = DrawableUtils.getAvatar(elementAvatarUrl);
                }
                return icon;
            }
        };
    }
    /**
     * Both providers read the element through getElement on each call, so they reflect the current
     * element rather than a copy taken at creation.
     */
    public AppUrlController.TitleProvider createTitleProvider(final boolean isCustomAppBarEnabled){
        AppUrlController.TitleProvider titleProvider = null;
	    if( isCustomAppBarEnabled ) {
            titleProvider = new AppUrlController.TitleProvider() {
                @Override
                public String getCaption() {
                    return ElementTabsController.getElementTitle(getElement());
                }
                @Override
                public String getSubCaption() {
                    // Uses only the text of the element status.
                    return ElementTabsController.getElementStatus(getElement()).text;
                }
            };
        }else {
            titleProvider = new AppUrlController.TitleProvider() {
                @Override
                public String getCaption() {
                    // Starts from the passed-in name, so without an element the caption is that
                    // name, which may be null.
                    String newName = elementName;
                    if (getElement() != null) {
                        if (isCustomAppBarEnabled()) {
                            newName = getElement().getName();
                        } else {
                            newName = ContactNameFormatter.format(getElement());
                        }
                    }
                    return newName;
                }

                @Override
                public String getSubCaption() {
                    return null;
                }
            };
        }

	    return titleProvider;
    }


	@Override
	public void onResume()
	{
		super.onResume();
		if (controller != null)
		{
			controller.onResume();
		}
	}

	/**
	 * The base class gets the first chance. The controller sees only messages the base class did
	 * not consume.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		if (super.handleMessage(msg))
		{
			return true;
		}
		else if (controller != null)
		{
			return controller.handleMessage(msg);
		}
		else
		{
			Logger.error("appUrlController", "webAct.handleMessage");
			return false;
		}
	}
	
	public Element getElement()
	{
		return element;
	}

	/**
	 * Maps a null element to type and id -1.
	 */
	public static String elementKeyOf( Element elem )
	{
		int elemType = -1;
		int elemId = -1;
		if ( elem != null )
		{
			elemType = elem.getType();
			elemId = elem.getId();
		}

		return formatElementKey( elemType, elemId );
	}

	/**
	 * For example, type 2 and id 7 give "app_url_activity:elem=2:7".
	 */
	public static String formatElementKey( int elemType, int elemId )
	{
		return String.format( "app_url_activity:elem=%d:%d", elemType, elemId );
	}


	/**
	 * Builds a custom action bar only when the action bar is shown and the controller reports an
	 * element. In every other case the controller receives null views.
	 */
	@Override
	public void updateTitle()
	{
		super.updateTitle();

		if( !isActionBarHidden() ) {
            boolean elementAvailable = isElementAvailable();

            ImageView imgUserAvatar = null;
            ImageView imgUserStatus = null;
            ImageView imgUserDraft = null;
            ImageView imgAlarm = null;
            ImageView imgTyping = null;
            TextView txtUserName = null;
            TextView txtUserExStatus = null;

            if (elementAvailable) {

                // The custom bar is built only when the default bar view, the custom container and
                // actionBarView all exist. The inflated layout below is held in a local variable
                // that shadows the field actionBarView.
                if( defaultActionBarView != null && actionBarCustomLayout != null && actionBarView != null ) {
                    defaultActionBarView.setVisibility( View.GONE );
                    // Clears the container first so that repeated calls do not stack several
                    // copies of the bar.
                    actionBarCustomLayout.removeAllViews();

                    LayoutInflater inflater = getInflater( this );
                    View actionBarView = inflater.inflate( R.layout.msg_form_action_bar_layout, null );

                    LinearLayout llAppBarUserClickable = ( LinearLayout )actionBarView.findViewById( R.id.AppBarUserClickableLayout );
                    LinearLayout llAppBarLeftActionBtn = ( LinearLayout )actionBarView.findViewById( R.id.AppBarUserLeftLayout );
                    LinearLayout llAppBarRightActionBtn = ( LinearLayout )actionBarView.findViewById( R.id.AppBarUserRightLayout );
                    ImageButton btnAppBarMenu = ( ImageButton )actionBarView.findViewById( R.id.AppBarBackBtn );

                    btnAppBarMenu.setVisibility( View.GONE );
                    imgUserAvatar = ( ImageView )actionBarView.findViewById( R.id.AppBarUserPhoto );
                    imgUserStatus = ( ImageView )actionBarView.findViewById( R.id.AppBarUserStatus );
                    imgUserDraft = ( ImageView )actionBarView.findViewById( R.id.AppBarUserDraftImg );
                    imgAlarm = ( ImageView )actionBarView.findViewById( R.id.AppBarUserAlarmAnimation );
                    imgTyping = ( ImageView )actionBarView.findViewById( R.id.AppBarUserTypingAnimation );
                    imgTyping.setVisibility( View.GONE );
                    txtUserName = ( TextView )actionBarView.findViewById( R.id.AppBarUserName );
                    {
                        ViewUtils.applyTextStyle( txtUserName, this );
                        ViewUtils.setTextSize( txtUserName, FontSettings.getTitleTextSize() );
                        txtUserName.setTypeface( txtUserName.getTypeface(), Typeface.BOLD );
                        // The name text and both side buttons send their clicks to the controller,
                        // not to this activity.
                        txtUserName.setOnClickListener( controller );
                    }
                    txtUserExStatus = ( TextView )actionBarView.findViewById( R.id.AppBarUserExStatus );
                    {
                        ViewUtils.applyTextStyle( txtUserExStatus, this );
                        ViewUtils.setTextSize( txtUserExStatus, FontSettings.getSubtitleTextSize() );
                    }

                    int paddingPx = ViewUtils.dpToPx( 5, this );
                    actionBarView.setPadding( paddingPx, 0, paddingPx, 0 );

                    if( llAppBarLeftActionBtn != null ) {
                        llAppBarLeftActionBtn.setOnClickListener( controller );
                        llAppBarLeftActionBtn.setVisibility( View.GONE );
                    }
                    if( llAppBarRightActionBtn != null ) {
                        llAppBarRightActionBtn.setOnClickListener( controller );
                        llAppBarRightActionBtn.setVisibility( View.GONE );
                    }

                    actionBarCustomLayout.addView( actionBarView );
                    actionBarCustomLayout.setVisibility( View.VISIBLE );
                    actionBarCustomLayout.setGravity( Gravity.CENTER_VERTICAL );
                    actionBarCustomLayout.setPadding( paddingPx, 0, 0, 0 );
                }
            }

        // Runs whenever the action bar is visible, even if the views above stayed null because no
        // element was available.
        if (controller != null)
            controller.initActionBarViews(defaultActionBarView, imgUserAvatar, imgUserStatus, imgUserDraft, imgAlarm, imgTyping, null, null, null, txtUserName, txtUserExStatus);
        else
            Logger.error("appUrlController", "webAct.invalidateActionBarForActivity - init");

            setCustomActionBarShown( true );
        }

        // Runs even when the action bar is hidden.
        if (controller != null)
            controller.invalidateActionBar();
        else
            Logger.error("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");

        if( actionBarCustomLayout != null ) {
            actionBarCustomLayout.requestLayout();
            actionBarCustomLayout.invalidate();
        }
	}


	/**
	 * The controller is asked first. The base class handles the option only when the controller
	 * returns false or is missing.
	 */
	@Override
	public boolean processOptionClick(int optionId)
	{
		boolean ret;
		if (controller != null)
		{
			ret = controller.processOptionClick(optionId);
		}
		else
		{
			Logger.error("appUrlController", "webappurlactivity.processOptionClick");
			ret = false;
		}

		if (!ret)
		{
			ret = super.processOptionClick(optionId);
		}

		return ret;
	}

	/**
	 * An option is visible if either the controller or the base class says so.
	 */
	@Override
	public boolean isOptionVisible(int optionId)
	{
		if (controller != null)
		{
			boolean visible = controller.isOptionVisible(optionId);
			if (!visible)
			{
				return super.isOptionVisible(optionId);
			}
			return visible;
		}
		Logger.error("appUrlController", "webappurlactivity.isOptionVisible");
		return super.isOptionVisible(optionId);
	}

	/**
	 * The four ids listed by fillOptionIds get states built here from their neighbours. Any other
	 * id uses the base class.
	 */
	@Override
	public BaseActivity.MenuItemState getOptionState(int optionId)
	{
		BaseActivity.MenuItemState state;
		switch (optionId)
		{
			case 10026:
			case 10027:
			case 10028:
			case 10029:
			{
				boolean hasFirstBtn = isFirstVisibleOption( optionId );
				boolean processBackBtn = isChatOption( optionId );

				state = createMenuItemState( optionId, hasFirstBtn, hasEarlierOptionVisible( optionId ), hasLaterOptionVisible( optionId ), null, null, false, false, false, processBackBtn );
				break;
			}
			default:
			{
				state = super.getOptionState( optionId );
				break;
			}
		}

		return state;
	}
	
	/**
	 * The ids are ranked 10026 to 10029, and an id is first when it is visible and no lower id is
	 * visible. For example, with 10026 hidden and 10027 visible, 10027 is first and 10028 is not.
	 */
	public boolean isFirstVisibleOption( int optionId )
	{
		if( !isOptionVisible( optionId ) )
		{
			return false;
		}
		switch( optionId )
		{
			case 10026:
				return true;
			case 10027:
				return !isOptionVisible( 10026 );
			case 10028:
				return !isOptionVisible( 10026 ) && !isOptionVisible( 10027 );
			case 10029:
				return !isOptionVisible( 10026 ) && !isOptionVisible( 10027 ) && !isOptionVisible( 10028 );
			default:
			{
				return false;
			}
		}
	}
	
	/**
	 * True if any higher-ranked id among the four is visible. 10029 and unknown ids have none.
	 */
	public boolean hasLaterOptionVisible( int optionId )
	{
		switch( optionId )
		{
			case 10026:
				return isOptionVisible( 10027 ) || isOptionVisible( 10028 ) || isOptionVisible( 10029 );
			case 10027:
				return isOptionVisible( 10028 ) || isOptionVisible( 10029 );
			case 10028:
				return isOptionVisible( 10029 );
			default:
			{
				return false;
			}
		}
	}
	
	/**
	 * True if any lower-ranked id is visible. 10026 and unknown ids have none.
	 */
	public boolean hasEarlierOptionVisible( int optionId )
	{
		switch( optionId )
		{
			case 10027:
				return isOptionVisible( 10026 );
			case 10028:
				return isOptionVisible( 10026 ) || isOptionVisible( 10027 );
			case 10029:
				return isOptionVisible( 10026 ) || isOptionVisible( 10027 ) || isOptionVisible( 10028 );
			default:
			{
				return false;
			}
		}
	}

    /**
     * Every id except 10026 counts as a chat option. 10026 counts only when the element is a
     * BlacklistUser.
     */
    public boolean isChatOption( int optionId )
    {
        boolean isChatOption = true;
        switch( optionId )
        {
            case 10026:
                if( element == null ){
                    return false;
                }
                isChatOption = element instanceof BlacklistUser;
                break;
        }
        return isChatOption;
    }

    /**
     * Without an element no type and id pair matches.
     */
    public boolean isCurrentElement( int elemType, int elemId )
    {
        if( element == null )
        {
            return false;
        }
        return element.getType() == elemType && element.getId() == elemId;
    }

    /**
     * Appends the four ids in rank order, which the neighbour checks above depend on. A null list
     * is ignored.
     */
    @Override
    public void fillOptionIds( ArrayList<Integer> menuIds )
    {
        if( menuIds == null )
        {
            return;
        }

        menuIds.add( 10026 );
        menuIds.add( 10027 );
        menuIds.add( 10028 );
        menuIds.add( 10029 );
    }

	/**
	 * Parses "type:id", the same form saveState writes. For example, "3:42" reads type 3, finds
	 * its list and returns the element with id 42 from it. Null or empty input, a type or id of
	 * zero or below, an unknown type or a missing element each yield null.
	 */
	public Element parseElement( String elementIds )
	{
		if(elementIds == null || elementIds.length() == 0){
			return  null;
		}
		StringUtils.Tokenizer idsTokenizer = new StringUtils.Tokenizer( elementIds );

		//elemType
		int passwordDelimPos = idsTokenizer.nextInt( ':', 0 );
		if ( passwordDelimPos<= 0 )
		{
			//invalid type
			return null;
		}

		int elemType = passwordDelimPos;
        ContactList element1 = ElementFactory.getListByType( elemType );
		if( element1 == null )
		{
			//unknown type
			return null;
		}

		//elementId
		String elemIdString = idsTokenizer.rest();

		// An id that does not parse becomes 0 and is rejected by the check below.
		int elemId = StringUtils.parseIntOr( elemIdString, 0 );
		if( elemId <= 0 )
		{
			return null;
		}

		return element1.findById(elemId);
	}

	/**
	 * False when the controller is missing.
	 */
	public boolean isElementAvailable(){
	    boolean result = false;
	    if( controller != null ) {
	        result = controller.isElementAvailable();
        } else {
            Logger.error( "appUrlController", "webAct.elementAvailable" );
        }

        return result;
    }

	/**
	 * The controller's caption is used unless it is null, in which case the base class supplies
	 * one.
	 */
	@Override
	public String getOptionCaptionById(int optionId)
    {
        String title = null;
        if( controller != null ) {
            title = controller.getOptionCaptionById( optionId );
        } else {
            Logger.error( "appUrlController", "webappurlactivity.getOptionCaptionById" );
        }

        if( title == null ){
            title = super.getOptionCaptionById( optionId );
        }

        return title;
	}
	
	/**
	 * False when the controller is missing.
	 */
	@Override
	public boolean ownSendLog(){
	    boolean result = false;
        if( controller != null ) {
            result = controller.ownSendLog();
        } else {
            Logger.error( "appUrlController", "webAct.ownSendLog" );
        }

		return result;
    }

	/**
	 * The base class sees the result first, then the controller.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

        if( controller != null ) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.error( "appUrlController", "webAct.onActivityResult" );
        }
	}

    /**
     * The default back handling runs unless the controller reports that it consumed the press.
     */
    @Override
    public void onBackPressed()
    {
        boolean stopProcessing = false;
        if( controller != null ) {
            stopProcessing = controller.onBackPressed();
        } else {
            Logger.error( "appUrlController", "webAct.onBackPressed" );
        }

        if(stopProcessing == false)
            super.onBackPressed();
    }

    /**
     * Writes the same keys onCreate reads. Null strings are stored as "", and the element is
     * stored as a "type:id" pair that parseElement reads back.
     */
    @Override
    public void saveState(Bundle outState)
	{
		if (outState == null)
		{
			return;
		}

		// Any exception while writing is swallowed, leaving the keys written up to that point.
		try
		{
            BundleUtils.putString(outState, "web_app_title_param", StringUtils.orDefault(title, ""));
			BundleUtils.putString(outState, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
			BundleUtils.putString(outState, "web_app_tag_for_log_param", StringUtils.orDefault(logTag, ""));
            BundleUtils.putString(outState, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
			BundleUtils.putBoolean(outState, "web_app_need_token_param", needToken);
			BundleUtils.putBoolean(outState, "web_app_show_error_as_dialog_param", showErrorAsDialog);

			// Name and avatar URL are written only when set, so on restore their keys stay absent
			// and read back as null.
			if (elementName != null) BundleUtils.putString(outState, "web_app_element_name_param", elementName);
            if (elementAvatarUrl != null) BundleUtils.putString(outState, "web_app_element_avatar_url_param", elementAvatarUrl);

            if(element != null){
                String elementIdsPair = String.format( "%d:%d", element.getType(), element.getId() );
                BundleUtils.putString(outState, "web_app_element_ids_param", elementIdsPair);
            }

			BundleUtils.putBoolean(outState, "web_app_back_is_arrow_param", backIsArrow);
			BundleUtils.putBoolean(outState, "web_app_register_user_param", registerUser);
            BundleUtils.putBoolean(outState, "web_app_element_captions_like_in_activity", captionsLikeInActivity);
            BundleUtils.putBoolean(outState, "web_app_element_status_like_in_activity", statusLikeInActivity);
			BundleUtils.putBoolean(outState, "web_app_open_in_app", openInApp);

		}
		catch (Exception e)	{ }

	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( controller != null )
        {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.error( "appUrlController", "webAct.onRequestPermissionsResult" );
        }
    }

	/**
	 * Describes the full launch setup. Null strings appear as "(null)" and the element appears as
	 * "type:id" or "no_element".
	 */
	@Override
	public String getLogTag()
	{
        String element_str = "no_element";
        if(element != null) {
            element_str = String.format( "element=%d:%d",  element.getType(), element.getId() );
        }

		return String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;appElementName=%s;appElementAvatarUrl=%s;element=%s;backIconClose=%s;registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;",
                StringUtils.orDefault(title, "(null)"),
				StringUtils.orDefault(startUrl, "(null)"),
				String.valueOf(needToken),
				String.valueOf(showErrorAsDialog),
				StringUtils.orDefault(elementName, "(null)"),
                StringUtils.orDefault(elementAvatarUrl, "(null)"),
                element_str,
				String.valueOf(backIsArrow),
                String.valueOf(registerUser),
                String.valueOf(captionsLikeInActivity),
                String.valueOf(statusLikeInActivity));
	}

    /**
     * Handles no clicks; the title views in updateTitle send their clicks to the controller.
     */
    @Override
    public void onClick(View view){
    }

    /**
     * Returns a drawable name: an arrow when backIsArrow is set, a close icon otherwise.
     */
    @Override
    public String getBackIconName()
    {
        if( backIsArrow ){
            return "@drawable;vmg_ic_arrow_back";
        }
        return "@drawable;vmg_app_close";
    }
}
