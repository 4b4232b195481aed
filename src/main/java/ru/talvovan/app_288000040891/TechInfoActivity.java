/*
 * Shows the technical-info screen, whose views are bound to a TechInfoController. When the
 * controller calls onOpen, a DebugMenu opens with a validator that checks input against
 * getServerInfo and a handler that starts FontTestActivity for choice 0.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import controller.TechInfoController;

import app.animation.DebugMenu;

import app.build.BuildFlavor;

import app.text.StringUtils;

/**
 * Activity used to display tech info.
 */
public class TechInfoActivity extends BaseActivity implements View.OnClickListener {

	private TechInfoController techInfoController = null;

	/**
	 * Joins the server host and the build suffix with nothing in between; the debug menu's
	 * validator uses the result as the expected input.
	 */
	public static String getServerInfo ()
	{
		return BuildFlavor.getServerHost () + BuildFlavor.getBuildSuffix();
	}

	@Override
	public void updateTitle () {
		super.updateTitle ();
		setActionBarTitle (StringUtils.getString (this, R.string.action_tech_info));
		refreshOptionsMenu ();
	}

	@Override
	public void onClick(View v) {
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.activity_tech_info);

		TextView infoServer = (TextView) this.findViewById (R.id.activityTechInfoServerText);
		final TextView infoLogText = (TextView) this.findViewById (R.id.activityTechInfoSendLog);
		final TextView infoScreenshotText = (TextView) this.findViewById (R.id.activityTechInfoSendScreenshot);
		final TextView clearIniText = (TextView)this.findViewById (R.id.activityTechInfoClearIni);
        final TextView fontTestText = (TextView)this.findViewById (R.id.activityTechInfoFontTest);
		techInfoController = new TechInfoController (
			this, new TechInfoController.Listener ()
			{
				@Override
				public void onOpen ()
				{
					DebugMenu.show (
						TechInfoActivity.this, new DebugMenu.InputValidator ()
						{
							@Override
							public int validate (final String newPassword)
							{
								// Null or blank input gives 0, an exact match with the server info
								// gives 2, and anything else gives 1; the trim is used only for
								// the blank test, so input with extra spaces does not match.
								if (newPassword == null || newPassword.trim ().length () == 0)
								{
									return (0);
								}
								else if (newPassword.equals (getServerInfo ()))
								{
									return (2);
								}
								else
								{
									return (1);
								}
							}
						}, new DebugMenu.ChoiceHandler ()
						{
							@Override
							public void onChoice (final int n)
							{
								// Only choice 0 has an action; every other choice is ignored.
								if (n == 0)
								{
	                                final Intent intent = new Intent (TechInfoActivity.this, FontTestActivity.class);
	                                launchActivity(TechInfoActivity.this, intent, "tia:font_test");
								}
							}
						}
					);
				}
		});		
		techInfoController.bindViews (
			infoServer, infoLogText, infoScreenshotText, clearIniText, fontTestText
		);

	}
	@Override
	public String getLogTag() {
		return "TechInfoActivity";
	}
}
