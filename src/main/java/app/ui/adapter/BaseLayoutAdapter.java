package app.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashSet;

/**
 * Base of the app's list adapters that inflate one row layout. Subclasses keep their own item
 * lists and override getCount/getItem/getView; the list of the ArrayAdapter itself stays empty.
 * pendingLinks collects the links (image urls) found while binding rows, for the host to load.
 */
public abstract class BaseLayoutAdapter extends ArrayAdapter<Object> {

    protected final HashSet<String> pendingLinks = new HashSet<String>();

    public BaseLayoutAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }
}
