/*
 * Hosts the notes list screen and hands nearly all behaviour to a NoteListeners controller.
 * onCreate reads an optional tab name from the start parameters and builds the controller with
 * callbacks for display size, note selection, selection by id and closing an element. It then
 * gives the controller the tab host, lists, scroll areas and a vertically configured ViewPager2.
 * Messages, configuration changes and resume go to the controller after the base class. openNote
 * routes a chosen record to an unsupported-format toast, OneNoteActivity or an ACTION_VIEW intent
 * built from the record's URL.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.about.NoteListeners;

import notes.NoteRecord;

import model.Element;

import listener.CloseListener;
import app.provider.DisplayProvider;


import app.text.StringUtils;

import app.animation.BundleUtils;
import app.animation.Logger;

import ru.talvovan.app_288000040891.utils.VerticalViewPager;

public class NotesActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Null when no Bundle start parameter arrives; saveState then stores it as "".
     */
    private String tabName;
    /**
     * Set once in onCreate; the null checks below log a warning instead of throwing if a callback
     * comes earlier.
     */
    private NoteListeners representationController;

    public static String getAllNotesTabName() {
        return "all_notes";
    }

    @Override
    public String getPageKey() {
        // The page key is fixed, whatever tabName holds.
        return getAllNotesTabName();
    }

    private void openNote(NoteRecord record) {
        if (record != null) {
            // A null record is ignored; otherwise there are three outcomes: an unsupported format
            // or subtype shows a toast, a supported non-linkable record opens OneNoteActivity, and
            // a linkable one opens its URL.
            if (!(NoteRecord.isSupported(record.format, record.subtype))) {
                Toast.makeText(this, "\u0424\u043E\u0440\u043C\u0430\u0442 " + NoteRecord.formatName(record.format) + " \u043D\u0435 \u043F\u043E\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044F", Toast.LENGTH_LONG).show();
            } else {
                if (!NoteRecord.isLinkable(record.format, record.subtype)) {
                    this.openOneNote(record.id);
                } else {
                    try {
                        final String uriString = NoteRecord.buildUrl(record.id);
                        // The URL is encoded and completed before parsing; any exception while
                        // building or launching is logged and reported with the raw URL.
                        String normalizedString = StringUtils.completeUrl(StringUtils.encode(uriString));

                        Intent implicit = new Intent(Intent.ACTION_VIEW);
                        implicit.setData(Uri.parse(normalizedString));
                        launchActivity(this, implicit, "na:note_url>" + normalizedString);
                    } catch (Exception e) {
                        Logger.logException(e);
                        Toast.makeText(this, "\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u043E\u0442\u043A\u0440\u044B\u0442\u044C \u0441\u0441\u044B\u043B\u043A\u0443 \"" + NoteRecord.buildUrl(record.id) + "\"", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void updateTitle() {
        super.updateTitle();

        setActionBarTitle(StringUtils.getString(this, R.string.action_notes_name));
        refreshOptionsMenu();
    }

    public void openOneNote(final int noteId) {
        // Negative ids are ignored, so nothing is launched for them.
        if (noteId >= 0) {
            Intent oneNoteIntent = new Intent(this, OneNoteActivity.class);
            BundleUtils.putInt(oneNoteIntent, "note_id", noteId);
            launchActivity(this, oneNoteIntent, "na:showOneNote>" + noteId);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Base class first, then the controller's answer, or false with a warning when no
        // controller exists.
        if (super.handleMessage(msg)) return true;

        if (representationController != null) return representationController.handle(msg);

        Logger.warn("oldNotesRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onClick(View view) {
        return; // Nothing to do here.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (representationController != null) representationController.onConfigChanged(newConfig);
        else Logger.warn("oldNotesRepresentationController", "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LayoutInflater inflater = getInflater(this);


        View view = inflater.inflate(R.layout.activity_noteslist, null);
        setContentView(view);


        savedInstanceState = getStartParams(savedInstanceState);
        // instanceof also rejects null, so tabName stays null without a Bundle.
        if (savedInstanceState instanceof Bundle) {
            Bundle bundle = (Bundle) savedInstanceState;
            tabName = BundleUtils.getString(bundle, NOTE_TAB_NAME_ARG, "");
        }


        // Besides the activity, the controller gets four callbacks: screen size, openNote for a
        // record, openOneNote for an id, and closeElement.
        final NoteListeners controller =
                new NoteListeners(this, new DisplayProvider() {
                    @Override
                    public Point getDisplaySize() {
                        return NotesActivity.this.getScreenSize();
                    }
                }, new NoteListeners.NoteSelectListener() {
                    @Override
                    public void onNoteSelected(NoteRecord note) {
                        openNote(note);
                    }
                }, new NoteListeners.NoteIdListener() {
                    @Override
                    public void onNoteIdSelected(int noteId) {
                        openOneNote(noteId);
                    }
                }, new CloseListener() {
                    public void onClose(Element el, int actionCode) {
                        closeElement(el, actionCode);
                    }
                });

        representationController = controller;

        HorizontalScrollView tabScroll = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);
        TabHost tabHost = (TabHost) view.findViewById(R.id.notesTabHost);
        LinearLayout tabTitleArea = (LinearLayout) view.findViewById(R.id.noteDesktopsTabsLayout);
        HorizontalScrollView tabTitleScrollArea = (HorizontalScrollView) view.findViewById(R.id.noteDesktopsTabsScrollView);
        ListView verListView = (ListView) view.findViewById(R.id.notesDesktopListView);
        LinearLayout horzScrollArea = (LinearLayout) view.findViewById(R.id.notesDesktopLayout);
        LinearLayout scrollDotsLayout = (LinearLayout) view.findViewById(R.id.notesDesktopDotsLayout);
        ViewPager2 pagerScrollView = (ViewPager2) view.findViewById(R.id.sectorsViewPager);


        // The pager is configured before init receives it.
        VerticalViewPager.configure(pagerScrollView);
        // The argument order must match NoteListeners.init; several arguments share a type, so a
        // swap would still compile.
        controller.init(tabHost, tabTitleArea, tabTitleScrollArea, verListView, tabScroll, pagerScrollView, horzScrollArea, scrollDotsLayout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forwarded after super.onResume; only a warning is logged when there is no controller.
        if (representationController != null) representationController.onResumed();
        else Logger.warn("oldNotesRepresentationController", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private static final String NOTE_TAB_NAME_ARG = "tab_name";

    @Override
    public void saveState(final Bundle bundle) {
        if (bundle == null) return;
        try {
            // orDefault turns a null tabName into "", and exceptions are swallowed so saving never
            // fails the caller.
            BundleUtils.putString(bundle, NOTE_TAB_NAME_ARG, StringUtils.orDefault(tabName, ""));
        } catch (Exception e) {
        }
    }

    @Override
    public void closeActivity() {
        this.finish();
    }

    @Override
    public String getLogTag() {
        return "NotesActivity";
    }

}
