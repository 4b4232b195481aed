/*
 * Feeds a RecyclerView whose items are sector pages, each a 4×4 grid of note cells.
 * onCreateViewHolder inflates four rows of four cells and records them in the holder in row-major
 * order. onBindViewHolder walks the sector's rows and columns in that same order. It fills each
 * cell from its NoteRecord or clears it, and tags the cell with a string that the long-press
 * handler parses back. Taps on occupied cells go to the select listener, and long presses on any
 * cell go to the sector click listener. Both resolve notes by id through NoteProvider.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import app.about.NoteListeners;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import model.Element;
import notes.NoteRecord;

import app.text.StringUtils;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

public class NoteSectorAdapter extends RecyclerView.Adapter {

    BaseActivity activity;
    List<NoteGrid.DesktopSector> sectors;
    private SectorClickListener clickListener;
    private NoteProvider noteProvider;
    private NoteListeners.NoteSelectListener selectListener;

    public NoteSectorAdapter(
            List<NoteGrid.DesktopSector> sectors,
            BaseActivity activity, SectorClickListener clickListener,
            NoteProvider noteProvider,
            NoteListeners.NoteSelectListener selectListener) {

        // The caller's list is copied, so later changes to it don't reach the adapter until
        // refresh is called; a null list would fail here at addAll.
        this.sectors = new ArrayList<>();
        this.sectors.addAll(sectors);
        this.activity = activity;
        this.clickListener = clickListener;
        this.noteProvider = noteProvider;
        this.selectListener = selectListener;
    }

    // note lookup callback
    private NoteRecord getNote(int note_id) {
        // Returns null when no provider is set or the provider has no note for the id; callers
        // pass that null on to the listeners unchanged.
        NoteRecord result = null;
        if (this.noteProvider != null) {
            result = this.noteProvider.noteAt(note_id);
        }
        return result;
    }

    // click notifier
    private void notifyClick(View v, NoteRecord note) {
        // Long presses on empty cells arrive here with a null note, so listeners must accept null.
        if (this.clickListener != null) {
            this.clickListener.onSectorClick(v, note);
        }
    }

    private void notifySelect(NoteRecord note) {
        // Can receive null when getNote found nothing for the tapped id.
        if (this.selectListener != null) {
            this.selectListener.onNoteSelected(note);
        }
    }

    // equal height supporter
    private void equalizeHeights(ArrayList<View> layouts) {
        // Measures every row, keeps the tallest measured height, then gives every row that height
        // so the grid rows line up. For example, rows measuring 80, 120, 100 and 90 px all become
        // 120 px.
        int max_layout_height = 0;
        if(layouts!=null) {
            for (int i = 0; i < layouts.size(); i++) {
                View layout = (View) layouts.get(i);
                layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (layout.getMeasuredHeight() > max_layout_height) {
                    max_layout_height = layout.getMeasuredHeight();
                }
            }
        }

        // When the list is null or every row measures 0, max stays 0, so this guard also keeps the
        // loop below from touching a null list.
        if (max_layout_height > 0) {
            for (int i = 0; i < layouts.size(); i++) {
                View layout = (View) layouts.get(i);
                // Fresh params replace whatever params the row had, so only the wrap-content width
                // and the computed height survive.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                params.height = max_layout_height;
                layout.setLayoutParams(params);
            }
        }
    }

    // refresh data
    public void refresh(List<NoteGrid.DesktopSector> sectors, ViewPager2 pager) {
        // The list is cleared and refilled in place rather than replaced, and notifyDataSetChanged
        // then rebinds every page.
        this.sectors.clear();
        this.sectors.addAll(sectors);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.sectors.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

        // Each guard returns before any view is touched, so a rejected bind leaves the holder's
        // previous contents on screen.
        if (holder == null) {
            return;
        } else if ((holder instanceof SectorViewHolder) == false) {
            return;
        }

        if (this.sectors == null) {
            return;
        } else if (this.sectors.size() == 0) {
            return;
        }

        if (pos < 0 || pos >= this.sectors.size()) {
            return;
        }

        SectorViewHolder sv = (SectorViewHolder) holder;
        // A holder built after the activity died has no cells, so binding it is skipped.
        if (sv.cellViews.isEmpty()) {
            return;
        }
        NoteGrid.DesktopSector sector = this.sectors.get(pos);
        // Despite its name, this is a running cell index from 0 to 15 that matches the row-major
        // order of cellViews, not a note id.
        int note_id = 0;

        // Assumes every sector has four rows of four notes and that the holder has sixteen cells.
        for (int row_id = 0; row_id < 4; row_id++) {
            NoteGrid.DesktopRow row = sector.rows[row_id];
            for (int column_id = 0; column_id < 4; column_id++) {
                View view = sv.cellViews.get(note_id);
                NoteRecord note = (NoteRecord) row.notes[column_id];
                boolean is_empty = true;
                // Default tag for an empty cell, for example "sector=2;row=1;column=3;" for sector
                // index 2, second row, fourth column.
                String data = String.format(
                        "sector=%d;row=%d;column=%d;", sector.index, row_id, column_id);
                ImageView image = view.findViewById(R.id.sectorNoteImage);
                ImageView anim_v = view.findViewById(R.id.sectorNoteAnimation);
                TextView text = view.findViewById(R.id.sectorNoteName);

                if (note != null) {
                    // not empty
                    is_empty = false;
                    // Occupied cells get a tag such as "note_id=42;" instead; the long-press
                    // handler tells the two kinds apart by prefix.
                    data = String.format("note_id=%d;", note.id);

                    // alarm supporter
                    Element.Note desc = note.record;
                    {
                        // alarm
                        boolean on_state = (desc != null && desc.getAlarmCount(7) > 0);
                        // The indicator is shown only when the record exists and getAlarmCount
                        // returns a positive count.
                        if (on_state) {
                            int alarm_id = 111;
                            int state = ViewAnimations.updateTarget(
                                    alarm_id, anim_v, true, "oldNotes", this.activity);
                            // A negative state leaves the indicator untouched. A positive state
                            // first sets the alarm drawable. Zero and positive states both start
                            // the animation and show the view.
                            if (state >= 0) {
                                if (state > 0) {
                                    // new state
                                    // reassign image
                                    String res_name = "@drawable;vmg_alarm";
                                    anim_v.setImageDrawable(ResourceUtils.getDrawable(res_name));
                                }

                                BaseActivity.startAlarmAnimation(anim_v);
                                anim_v.setVisibility(View.VISIBLE);
                            }
                        } else {
                            int alarm_id = 111;
                            int state = ViewAnimations.updateTarget(
                                    alarm_id, anim_v, false, "oldNotes", this.activity);
                            // When updateTarget reports 0, pivot and rotation are reset, so the
                            // hidden view carries no rotation into later binds of this recycled
                            // cell.
                            if (state == 0) {
                                anim_v.setPivotX(0.0f);
                                anim_v.setPivotY(0.0f);
                                anim_v.setRotation(0.0f);
                            }
                            anim_v.setVisibility(View.GONE);
                        }
                    }

                    String note_icon = note.iconPath();
                    image.setImageDrawable(ResourceUtils.getDrawable(note_icon));
                    text.setText(note.title);
                    text.setTypeface(ViewUtils.getTypeface(this.activity));
                    ViewUtils.setTextPadding(text, this.activity,
                            ViewUtils.dpToPx(5.0f, this.activity));

                    // set note_id in text view tag
                    // to look the note up on click
                    text.setTag(note.id);

                    // Note select listener
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The id is read back from the text view's tag at tap time; -1 means
                            // no usable tag, and only non-negative ids are looked up.
                            TextView tv = (TextView) v.findViewById(R.id.sectorNoteName);
                            int note_id = StringUtils.getIntTag(tv, -1);
                            if (note_id >= 0) {
                                NoteRecord note = getNote(note_id);
                                notifySelect(note);
                            }
                        }
                    });
                }

                // set data-tag
                view.setTag(data);

                // empty? clear image and text
                if (is_empty) {
                    // Undoes everything the note branch may have set on this recycled cell: image,
                    // alarm indicator and text.
                    image.setImageDrawable(null);
                    int alarm_id = 111;
                    int state= ViewAnimations.updateTarget(
                            alarm_id, anim_v, false, "oldNotes", this.activity);
                    if (state==0) {
                        anim_v.setPivotX(0.0f);
                        anim_v.setPivotY(0.0f);
                        anim_v.setRotation(0.0f);
                    }
                    anim_v.setVisibility(View.GONE);
                    text.setText("");

                    // unset select listener
                    view.setOnClickListener(null);
                }

                // long click listener
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press, so the regular click listener
                        // does not also fire.
                        if (v != null) {
                            // get data
                            String data = (String) (v.getTag());
                            if (data != null) {
                                if (data.startsWith("sector")) {
                                    // click on sector
                                    NoteSectorAdapter.this.notifyClick(v, null);
                                } else if (data.startsWith("note_id")) {
                                    // click on note
                                    StringUtils.Tokenizer tokr = new StringUtils.Tokenizer(data);
                                    // Takes the text before the first ';'. For example,
                                    // "note_id=42;" gives "note_id=42", then "42", then 42.
                                    // Unparsable text gives -1 and is ignored.
                                    data = tokr.nextToken(";");
                                    data = data.replace("note_id=", "");
                                    int id = StringUtils.parseIntOr(data, -1);
                                    if (0 <= id) {
                                        NoteRecord note = getNote(id);
                                        NoteSectorAdapter.this.notifyClick(v, note);
                                    }
                                }
                            }
                        }
                        return true;
                    }
                });

                // After both loops this reaches 16, one step per cell.
                note_id += 1;
            }
        }

        // Run after all cells are filled, so each row is measured with its final text and icons.
        equalizeHeights(sv.rowViews);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only an empty holder is built once the activity is no longer valid.
        if (!BaseActivity.isAlive(this.activity)) {
            // This placeholder holder has empty row and cell lists, so onBindViewHolder returns
            // before using it.
            return new SectorViewHolder(new View(parent.getContext()));
        }

        View view = null;
        LayoutInflater inflater = BaseActivity.getInflater(this.activity);
        view = inflater.inflate(R.layout.one_desktop_sector_layout, parent, false);
        SectorViewHolder vh = new SectorViewHolder(view);
        LinearLayout linear_layout = (LinearLayout) view.findViewById(R.id.noteDesktopSectorMainLayout);
        // Every row except the first gets 10 dp more top padding; at a density of 3 that adds 30
        // px.
        int extra_margin = ViewUtils.dpToPx(10.0f, this.activity);
        for (int i = 0; i < 4; i++) {
            view = inflater.inflate(R.layout.one_desktop_row_layout, linear_layout, false);
            LinearLayout linear_layout2 = (LinearLayout) view.findViewById(R.id.noteDesktopRowLayout);
            int margin = (i == 0 ? 0 : extra_margin);
            linear_layout2.setPadding(
                    linear_layout2.getPaddingLeft(), linear_layout2.getPaddingTop() + margin,
                    linear_layout2.getPaddingRight(), linear_layout2.getPaddingBottom());
            for (int j = 0; j < 4; j++) {

                View view2 = inflater.inflate(R.layout.one_note_for_sector_layout, linear_layout2, false);
                LinearLayout linear_layout3 = (LinearLayout) view2.findViewById(R.id.sectorNoteMainLayout);
                linear_layout3.setLayoutParams(new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)));
                linear_layout2.addView(view2);
                // Cells are appended row by row, so a cell's index is row × 4 + column, matching
                // the counter in onBindViewHolder.
                vh.cellViews.add(view2);
            }

            linear_layout.addView(view);
            // Kept so that equalizeHeights can even out the four rows after each bind.
            vh.rowViews.add(view);
        }

        return vh;
    }

    /**
     * Note sector click listener
     */
    public interface SectorClickListener {
        /**
         * v is the long-pressed cell; note is null for empty cells or when the provider had no
         * match.
         */
        void onSectorClick(View v, NoteRecord note);
    }

    /**
     * Note get-by-id callback
     */
    public interface NoteProvider {
        /**
         * Receives ids parsed from view tags; returning null is allowed and is passed on to
         * listeners.
         */
        NoteRecord noteAt(int note_id);
    }

    /**
     * Note sector view holder
     */
    public static class SectorViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds four rows and sixteen cells for a normal holder, and stays empty in the
         * placeholder holder.
         */
        public ArrayList<View> rowViews;
        public ArrayList<View> cellViews;

        public SectorViewHolder(View v) {
            super(v);
            rowViews = new ArrayList<>();
            cellViews = new ArrayList<>();
        }
    }
}
