package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import model.Element;

/**
 * The "type:id" key rules and the column order the screens read by index.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void keyFormatAndParse() {
        assertEquals("2:15", Element.formatParam(2, 15));
        Logger.ElementId id = Element.parseId("-1:7");
        assertEquals(-1, id.type);
        assertEquals(7, id.id);
        // anything that is not "number:number" gives -1 for the unreadable part
        assertEquals(-1, Element.parseId("").type);
        assertEquals(-1, Element.parseId("4:x").id);
        assertEquals(4, Element.parseId("4:x").type);
        assertFalse(Element.isValid(Element.parseRef("12")));
        assertTrue(Element.isValid(Element.parseRef("0:3")));
    }

    @Test
    public void elementQueryColumnOrder() {
        Element user = new Element(2, 42);
        user.setName("Ира");
        user.setStatus("здесь");
        user.setParent(-1, 5);
        user.setSortOrder(3);
        user.setProperty("online", "1");
        ArrayList<Element> list = new ArrayList<>();
        list.add(user);
        ElementFactory.save(list);
        try (Cursor c = DataUtils.query(ElementStore.ElementQuery.byKey(2, 42))) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
            assertEquals(42, c.getInt(1));
            assertEquals("Ира", c.getString(2));
            assertEquals("здесь", c.getString(3));
            assertEquals(-1, c.getInt(4));
            assertEquals(5, c.getInt(5));
            assertEquals(3, c.getInt(6));
            assertEquals("{\"online\":\"1\"}", c.getString(7));
        }
    }

    @Test
    public void markQueryColumnOrder() {
        DataUtils.execute("INSERT INTO marks (ser_id, num_id, el_type, el_id, date_modify, periodic_reminder, flag, reminder, text, folder_id) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 11, 12, 2, 8, 900, "", 3, 2000000000, "позвонить", 4);
        try (Cursor c = DataUtils.query(ElementStore.MarkQuery.allReminders())) {
            assertTrue(c.moveToFirst());
            assertEquals(11, c.getInt(0));
            assertEquals(12, c.getInt(1));
            assertTrue(c.getInt(2) > 0);
            assertEquals(900, c.getInt(8));
            assertEquals(3, c.getInt(11));
            assertEquals(2000000000, c.getInt(12));
            assertEquals("позвонить", c.getString(13));
            assertEquals(4, c.getInt(14));
        }
    }
}
