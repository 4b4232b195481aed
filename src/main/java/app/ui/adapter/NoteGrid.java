package app.ui.adapter;

import java.util.ArrayList;

import notes.NoteRecord;

/**
 * A notes desktop as pages (sectors) of 4 rows by 4 cells; an empty cell holds null.
 */
public class NoteGrid {
    public static final int SIZE = 4;

    public static class DesktopRow {
        public final NoteRecord[] notes = new NoteRecord[SIZE];
    }

    public static class DesktopSector {
        public final DesktopRow[] rows = new DesktopRow[SIZE];
        public final int index;

        public DesktopSector(int index) {
            this.index = index;
            for (int i = 0; i < SIZE; i++) rows[i] = new DesktopRow();
        }
    }

    /**
     * Puts the note in its cell, adding sectors up to its own; a place outside the grid is
     * refused (false).
     */
    public static boolean place(ArrayList<DesktopSector> sectors, int sector, int row, int column, NoteRecord note) {
        if (sector < 0 || row < 0 || row >= SIZE || column < 0 || column >= SIZE) return false;
        while (sectors.size() <= sector) sectors.add(new DesktopSector(sectors.size()));
        sectors.get(sector).rows[row].notes[column] = note;
        return true;
    }
}
