/*
 * Shows the list of entries for one note, chosen by an integer id taken from the start parameters.
 * onCreate reads the id and loads the note record through ElementFactory. It then wires an adapter
 * over the shared noteItems list, where tapping an item's icon shows or hides that item's content
 * section, and calls loadNotes. loadNotes reads query rows into a fresh list, swaps it into
 * noteItems on the UI thread and notifies the adapter. handleMessage repeats the title update and
 * reload when a code-3 message with arg1 -10 matches the current note's record.
 */
package ru.talvovan.app_288000040891;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.ui.adapter.NoteArchiveAdapter;
import app.ui.adapter.NoteItem;
import notes.NoteRecord;

import model.Element;
import app.element.ElementFactory;

import app.data.DataUtils;
import app.data.ElementStore;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Per instance, so each screen of this activity keeps its own noteId; onCreate resets it to -1
	 * before reading the arguments.
	 */
	private int noteId;

	/**
	 * Stays null when noteId is negative; getLogTag, handleMessage and updateTitle each check for
	 * null before using it.
	 */
	private NoteRecord currentNote = null;

	private NoteArchiveAdapter noteListAdapter = null;
	/**
	 * Same list instance the adapter is built on, so it is cleared and refilled in place rather
	 * than replaced.
	 */
	private List<NoteItem> noteItems = new ArrayList<NoteItem>();

	private void loadNotes() {
		// Rows go into a local list first, so noteItems is only touched inside the runOnUi
		// runnable.
		final ArrayList<NoteItem> items = new ArrayList<NoteItem>();
		final ElementStore.Query noteQuery = ElementStore.NoteQueries.getNoteQuery(noteId);
		Cursor notes = null;
		try {
			notes = DataUtils.query(noteQuery);
			// A null or empty cursor leaves items empty, which clears the displayed list.
			if (notes != null && notes.getCount() > 0 && notes.moveToFirst()) {
				do {
					// Columns 1, 6 and 8 must line up with the column order of the note query's
					// result.
					NoteItem noteItem = new NoteItem(notes.getInt(1),
							notes.getString(6),
							notes.getString(8));
					items.add(noteItem);
				} while (notes.moveToNext());
			}
		} finally {
			// Closing in finally releases the cursor even when reading a row throws.
			if (notes != null) {
				notes.close();
			}
		}
		runOnUi(this, new Runnable() {
			public void run() {
				noteItems.clear();
				noteItems.addAll(items);
				// Guards calls made before onCreate has created the adapter.
				if (noteListAdapter != null)
					noteListAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View view) {
		//Nothing to do.
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getInflater(this).inflate(R.layout.activity_note_archive,
				null);
		setContentView(view);

		// Reset first so a missing or non-Bundle start parameter leaves -1, which loadNote treats
		// as no note.
		noteId = -1;
		savedInstanceState = getStartParams(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState instanceof Bundle) {
			Bundle bundle = (Bundle) savedInstanceState;
			noteId = BundleUtils.getInt(bundle, NOTE_ID_ARG,
					-1);
		}
		currentNote = this.loadNote(noteId);

		noteListAdapter = new NoteArchiveAdapter(this, noteItems,
				new View.OnClickListener() { // On Click Listener

			@Override
			public void onClick(final View view) {
				// Only image clicks toggle; the view two parents up is taken as the row that holds
				// the content layout.
				if (view instanceof ImageView) {
					View parentView = (View) view.getParent();
					if (parentView != null) {
						parentView = (View) parentView.getParent();
					}
					if (parentView != null) {
						final LinearLayout layout = (LinearLayout) parentView.findViewById(R.id.noteArchiveItemContentLayout);
						if (layout != null) {
							// The drawable suffix follows the state before toggling: visible
							// content gives "_right" and becomes GONE, hidden content gives
							// "_down" and becomes VISIBLE.
							final boolean visible = layout.getVisibility() == View.VISIBLE;
							final StringBuilder res = (new StringBuilder("@drawable;vmg_contact_group")).append(visible ? "_right" : "_down");
							// The icon is sized to half the screen in each direction, e.g.
							// 1080x1920 gives 540x960.
							final int w = (int) (ResourceUtils.getScreenSize().width * 0.5f), h = (int) (ResourceUtils.getScreenSize().height * 0.5f);
							final ImageView imageView = (ImageView) view;
							ViewUtils.setSize(imageView, w, h);
							imageView.setImageDrawable(ResourceUtils.getDrawable(res.toString()));
							layout.setVisibility(visible ? View.GONE : View.VISIBLE);
						}
					}
				}
			}
		});

		((ListView) view.findViewById(R.id.noteArchiveListView)).setAdapter(noteListAdapter);
		loadNotes();

	}

	public NoteRecord loadNote(final int id) {
		NoteRecord n = null;
		if (id >= 0) {
			// The -10 here is the same value handleMessage requires in msg.arg1 before reloading.
			Element.Note record = (Element.Note) ElementFactory.create(id, -10);
			// Uses the noteId field rather than the id parameter; the two are equal when called
			// from onCreate.
			n = new NoteRecord(noteId, record.format, record.subtype, record.text);
		}
		return n;
	}

	private static final String NOTE_ID_ARG = "note_id";

	@Override
	public void saveState(final Bundle bundle) {
		if (bundle == null)
			return;
		try {
			// Written under the same key onCreate reads, so a recreated screen reopens the same
			// note.
			BundleUtils.putInt(bundle, NOTE_ID_ARG, noteId);
		} catch (Exception e) {
		}
	}

	@Override
	public String getLogTag() { return String.format("NoteArchiveActivity\u003e%s", (currentNote != null) ? currentNote.describe() : "no_info");
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean retVal = false;
		// The base class gets the first chance; a matched reload below still returns false.
		if (!(super.handleMessage(msg))) {
			switch (msg.what) {
				case 3:
					if (msg.arg1 == -10 && currentNote != null && currentNote.record != null) {
						Object objectTag = msg.obj;
						if (objectTag != null && Element.matches(objectTag, currentNote.record)) {
							updateTitle();
							loadNotes();
						}
					}
					break;
			}
		} else {
			retVal = true;
		}
		return retVal;
	}

	@Override
	public void updateTitle() {
		super.updateTitle();

		if (currentNote != null) {

			String t = "\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439 "
					+ currentNote.text;
			// The title is passed through wrapText with a limit of 20 before it is shown.
			t = StringUtils.wrapText(t, "<~>", 20);
			setActionBarTitle(t);

		}
		refreshOptionsMenu();
	}

}
