/*
 * Holds a chart id, title and last date, saves only the id into the state bundle under
 * "CHART_ID_TAG", and ignores clicks.
 */
package ru.talvovan.app_288000040891;

import android.os.Bundle;
import android.view.View;

import app.animation.BundleUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener {

	private int chartId = -1;
	private String title = "";
	private int lastDate = 0;

	@Override
	public void onClick(View view) {
	}

	@Override
	public void saveState(final Bundle bundle) {
		if (bundle == null)
			return;
		try {
			BundleUtils.putInt(bundle, "CHART_ID_TAG", chartId);
		} catch (Exception ex) {
		}
	}


	@Override
	public String getLogTag() {
		// Shows the id and lastDate, which start at -1 and 0.
		return String.format("OneChartActivity:id=%d;lastDate=%d", chartId,
				lastDate);
	}

}
