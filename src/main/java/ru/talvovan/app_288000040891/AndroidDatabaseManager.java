/*
 * Builds a text report of the app database's own tables, showing each table's row count and column
 * names, and shows it on a developer screen. onCreate fills the text view once from
 * describeTables(). updateTitle() follows the base class's hook order: it sets the bar title, then
 * redraws.
 */
package ru.talvovan.app_288000040891;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import app.animation.ViewUtils;
import app.data.DataUtils;

/**
 * Developer screen (from the font test): the tables of the app's database, each with its columns
 * and number of rows.
 */
public class AndroidDatabaseManager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_database_manager);
        TextView text = findViewById(R.id.databaseManagerText);
        ViewUtils.applyTextStyle(text, this);
        // The report is built only at creation, so it does not refresh on resume.
        text.setText(describeTables());
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        setActionBarTitle("База данных");
        refreshOptionsMenu();
    }

    /**
     * One line per table: "name: N rows (col1, col2, ...)".
     */
    static String describeTables() {
        StringBuilder out = new StringBuilder(DataUtils.DATABASE_NAME).append('\n');
        // Skips SQLite's internal tables and android_metadata, and sorts the rest by name.
        Cursor tables = DataUtils.query("SELECT name FROM sqlite_master WHERE type = 'table' "
                + "AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata' ORDER BY name");
        try {
            while (tables.moveToNext()) {
                String name = tables.getString(0);
                // LIMIT 0 returns no rows, but the cursor still has the column names. The quotes
                // let a table name that is a keyword or has spaces work.
                Cursor columns = DataUtils.query("SELECT * FROM \"" + name + "\" LIMIT 0");
                try {
                    // For example, "notes: 12 rows (id, text)".
                    out.append(String.format("%s: %d rows (%s)\n", name, DataUtils.count(name),
                            String.join(", ", columns.getColumnNames())));
                } finally {
                    // Closed in finally, so a failing count still frees the cursor.
                    columns.close();
                }
            }
        } finally {
            tables.close();
        }
        return out.toString();
    }
}
