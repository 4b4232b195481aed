/*
 * Wraps an ArrayAdapter of strings so that both the closed spinner view and every drop-down row go
 * through styled after the base class has bound the text. styled applies the app's text style and
 * the FontSettings text size, so the spinner follows the user's font choice.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.about.FontSettings;
import app.animation.ViewUtils;

/**
 * Spinner adapter for a list of strings, in the app's font and text size.
 */
public class StringListAdapter extends ArrayAdapter<String> {
    public StringListAdapter(Context context, ArrayList<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return styled(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return styled(super.getDropDownView(position, convertView, parent));
    }

    /**
     * Runs on every bind, recycled views included, so a size change in FontSettings reaches rows
     * made earlier. The platform's simple spinner layouts are single TextViews, so the size step
     * applies to them; any other view gets only the text style.
     */
    private static View styled(View view) {
        ViewUtils.applyTextStyle(view);
        if (view instanceof android.widget.TextView) {
            ViewUtils.setTextSize((android.widget.TextView) view, FontSettings.getTextSize());
        }
        return view;
    }
}
