package app.about;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.Logger;
import app.animation.ViewUtils;
import app.data.DataUtils;
import app.data.ElementStore;
import app.provider.DisplayProvider;
import app.ui.adapter.NoteGrid;
import app.ui.adapter.NoteSectorAdapter;
import i7.NoteSync;
import listener.CloseListener;
import notes.NoteRecord;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The notes desktop (NotesActivity): the account's desktops as tabs, the chosen desktop's notes
 * as pages of 4x4 cells in a vertical pager with a dot per page. A tap on a note goes to the
 * select listener (the host opens the note or its address); a long press on a note goes to the
 * id listener (the note itself opens), on an empty cell to the close listener with no element.
 * The notes are read from the database and fetched from the server on every resume.
 */
public class NoteListeners {

    public interface NoteSelectListener {
        void onNoteSelected(NoteRecord note);
    }

    public interface NoteIdListener {
        void onNoteIdSelected(int noteId);
    }

    private final BaseActivity activity;
    private final DisplayProvider displayProvider;
    private final NoteSelectListener selectListener;
    private final NoteIdListener idListener;
    private final CloseListener closeListener;

    private LinearLayout tabTitles;
    private ViewPager2 pager;
    private LinearLayout dots;

    /** Desktops as {id, name}, in their order. */
    private final ArrayList<Object[]> desktops = new ArrayList<>();
    private final HashMap<Integer, NoteRecord> notes = new HashMap<>();
    private int desktopId = -1;
    private int sectorCount = 0;

    public NoteListeners(BaseActivity activity, DisplayProvider displayProvider, NoteSelectListener selectListener,
                         NoteIdListener idListener, CloseListener closeListener) {
        this.activity = activity;
        this.displayProvider = displayProvider;
        this.selectListener = selectListener;
        this.idListener = idListener;
        this.closeListener = closeListener;
    }

    /**
     * Takes the screen's views: the tab strip (tabTitles in its scroll view), the pager of pages
     * and the dots beside it. The tab host only frames them; the second scroll view and the list
     * are not used by the desktop and stay hidden.
     */
    public void init(TabHost tabHost, LinearLayout tabTitles, HorizontalScrollView tabTitlesScroll, ListView list,
                     HorizontalScrollView tabScroll, ViewPager2 pager, LinearLayout horzArea, LinearLayout dots) {
        this.tabTitles = tabTitles;
        this.pager = pager;
        this.dots = dots;
        list.setVisibility(View.GONE);
        tabScroll.setVisibility(View.GONE);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showDots(position);
            }
        });
        reload();
    }

    /**
     * The app's messages: notes or their flags and reminders changed (3 with arg1 -10, 95, 66
     * with arg1 65 or 67) reload the desktop.
     */
    public boolean handle(Message msg) {
        boolean changed = (msg.what == 3 && msg.arg1 == -10) || msg.what == 95
                || (msg.what == 66 && (msg.arg1 == 65 || msg.arg1 == 67));
        if (changed) reload();
        return changed;
    }

    public void onConfigChanged(Configuration configuration) {
        reload();
    }

    /**
     * Shows what the database holds and asks the server for the current notes.
     */
    public void onResumed() {
        reload();
        NoteSync.load();
    }

    private void reload() {
        if (pager == null || !BaseActivity.isAlive(activity)) return;
        desktops.clear();
        try (Cursor c = DataUtils.query(ElementStore.NoteQueries.desktops())) {
            while (c.moveToNext()) desktops.add(new Object[]{c.getInt(0), c.getString(1)});
        } catch (Exception e) {
            Logger.logException(e);
        }
        boolean known = false;
        for (Object[] d : desktops) known |= (Integer) d[0] == desktopId;
        if (!known) desktopId = desktops.isEmpty() ? -1 : (Integer) desktops.get(0)[0];
        showTabs();
        showDesktop();
    }

    private void showTabs() {
        tabTitles.removeAllViews();
        Point display = displayProvider.getDisplaySize();
        int pad = ViewUtils.dpToPx(8, activity);
        for (Object[] d : desktops) {
            final int id = (Integer) d[0];
            TextView tab = new TextView(activity);
            ViewUtils.applyTextStyle(tab, activity);
            tab.setText((String) d[1]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            tab.setMinWidth(display != null ? display.x / 4 : 0);
            boolean chosen = id == desktopId;
            tab.setSelected(chosen);
            tab.setTypeface(null, chosen ? Typeface.BOLD : Typeface.NORMAL);
            tab.setTextColor(chosen ? Color.WHITE : Color.BLACK);
            if (chosen) tab.setBackgroundResource(ru.talvovan.app_288000040891.R.drawable.tab_background);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (id == desktopId) return;
                    desktopId = id;
                    showTabs();
                    showDesktop();
                }
            });
            tabTitles.addView(tab);
        }
    }

    private void showDesktop() {
        notes.clear();
        ArrayList<NoteGrid.DesktopSector> sectors = new ArrayList<>();
        try (Cursor c = DataUtils.query(ElementStore.NoteQueries.ofDesktop(desktopId))) {
            while (c.moveToNext()) {
                NoteRecord note = new NoteRecord(c.getInt(0), c.getInt(5), c.getInt(6), c.getString(7));
                if (NoteGrid.place(sectors, c.getInt(2), c.getInt(3), c.getInt(4), note)) notes.put(note.id, note);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        if (sectors.isEmpty()) sectors.add(new NoteGrid.DesktopSector(0));
        int page = pager.getCurrentItem();
        sectorCount = sectors.size();
        pager.setAdapter(new NoteSectorAdapter(sectors, activity, new NoteSectorAdapter.SectorClickListener() {
            @Override
            public void onSectorClick(View v, NoteRecord note) {
                if (note != null) idListener.onNoteIdSelected(note.id);
                else closeListener.onClose(null, -1);
            }
        }, new NoteSectorAdapter.NoteProvider() {
            @Override
            public NoteRecord noteAt(int noteId) {
                return notes.get(noteId);
            }
        }, selectListener));
        if (page < sectorCount) pager.setCurrentItem(page, false);
        showDots(pager.getCurrentItem());
    }

    private void showDots(int current) {
        dots.removeAllViews();
        for (int i = 0; sectorCount > 1 && i < sectorCount; i++) {
            TextView dot = new TextView(activity);
            dot.setText("\u25CF");
            dot.setTextColor(i == current ? Color.parseColor("#1565C0") : Color.LTGRAY);
            dots.addView(dot);
        }
    }
}
