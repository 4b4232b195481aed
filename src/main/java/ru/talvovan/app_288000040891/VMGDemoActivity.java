/*
 * Lists the public fields of VmgMarks whose names start with "vmg_", using reflection and a
 * VmgDemoAdapter. Two buttons change the adapter's scale by plus or minus 10, and the label shows
 * the adapter's scalePercent as a whole percent.
 */
package ru.talvovan.app_288000040891;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.ListViewStyler;
import app.animation.Logger;

import marks.VmgMarks;

import app.ui.adapter.VmgDemoAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VMGDemoActivity extends BaseActivity implements View.OnClickListener {
	private VmgDemoAdapter vmgController;
	/**
	 * getFields returns only public fields, including inherited ones; names without the "vmg_"
	 * prefix are skipped, and a failure on one field is logged without stopping the loop.
	 */
	private ArrayList<String> listVmgFieldNames () {
		final ArrayList<String> al = new ArrayList<String> ();
    	for (final Field f: VmgMarks.class.getFields ()) {
    		try {
				final String name = f.getName ();
				if (name != null && name.startsWith ("vmg_"))
				al.add (name);
			} catch (Exception e) {
				Logger.logException (e);
			}
        }
    	return al;
	}
	private TextView currentValueText;

	@Override
	public void updateTitle () {
		super.updateTitle ();
		setActionBarTitle ("VMG-ресурсы");
		refreshOptionsMenu ();
	}
	
	@Override
	public void onClick (View v) {
		switch (v.getId ()) {
			case R.id.vmgDemoBtnInc: {
				vmgController.adjustScale (10.0F);
				// The percent is shown with no decimals, e.g. a scalePercent of 110.0 shows
				// "110%".
				currentValueText.setText (String.format ("%.0f%%", vmgController.scalePercent));
				break;
			}
			case R.id.vmgDemoBtnDec: {
				vmgController.adjustScale (-10.0F);
                currentValueText.setText (String.format ("%.0f%%", vmgController.scalePercent));
				break;
			}
		}
	}
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_vmg_demo);
		
		currentValueText = (TextView)findViewById (R.id.vmgDemoCurrValue);
        final Button vmgDemoBtnInc = (Button)findViewById (R.id.vmgDemoBtnInc);
        final Button vmgDemoBtnDec = (Button)findViewById (R.id.vmgDemoBtnDec);
        vmgDemoBtnInc.setOnClickListener (this);
        vmgDemoBtnDec.setOnClickListener (this);
		
		final ListView listView = (ListView)findViewById (R.id.vmgDemoListView);
		ListViewStyler.apply (listView, this, true);
		// The adapter is stored in vmgController as it is set, so the buttons depend on onCreate
		// having run this line.
		listView.setAdapter (vmgController = new VmgDemoAdapter (this, listVmgFieldNames ()));
	}
}
