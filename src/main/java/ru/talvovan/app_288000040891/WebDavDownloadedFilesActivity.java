/*
 * Lists downloaded files in an activity that delegates almost all work to a FileListModel.
 * onCreate inflates the layout and hands its layouts, list and captions to the model. onStart,
 * onResume and messages not consumed by BaseActivity are then forwarded to it. updateTitle sets a
 * fixed caption and refreshes the options menu.
 */
package ru.talvovan.app_288000040891;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.about.FileListModel;

import app.animation.Logger;

import app.text.StringUtils;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Created in onCreate. Later callbacks check it for null before forwarding.
	 */
	private FileListModel filesController = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getInflater(this).inflate(R.layout.activity_webdav_downloaded_files_layout, null));

		LinearLayout totalLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesTotalLayout);
		LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesListViewLayout);
		LinearLayout deleteAllFilesLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
		TextView deleteAllFilesText = (TextView) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);
		ListView filesListView = (ListView) findViewById(R.id.webdavDownloadedFilesListView);
		LinearLayout noItemsLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsLayout);
		LinearLayout noItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
		TextView noItemsCaption = (TextView) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);
		
		// The model needs initViews with all eight views before the lifecycle calls below reach
		// it.
		filesController = new FileListModel( this );
		filesController.initViews( totalLayout, listViewLayout, deleteAllFilesLayout, deleteAllFilesText, filesListView, noItemsLayout, noItemsCaptionLayout, noItemsCaption );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if ( filesController != null )
		{
			filesController.onResume();
		}
	}
	
	@Override
	public String getLogTag()
	{
		return "WebDavDownloadedFilesActivity>main";
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if ( filesController != null )
		{
			filesController.onStart();
		}
	}
	
	/**
	 * The base title is set first and then replaced with the fixed caption, after which the menu
	 * is refreshed.
	 */
	@Override
	public void updateTitle()
	{
		super.updateTitle();
		
		setActionBarTitle( StringUtils.getString( this, R.string.web_dav_downloaded_files_caption ) );
		
		refreshOptionsMenu();
	}
	
	/**
	 * The base class gets the first chance. Only messages it leaves unhandled reach the file
	 * model.
	 */
	@Override
	public boolean handleMessage( Message msg )
	{
		if ( super.handleMessage( msg ) )
		{
			return true;
		}
		if ( filesController != null )
		{
			return filesController.handleMessage( msg );
		}
		else
		{
			// Logs the missing model and reports the message as unhandled.
			Logger.error( "elementRepresentationController", "element.handleMessage" );
			return false;
		}
	}
	
	@Override
	public void onClick( View view )
	{
	}
}
