/*
 * Drives an Android editor for one mark attached to an element. It keeps the mark's id, owner,
 * flag, reminder, stored text and favorite link, and mirrors them into the views the host passes
 * to bindViews. That call must come before the other view methods, because initViews wires the
 * listeners and loads the stored text. The flag and reminder spinner tags, the body editor and the
 * rows of attachmentsFlow (tagged with image URLs or picked Uris) hold the live values; buildState
 * compares them with the stored originals to choose between deleting, saving or doing nothing.
 * onClick, saveChanges and saveThen write through FavoriteStore, often after a confirmation dialog
 * whose callback finishes the work and reports through the listener interfaces. An in-text search
 * fills matchPositions and scrolls to hits, and handleMessage lets the host push in outside
 * changes such as an edit from another device or a finished image download.
 */
package app.about;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.adapter.DateFormatter;
import app.ui.adapter.FilterAdapter;
import app.ui.adapter.FilterItem;

import model.Element;
import app.element.ElementFactory;

import app.provider.DisplayProvider;

import app.data.DataUtils;
import app.data.ElementStore;

import app.core.MarkImage;

import app.access.ClientUtils;
import i7.FavoriteStore;
import app.favorites.FavoritesRepository;

import app.text.StringUtils;
import app.text.UrlBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.animation.AttachmentBuilder;
import app.animation.BitmapLoader;
import app.animation.BundleUtils;
import app.animation.ContextMenuBuilder;
import app.animation.DisplayUtils;
import app.animation.DrawableHelper;
import app.animation.ImagePicker;
import app.animation.ImageViewer;
import app.animation.LinkMovementProvider;
import app.animation.Logger;
import app.animation.ReminderDialog;
import app.animation.ResourceUtils;
import app.animation.StringChecks;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.OneElementActivity;
import ru.talvovan.app_288000040891.OtherUserActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.WebAppUrlActivity;
import ru.talvovan.app_288000040891.utils.CameraUtils;
import ru.talvovan.app_288000040891.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000040891.utils.FlowLayout;
import ru.talvovan.app_288000040891.utils.MessageDialog;

/**
 * Receives clicks for the buttons and the flag and reminder views that initViews registers with
 * setOnClickListener(this). The host also forwards activity callbacks to it, such as
 * onActivityResult, onPermissionsResult, onResume and handleMessage.
 */
public class MarkEditor
		implements View.OnClickListener {

	private TextView titleText;
	private TextView subtitleText;
	private LinearLayout topLayout;
	private ImageView filterAnchor;
	private TextView firstLabel;
	private ImageView firstArrow;
	private LinearLayout attachLayout;
	private ImageView menuIcon;
	private TextView secondLabel;
	private ImageView secondArrow;
	private EditTextWithKeyPrelistener searchEdit;
	private ScrollView prefsSaved;
	private Button primaryButton;
	private ArrayList<FilterItem> flagItems;
	private Button secondaryButton;
	private ArrayList<FilterItem> reminderItems;
	private Button tertiaryButton;
	private FilterAdapter flagAdapter;
	private LinearLayout alarmLayout;
	private FilterAdapter reminderAdapter;
	private ImageView alarmIcon;
	private TextView dateLabel;
	/**
	 * Index into matchPositions of the match treated as current. updateSearchNavigation may move
	 * it to whichever match is on screen, and the counter shows '?' if it is negative.
	 */
	private int currentMatchIndex;
	private TextView menuAnchorText;
	private TextView extraLabel;
	private ScrollView imageScroll;
	private FlowLayout attachmentsFlow;
	private LinearLayout loadTextLayout;
	private Spinner reminderSpinner;
	private Spinner flagSpinner;
	private EditText textInput;
	private LinearLayout searchContainer;
	private ImageView searchButton;
	private LinearLayout matchNavLayout;
	private ImageView prevMatchButton;
	private ImageView nextMatchButton;
	private TextView matchCounter;
	private LinearLayout closeSearchLayout;
	private ImageView closeSearchIcon;
	private LinearLayout addImageLayout;
	private ImageView addImageIcon;
	private ImageView submitIcon;
	private TextView attachLabel;
	private LinearLayout extraLayout;
	private LinearLayout favoriteLayout;
	private ImageView favoriteIcon;
	private LinearLayout sourceLayout;
	private TextView sourceLink;
	private RelativeLayout relativeLayout = null;
	/**
	 * Row id of the mark being edited, or -1 for a new mark. Save paths treat >= 0 as editing an
	 * existing mark, while notifyModified only reports ids above 0. addMark's return value
	 * replaces it after the first save.
	 */
	private int markId = -1;
	private int ownerType = -1;
	private int ownerId = -1;
	private int elementId = -1;
	private int elementType = -1;
	private int linkedId = -1;
	/**
	 * Built only when both elementId and elementType are non-negative. Otherwise it stays null and
	 * is still passed to the FavoriteStore write calls.
	 */
	private Element element = null;
	/**
	 * Stored flag and reminder time in Unix seconds. buildState compares the spinner tags against
	 * these, and the constructor clamps both to 0.
	 */
	private int flagValue = 0;
	private int reminderTime = 0;
	/**
	 * Reminder given as text rather than an absolute time; null when there is none.
	 */
	private String reminderText = null;
	/**
	 * Version number of the stored mark. handleMessage(64) treats a larger value read from the
	 * database as a newer version.
	 */
	private int originalDate = 0;
	/**
	 * Full stored text, attachment part plus body, in the shape getFullText builds. It is the
	 * baseline for change detection in buildState and handleMessage.
	 */
	private String originalText = "";
	/**
	 * Starts as getFavoriteState() >= 0 and is changed by setFavorite. buildState compares it with
	 * a fresh getFavoriteState() check.
	 */
	private boolean favorite = false;
	private int pendingId = -1;
	private String markText = "";
	private String attachmentsText = "";
	private PopupWindow flagPopup = null;
	/**
	 * Counts user touches on the flag spinner so that onItemSelected can ignore selections made
	 * from code.
	 */
	private int spinnerTouchCount = 0;
	private Runnable syncTextRunnable = null;
	/**
	 * Set once the editor was scrolled to the top on focus, or when a search starts. After that,
	 * neither onFocusChanged nor scrollToTopIfNeeded moves the view again.
	 */
	private boolean scrolledToTop = false;
	/**
	 * Uris of images picked in this session, mapped to their MIME type in insertion order.
	 * addUriPreview ignores a Uri already present, and collectAttachments needs the type to encode
	 * the image.
	 */
	private LinkedHashMap<Object, String> previewUris = new LinkedHashMap<Object, String>();
	private HashSet<String> pendingUrls = new HashSet<String>();
	/**
	 * URLs of stored images whose preview rows loadAttachments built. handleMessage(86) refreshes
	 * previews only for URLs in this set.
	 */
	private HashSet<String> attachmentUrls = new HashSet<String>();
	private int savedStart = -1;
	private int savedEnd = -1;
	private int savedOffset = -1;
	private float[] lastFooterPad = {-1f, -1f, 0f, 0f};
	private PopupWindow tagPopup = null;
	private String pendingSearch = "";
	private boolean hasChanges = false;
	/**
	 * refreshLabels does nothing until setDetailsVisible(true) has been called.
	 */
	private boolean detailsVisible = false;
	private boolean unusedFlag = false;
	/**
	 * Character offsets of search hits in searchEdit's text, in ascending order. The same list
	 * object is handed to searchEdit in initViews, and the code here clears and refills it instead
	 * of assigning a new list.
	 */
	private ArrayList<Integer> matchPositions = new ArrayList<>();
	/**
	 * Query of the last search run. While it is empty, updateSearchNavigation hides the navigation
	 * row.
	 */
	private String searchQuery = "";
	/**
	 * True while the search bar is open. updateSearchNavigation does nothing outside search mode.
	 */
	private boolean searchMode = false;
	private boolean unusedFlag2 = false;
	/**
	 * Nine-patch padding of the mark background in pixels; -1 until initScrollPadding reads it.
	 */
	private int padTop = -1;
	private int padLeft = -1;
	private int padRight = -1;
	private int padBottom = -1;
	private BaseActivity activity;
	private TextListener textListener;
	private AlarmListener alarmListener;
	private DismissListener dismissListener;
	private ResultListener resultListener;
	private ModifyListener modifyListener;
	private DisplayProvider markSource;

	/**
	 * Stores the mark's identity, owner, stored values and listeners. No view is touched here,
	 * because the views only arrive later through bindViews.
	 */
	public MarkEditor(BaseActivity activityRef, int markId, int ownerTypeVal, int ownerIdVal, int elementIdVal, int elementTypeVal, int flagVal, int reminderVal, String reminderTextVal, int dateTime, String origText, int linkedIdVal, TextListener textL, AlarmListener alarmL, DismissListener dismissL, ResultListener resultL, ModifyListener modifyL, DisplayProvider markSourceVal) {
		this.activity = activityRef;
		this.markId = markId;
		this.ownerType = ownerTypeVal;
		this.ownerId = ownerIdVal;
		this.elementId = elementIdVal;
		this.elementType = elementTypeVal;
		this.linkedId = linkedIdVal;
		this.flagValue = flagVal;
		this.reminderTime = reminderVal;
		this.reminderText = reminderTextVal;
		this.originalDate = dateTime;
		this.originalText = origText;
		// getFavoriteState reads ownerType, ownerId, elementType and elementId, so this line must
		// stay after those four assignments.
		this.favorite = getFavoriteState() >= 0;
		this.textListener = textL;
		this.alarmListener = alarmL;
		this.dismissListener = dismissL;
		this.resultListener = resultL;
		this.modifyListener = modifyL;
		this.markSource = markSourceVal;
		// A negative id or type means there is no element, and element then stays null.
		if (this.elementId >= 0 && this.elementType >= 0) {
			this.element = ElementFactory.create(elementIdVal, elementTypeVal);
		}
		// Negative flag and reminder values are treated as unset, so buildState compares against 0
		// rather than, say, -1.
		if (this.flagValue < 0) {
			this.flagValue = 0;
		}
		if (this.reminderTime < 0) {
			this.reminderTime = 0;
		}
		// A reminder text that StringChecks.isValid rejects becomes null, which is how buildState
		// reports an absent text reminder.
		if (!StringChecks.isValid(this.reminderText)) {
			this.reminderText = null;
		}
	}

	private void setBusy(boolean busy) {
	}

	// Takes the text area padding from the mark background nine-patch once.
	private void initScrollPadding() {
		// The block below repeats on each call until all four pad values are non-negative, so the
		// nine-patch lookup stops once it has succeeded.
		BaseActivity ctx = this.activity;
		if (ctx == null) {
			return;
		}
		if (this.padTop < 0 || this.padLeft < 0 || this.padRight < 0 || this.padBottom < 0) {
			NinePatchDrawable drawable = (NinePatchDrawable) ResourceUtils.getDrawable(ctx, R.drawable.mark_bg);
			Rect rect = new Rect();
			// getPadding returns false when the drawable declares no padding; the pad fields then
			// keep -1.
			if (drawable.getPadding(rect)) {
				this.padTop = Math.abs(rect.top);
				this.padLeft = Math.abs(rect.left);
				this.padRight = Math.abs(rect.right);
				this.padBottom = Math.abs(rect.bottom);
			}
			// Only the side padding comes from the nine-patch; the top and bottom use fixed values
			// of 1.25 dp and 2.5 dp.
			if (this.prefsSaved != null) {
				int top = ViewUtils.dpToPx(1.25F, this.activity);
				int bottom = ViewUtils.dpToPx(2.5F, this.activity);
				this.prefsSaved.setPadding(this.padLeft, top, this.padRight, bottom);
			}
		}
	}

	/**
	 * Shows the row that jumps to the source only when the owner has a favorite record that is
	 * still active. The link label is set only in that case.
	 */
	private void updateSourceLink() {
		FavoriteStore.MarkRecord rec = FavoriteStore.findRecord(new Logger.ElementId(this.ownerType, this.ownerId));
		boolean visible = (null != rec) && rec.isActive();
		if (visible) {
			if (null != this.sourceLink) {
				this.sourceLink.setText("Перейти к источнику");
			}
		}
		if (null != this.sourceLayout) {
			this.sourceLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns -1 when FavoriteStore says the owner and element cannot be linked, and 0 when no
	 * record exists or its message is no longer present. Returns 1 when the linked message is
	 * found, in the feed list or in the user-message favorites depending on rec.type. Callers only
	 * test >= 0, so both 0 and 1 count as favorite there.
	 */
	private int getFavoriteState() {
		if (!FavoriteStore.isLinkable(this.ownerType, this.ownerId, this.elementType, this.elementId)) {
			return -1;
		}
		FavoriteStore.MarkRecord rec = FavoriteStore.findRecord(new Logger.ElementId(this.ownerType, this.ownerId));
		if (null == rec) {
			return 0;
		}
		switch (rec.type) {
			case "feed_msgs":
				return ClientUtils.containsMessage(this.elementType, this.elementId, rec.msgId.type, rec.msgId.id) ? 1 : 0;
			case "msgs_with_user":
				return FavoritesRepository.contains(123, rec.msgId.type, rec.msgId.id) ? 1 : 0;
			default:
				return 0;
		}
	}

	/**
	 * Starts camera capture through CameraUtils; the picture comes back through the host to
	 * onActivityResult.
	 */
	private void openCameraAttach() {
		CameraUtils.takePhoto(this.activity, "MEAct", "Пометка");
	}

	/**
	 * Request code 114 is the one resultCodeFor maps to action 1 when the result arrives.
	 */
	private void openGalleryAttach() {
		CameraUtils.pickImage(this.activity, 114, "MEAct");
	}

	/**
	 * Picks the current match from what is on screen and redraws the counter and arrow buttons. It
	 * runs on each scroll, after text edits and after each jump. It never scrolls anything itself,
	 * so calling it from the scroll listener cannot loop.
	 */
	private void updateSearchNavigation() {
		if (!this.searchMode) {
			return;
		}
		if (null == this.searchEdit) {
			return;
		}
		if (this.matchPositions.size() != 0) {
			String query = this.searchQuery;
			if (query != null && query.length() != 0) {
				// Without a text layout yet, the method leaves the navigation views as they are.
				Layout layout = this.searchEdit.getLayout();
				if (null == layout) {
					return;
				}
				Rect visibleRect = new Rect();
				// getLocalVisibleRect gives the part of the text view that the ScrollView
				// currently shows, in the view's own coordinates, which is what getLineForVertical
				// expects.
				this.searchEdit.getLocalVisibleRect(visibleRect);
				int visibleTopLine = layout.getLineForVertical(visibleRect.top);
				int visibleBottomLine = layout.getLineForVertical(visibleRect.bottom);
				// A line cut off at the top or bottom edge is dropped from the range, so a match
				// counts as visible only when its whole line is on screen.
				if (layout.getLineTop(visibleTopLine) < visibleRect.top) {
					visibleTopLine++;
				}
				if (layout.getLineBottom(visibleBottomLine) > visibleRect.bottom) {
					visibleBottomLine--;
				}
				if ((visibleTopLine >= 0) && (visibleBottomLine >= 0)) {
					// The visible lines become a character range, and matches are tested by their
					// start offset only.
					int visibleTopChar = layout.getLineStart(visibleTopLine);
					int visibleBottomChar = layout.getLineEnd(visibleBottomLine);
					int targetMatch = -1;
					// The current match is kept while it stays visible, so the scroll that follows
					// an arrow step does not undo the step.
					if (this.currentMatchIndex >= 0 && this.currentMatchIndex < this.matchPositions.size()) {
						int currentPos = this.matchPositions.get(this.currentMatchIndex);
						if (currentPos >= visibleTopChar && currentPos <= visibleBottomChar) {
							targetMatch = this.currentMatchIndex;
						}
					}
					// Otherwise take the first visible match, else the last match above the view,
					// else the first one below it. Example: with matches at 10, 200 and 900 and
					// visible characters 150 to 600, index 1 is chosen. With visible characters
					// 300 to 600 none is visible, and index 1, the last one above, wins.
					if (targetMatch < 0) {
						int lastAbove = -1;
						int firstBelow = -1;
						int visibleMatch = 0;
						while (true) {
							if (visibleMatch >= this.matchPositions.size()) {
								visibleMatch = -1;
								break;
							}
							int pos = this.matchPositions.get(visibleMatch);
							if (pos >= visibleTopChar && pos <= visibleBottomChar) {
								break;
							}
							if (pos < visibleTopChar) {
								lastAbove = visibleMatch;
							} else if (pos > visibleBottomChar && firstBelow < 0) {
								firstBelow = visibleMatch;
							}
							visibleMatch = visibleMatch + 1;
						}
						if (visibleMatch >= 0) {
							targetMatch = visibleMatch;
						} else if (lastAbove >= 0) {
							targetMatch = lastAbove;
						} else {
							targetMatch = firstBelow;
						}
					}

					this.currentMatchIndex = targetMatch;
					int total = this.matchPositions.size();
					int current = this.currentMatchIndex;
					// The counter is 1-based, so index 1 of three matches shows '2 из 3'; a
					// negative index shows '?'.
					String currentLabel = current >= 0 ? String.valueOf(current + 1) : "?";
					String totalLabel = String.valueOf(total);
					this.matchCounter.setText(String.format("%s из %s", currentLabel, totalLabel));
					ViewUtils.resetTextState(this.matchCounter);
					this.matchNavLayout.setVisibility(View.VISIBLE);
					current = this.currentMatchIndex;
					// Down is enabled while later matches exist and up while earlier ones do. With
					// three matches and index 1 both are on; with index 2 only up is on.
					boolean canMoveDown = (current >= 0) && (total - current) > 1;
					boolean canMoveUp = (current > 0);
					boolean hasSingleMatch = this.matchPositions.size() == 1;
					// With a single match neither test can pass, so the arrow pointing toward that
					// match is enabled when it is off screen. moveMatch then jumps back to that
					// same match.
					if (!canMoveDown && !canMoveUp && hasSingleMatch) {
						int matchPos = this.matchPositions.get(0);
						int direction;
						if (matchPos > visibleBottomChar) {
							direction = 1;
						} else if (matchPos < visibleTopChar) {
							direction = -1;
						} else {
							direction = 0;
						}
						canMoveDown = direction == 1;
						canMoveUp = direction == -1;
					}
					if ((null != this.nextMatchButton)) {
						int icon = canMoveDown ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
						Drawable base = ResourceUtils.getDrawable(this.activity, icon);
						if (base != null) {
							// The drawable is copied from its constant state and mutated, so
							// setting this button's background does not affect other users of the
							// same resource.
							Drawable styled = base.getConstantState().newDrawable().mutate();
							DrawableHelper.setBackground(this.nextMatchButton, styled);
						}
						// The arrow click listeners in initViews read this 'true' or 'false' tag
						// before calling moveMatch, so a dark arrow does nothing.
						this.nextMatchButton.setTag(canMoveDown ? "true" : "false");
					}
					if ((null != this.prevMatchButton)) {
						int icon = canMoveUp ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
						Drawable base = ResourceUtils.getDrawable(this.activity, icon);
						if (base != null) {
							Drawable styled = base.getConstantState().newDrawable().mutate();
							DrawableHelper.setBackground(this.prevMatchButton, styled);
						}
						this.prevMatchButton.setTag(canMoveUp ? "true" : "false");
					}
				}
				return;
			}
		}
		// Reached when there are no matches or the query is empty.
		this.matchNavLayout.setVisibility(View.GONE);
	}

	/**
	 * Inflates one row of the flag popup for the given flag value and appends it to the container.
	 * The row's tag carries the flag as a string. Its click handler parses the tag back (0 when
	 * missing or not numeric), saves it through setFlagSelection and closes the popup.
	 */
	private void addFilterItem(Context ctx, LinearLayout container, int flag) {
		if ((container == null) || (ctx == null)) {
			return;
		}
		BaseActivity owner = this.activity;
		// Skips inflation once the activity is no longer alive.
		if (!BaseActivity.isAlive(owner)) {
			return;
		}
		View itemView = BaseActivity.getInflater(owner).inflate(R.layout.mark_filter_item_layout, null, false);
		ImageView iconView = (ImageView) itemView.findViewById(R.id.markFilterImg);
		ImageView arrowView = (ImageView) itemView.findViewById(R.id.markFilterAnimatedImg);
		TextView labelView = (TextView) itemView.findViewById(R.id.markFilterText);
		LinearLayout contentLayout = (LinearLayout) itemView.findViewById(R.id.markFilterTotalLayout);
		iconView.setImageDrawable(ResourceUtils.getDrawable(ElementMarksController.getFlagIcon(flag, false)));
		arrowView.setVisibility(View.GONE);
		ViewUtils.setTextSize(labelView, ctx, ViewUtils.smallTextSize * 1.5F);
		labelView.setText(ElementMarksController.getFlagName(flag));
		labelView.setPadding(0, 0, ViewUtils.dpToPx(5f, ctx), 0);
		contentLayout.setTag(String.valueOf(flag));
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String tag = (String) view.getTag();
				int flagVal = tag != null ? StringUtils.parseIntOr(tag, 0) : 0;
				MarkEditor.this.setFlagSelection(flagVal, true);
				MarkEditor.this.toggleFlagPopup(false);
			}
		});
		container.addView(itemView);
	}

	/**
	 * Decides what leaving the editor needs, based on buildState. Returns true when nothing has to
	 * be asked, so onBack reports the result at once. Returns false when a dialog was shown or an
	 * unchanged-text update was written here, and in those cases notifyResult is called from that
	 * path.
	 */
	private boolean saveChanges() {
		final boolean isEdit = this.markId >= 0;
		final SaveState state = buildState();
		int action = state.action;
		// Action -1 means every field is empty, 0 means nothing differs from the stored values,
		// and 1 means something differs.
		if (action != -1) {
			if (action != 1) {
				return true;
			}
			String savedText;
			boolean unchanged;
			// For an existing mark only a text change needs confirmation. A new mark goes to the
			// dialog, because unchanged is false for it.
			if (isEdit) {
				savedText = state.text;
				unchanged = this.originalText.equals(savedText);
			} else {
				savedText = "";
				unchanged = false;
			}
			// Text unchanged on an existing mark: the flag, reminder and favorite state are
			// written without asking.
			if (unchanged) {
				if (isEdit) {
					FavoriteStore.updateMark(this.element, this.markId, savedText, state.flag, state.reminder);
					FavoriteStore.updateReminderText(this.element, this.ownerType, this.ownerId, state.reminderText);
					FavoriteStore.updateFavorite(this.element, this.ownerType, this.ownerId, this.favorite, null, null, null, null, null);
					notifyModified();
					notifyResult();
				}
			} else {
				// In this dialog result 2 saves, and -3 skips saving but still reports the result.
				// Any other result returns without reporting.
				MessageDialog confirmSave = new MessageDialog("Пометка", "Сохранить изменения в тексте пометки?", 2, -3, -1);
				DialogActivity.showDialog(this.activity, confirmSave, new MessageDialog.AlertDialogListener() {
					@Override
					public void onDialogResult(MessageDialog dialog, int result) {
						if (result != -3) {
							if (result != 2) {
								return;
							}
							if (!isEdit) {
								// A new mark is attached to the linked entry when linkedId is
								// positive. getFullText(true) writes picked images to storage
								// before the text is saved. Unlike saveThen, this path does not
								// copy the saved values back into the baseline fields.
								Element.ElementInfo info = MarkEditor.this.linkedId > 0 ? (Element.ElementInfo) FavoriteStore.getStore().get(MarkEditor.this.linkedId) : null;
								MarkEditor.this.markId = FavoriteStore.addMark(MarkEditor.this.element, MarkEditor.this.getFullText(true), state.flag, state.reminder, info, state.reminderText, false, null, null, null);
							} else {
								FavoriteStore.updateMark(MarkEditor.this.element, MarkEditor.this.markId, MarkEditor.this.getFullText(true), state.flag, state.reminder);
								FavoriteStore.updateReminderText(MarkEditor.this.element, MarkEditor.this.ownerType, MarkEditor.this.ownerId, state.reminderText);
								FavoriteStore.updateFavorite(MarkEditor.this.element, MarkEditor.this.ownerType, MarkEditor.this.ownerId, MarkEditor.this.favorite, null, null, null, null, null);
							}
							MarkEditor.this.notifyModified();
						}
						MarkEditor.this.notifyResult();
					}
				}, false);
			}
		} else {
			// All fields empty: a new mark has nothing to delete, so the caller may close at once.
			// An existing mark is offered for deletion, and the result is reported whichever
			// button is pressed.
			if (!isEdit) {
				return true;
			}
			MessageDialog confirmDelete = new MessageDialog("Пометка", "Не задано ни одно из полей, удалить заметку?", 2, -3);
			DialogActivity.showDialog(this.activity, confirmDelete, new MessageDialog.AlertDialogListener() {
				@Override
				public void onDialogResult(MessageDialog dialog, int result) {
					if (result == 2) {
						FavoriteStore.deleteMark(MarkEditor.this.element, MarkEditor.this.markId);
					}
					MarkEditor.this.notifyResult();
				}
			}, false);
		}
		return false;
	}

	/**
	 * Shows a flag in the spinner and records it. The spinner tag is what getFlagValue reads back.
	 * The database is written only when persistToDb is set and the flag differs from flagValue.
	 * Negative flags become 0, and nothing happens while the spinner is unbound.
	 */
	private void setFlagSelection(int flag, boolean persistToDb) {
		View spinner = this.flagSpinner;
		if (spinner != null) {
			if (flag < 0) {
				flag = 0;
			}
			spinner.setTag(String.valueOf(flag));
			// Converts the flag to a spinner position through FavoriteStore, since the list order
			// in initViews comes from indexToFlag rather than from the raw flag values.
			int index = FavoriteStore.flagToIndex(flag);
			this.flagSpinner.setSelection(index);
			boolean hasChanged = (this.flagValue != flag);
			this.flagValue = flag;
			if (persistToDb && hasChanged) {
				FavoriteStore.updateMark(this.element, this.markId, null, flag, null);
				notifyModified();
			}
		}
	}

	/**
	 * Updates the field, switches the star between the filled and the standard drawable names, and
	 * refreshes the source-link row. Nothing is written to FavoriteStore here; callers do that.
	 */
	private void setFavorite(boolean favorite) {
		this.favorite = favorite;
		ImageView icon = this.favoriteIcon;
		if (null != icon) {
			icon.setImageDrawable(ResourceUtils.getDrawable(String.format("@drawable;vmg_favorites_star%s", favorite ? "" : "_standard")));
		}
		updateSourceLink();
	}

	/**
	 * Shows and records a reminder given either as an absolute time in seconds (time > 0) or as a
	 * text value. The spinner list is cut to one entry describing the state. The spinner tag
	 * becomes the time as a string, the text, or null, and getReminderText and buildState read
	 * that tag. For example, time 5000 gives tag '5000', and time 0 with text t gives tag t.
	 */
	private void setReminder(int time, String remText, boolean persistToDb) {
		if (null == this.reminderSpinner) {
			return;
		}
		boolean hasChanged = true;
		boolean hasReminder = (time > 0) || (remText != null);
		String tagValue = time > 0 ? String.valueOf(time) : remText;
		// initViews measured the three-entry list for the spinner height before its first call
		// here, so the height still fits every label after this clear.
		this.reminderItems.clear();
		FilterItem item;
		if (!hasReminder) {
			item = new FilterItem("Не установлен", ElementMarksController.getReminderIcon(false, false), false, ElementMarksController.getReminderIcon(false, false), false);
		} else {
			String label = time > 0 ? StringUtils.formatDate(time, true) : "Периодически";
			item = new FilterItem(label, ElementMarksController.getReminderIcon(true, true), false, ElementMarksController.getReminderIcon(true, true), false);
		}
		this.reminderItems.add(item);
		BaseAdapter adapter = this.reminderAdapter;
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
		this.reminderSpinner.setTag(tagValue);
		// The alarm row is shown only for an absolute time that has already passed, compared in
		// seconds against the current clock.
		updateAlarmIcon(time > 0 && time <= System.currentTimeMillis() / 1000L);
		// Change detection uses the raw time argument, before negative values are clamped below.
		if (this.reminderTime == time && StringUtils.equalsNullSafe(this.reminderText, remText)) {
			hasChanged = false;
		}
		// A negative time, as passed when the reminder is cleared, is stored as 0.
		if (time <= 0) {
			time = 0;
		}
		this.reminderTime = time;
		this.reminderText = remText;
		// Only the time is passed to updateMark, with null text and flag, followed by a separate
		// reminder-text update.
		if (persistToDb && hasChanged) {
			FavoriteStore.updateMark(this.element, this.markId, null, null, time);
			FavoriteStore.updateReminderText(this.element, this.ownerType, this.ownerId, this.reminderText);
			notifyModified();
		}
	}

	/**
	 * Any open flag popup is dismissed first, so at most one exists at a time. With visible true,
	 * a new popup is built with six flag rows in the order 0, 1, 5, 2, 3, 4 and dropped down below
	 * filterAnchor; touching outside it closes it.
	 */
	private void toggleFlagPopup(boolean visible) {
		BaseActivity.dismissPopup(this.flagPopup);
		this.flagPopup = null;
		if (!visible) {
			return;
		}
		if (null != this.filterAnchor) {
			BaseActivity ctx = this.activity;
			LinearLayout popupContent = new LinearLayout(ctx);
			popupContent.setOrientation(1);
			popupContent.setLayoutParams(new LinearLayoutCompat.LayoutParams(-2, -2));
			addFilterItem(ctx, popupContent, 0);
			addFilterItem(ctx, popupContent, 1);
			addFilterItem(ctx, popupContent, 5);
			addFilterItem(ctx, popupContent, 2);
			addFilterItem(ctx, popupContent, 3);
			addFilterItem(ctx, popupContent, 4);
			int[] popupLocation = new int[2];
			this.filterAnchor.getLocationOnScreen(popupLocation);
			this.filterAnchor.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
			this.flagPopup = new PopupWindow(ctx);
			this.flagPopup.setContentView(popupContent);
			this.flagPopup.setBackgroundDrawable(ResourceUtils.getDrawable(this.activity, android.R.color.white));
			this.flagPopup.setWidth(-2);
			this.flagPopup.setHeight(-2);
			this.flagPopup.setOutsideTouchable(true);
			this.flagPopup.showAsDropDown(this.filterAnchor);
		}
	}

	private void toggleFavorite() {
		setFavorite(!this.favorite);
	}

	/**
	 * Reports the mark id to the modify listener, but only for ids above 0, so a mark that has not
	 * been saved yet (id -1) is never reported.
	 */
	private void notifyModified() {
		if (this.markId > 0) {
			Logger.record("MARKINCRID", "setModifyResult");
			ModifyListener listener = this.modifyListener;
			if (null != listener) {
				listener.onModified(this.markId);
			}
		}
	}

	/**
	 * Offers quick reminder presets from ReminderDialog. A menu item's id is its index in
	 * absoluteLabels, and it selects the matching entry of relativeOffsets, whose x is a Calendar
	 * field and y the amount to add.
	 */
	private void showReminderMenu() {
		PopupMenu popup = new PopupMenu(this.activity, this.menuAnchorText, 8388613);
		Menu menu = popup.getMenu();
		int i = 0;
		while (i < ReminderDialog.absoluteLabels.length) {
			menu.add(0, i, 0, ReminderDialog.absoluteLabels[i]);
			i = i + 1;
		}
		ViewUtils.tintMenu(popup.getMenu(), this.activity);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				if (null != menuItem) {
					int itemId = menuItem.getItemId();
					if ((itemId >= 0) && (itemId < ReminderDialog.relativeOffsets.length)) {
						Point offset = ReminderDialog.relativeOffsets[itemId];
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(System.currentTimeMillis());
						// A negative amount means "at the configured reminder start time"
						boolean atStartTime = offset.y < 0;
						// For example, an offset of (Calendar.HOUR_OF_DAY, 2) gives now plus two
						// hours, while (Calendar.DATE, -1) gives tomorrow at the configured start
						// hour and minute.
						calendar.add(offset.x, Math.abs(offset.y));
						if (atStartTime) {
							// Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE.
							// Fields 13 and 14 below are SECOND and MILLISECOND, zeroed so the
							// stored time falls on a whole minute.
							calendar.set(11, ReminderDialog.getReminderStartHour());
							calendar.set(12, ReminderDialog.getReminderStartMinute());
						}
						calendar.set(13, 0);
						calendar.set(14, 0);
						// Converted to Unix seconds, the unit reminderTime uses, and saved at once
						// through setReminder.
						int unixTime = (int) (calendar.getTimeInMillis() / 1000L);
						MarkEditor.this.setReminder(unixTime, null, true);
						return true;
					}
				}
				return false;
			}
		});
		popup.show();
	}

	/**
	 * True only when the owner has a favorite record and that record is active.
	 */
	private boolean isLinkedToFavorite() {
		FavoriteStore.MarkRecord rec = FavoriteStore.findRecord(new Logger.ElementId(this.ownerType, this.ownerId));
		if (null != rec) {
			return rec.isActive();
		}
		return false;
	}

	/**
	 * Configures the bound views and attaches their listeners. bindViews calls it after assigning
	 * the view fields, and most views here are used without null checks. It ends by showing the
	 * stored flag, reminder, text and favorite state without writing anything back.
	 */
	private void initViews() {
		// When run, copies the current full text into originalText if they differ, which makes
		// buildState treat that text as already stored.
		this.syncTextRunnable = new Runnable() {
			@Override
			public void run() {
				String fullText = MarkEditor.this.getFullText(false);
				if (!fullText.equals(MarkEditor.this.originalText)) {
					MarkEditor.this.originalText = fullText;
				}
			}
		};
		initScrollPadding();
		ViewUtils.setTextSize(this.firstLabel, this.activity, ViewUtils.smallTextSize * 1.5F);
		this.firstArrow.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
		ViewUtils.setTextSize(this.secondLabel, this.activity, ViewUtils.smallTextSize * 1.5F);
		this.secondArrow.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
		setupEditText(this.searchEdit, false);
		DrawableHelper.setBackground(this.searchEdit, null);
		ViewUtils.applyTextStyle(this.textInput);
		// The query field is single-line; searchEdit holds the mark body.
		this.textInput.setSingleLine(true);
		// searchEdit receives the same list object that the search code fills, so its highlighting
		// reads the same offsets.
		this.searchEdit.setSearchPositions(this.matchPositions);
		this.searchEdit.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
			@Override
			public boolean onKeyPre(EditText editText, int keyCode, KeyEvent event) {
				// On Back while the keyboard is up, the highlight is redrawn. Returning false lets
				// the key go on to its normal handling.
				if ((null != editText) && (editText == MarkEditor.this.searchEdit) && (keyCode == KeyEvent.KEYCODE_BACK) && (null != MarkEditor.this.activity) && MarkEditor.this.activity.keyboardShown) {
					MarkEditor.this.searchEdit.updateHighlight();
				}
				return false;
			}
		});
		this.searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focusChanged) {
				Logger.debug("MARKTEST", "hasFocus -> " + String.valueOf(focusChanged));
			}
		});
		this.searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int start, int before, int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Trims the text first. Then, only while a search with hits is active, it
				// recomputes the hits in the edited text so the highlighting follows the edit.
				StringUtils.trimEditable(editable, true);
				if ((MarkEditor.this.searchQuery != null) && (MarkEditor.this.searchQuery.length() != 0) && (null != MarkEditor.this.matchPositions) && (MarkEditor.this.matchPositions.size() != 0) && (null != MarkEditor.this.searchEdit) && (editable != null)) {
					ArrayList<Integer> found = MarkEditor.this.findMatches(MarkEditor.this.searchQuery, editable);
					MarkEditor.this.searchEdit.setShowSelection(false);
					// The stored offsets are replaced only when the edited text still contains the
					// query; in either case the navigation row is refreshed.
					if (found.size() > 0) {
						MarkEditor.this.searchEdit.setSearchStr(MarkEditor.this.searchQuery);
						if (null != MarkEditor.this.matchPositions) {
							synchronized (MarkEditor.this.matchPositions) {
								MarkEditor.this.matchPositions.clear();
								MarkEditor.this.matchPositions.addAll(found);
							}
						}
						MarkEditor.this.searchEdit.setShowSelection(true);
					}
					MarkEditor.this.updateSearchNavigation();
				}
			}
		});
		applyFontScale();
		this.addImageLayout.setVisibility(View.VISIBLE);
		new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MarkEditor.this.setSearchVisible(!MarkEditor.this.searchMode, null);
			}
		};
		// Shared by the add-image row and icon, this shows a two-entry menu for camera or gallery.
		// The gallery entry first checks READ_EXTERNAL_STORAGE. When the permission is missing it
		// requests it with code 19, and onPermissionsResult opens the gallery once it is granted.
		// Below API level 16 the gallery entry does nothing.
		View.OnClickListener attachListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
				entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_take_photo", StringUtils.getString(R.string.action_camera_attach), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MarkEditor.this.openCameraAttach();
					}
				}));
				entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_take_picture", StringUtils.getString(R.string.action_gallery_attach), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Logger.isSdkAtLeast(16)) {
							if (ContextCompat.checkSelfPermission(MarkEditor.this.activity, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
								Logger.info("OMRC", "need get permissions");
								ActivityCompat.requestPermissions(MarkEditor.this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 19);
							} else {
								MarkEditor.this.openGalleryAttach();
							}
						}
					}
				}));
				Point screen = MarkEditor.this.activity.getScreenSize();
				int px = screen.x;
				int py = screen.y;
				ContextMenuBuilder.show(entries, MarkEditor.this.activity, view, px, py, MarkEditor.this.activity.getMenuWidth(), MarkEditor.this.activity.getMenuHeight(), false);
			}
		};
		this.addImageLayout.setOnClickListener(attachListener);
		this.addImageIcon.setOnClickListener(attachListener);
		View.OnClickListener closeSearch = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MarkEditor.this.setSearchVisible(false, null);
			}
		};
		// The icon and its surrounding layout both close the search.
		this.closeSearchIcon.setOnClickListener(closeSearch);
		this.closeSearchLayout.setOnClickListener(closeSearch);
		// The arrows only move when updateSearchNavigation has tagged them 'true'.
		this.prevMatchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String tag = (String) view.getTag();
				if ((tag != null) && tag.equals("true")) {
					MarkEditor.this.moveMatch(false);
				}
			}
		});
		this.nextMatchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String tag = (String) view.getTag();
				if ((tag != null) && tag.equals("true")) {
					MarkEditor.this.moveMatch(true);
				}
			}
		});
		this.searchContainer.setVisibility(View.GONE);
		// Hands the query field's current text to the text listener.
		this.submitIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (null != MarkEditor.this.textListener) {
					MarkEditor.this.textListener.onTextSubmit(MarkEditor.this.textInput.getText().toString());
				}
			}
		});
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkEditor.this.performSearch();
			}
		});
		this.prefsSaved.setSmoothScrollingEnabled(true);
		this.prefsSaved.setScrollbarFadingEnabled(false);
		// Each scroll of the text container re-evaluates which match is current, so the counter
		// follows what is on screen.
		this.prefsSaved.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				MarkEditor.this.updateSearchNavigation();
			}
		});
		this.topLayout.setVisibility(View.GONE);
		this.attachLayout.setVisibility(View.GONE);
		this.imageScroll.setSmoothScrollingEnabled(true);
		this.imageScroll.setScrollbarFadingEnabled(false);
		// When the flow layout finishes measuring, the image scroll view is resized to fit it.
		this.attachmentsFlow.setMeasuredListener(new FlowLayout.MeasuredListener() {
			@Override
			public void onMeasured(View view) {
				if ((view != null) && (view == MarkEditor.this.attachmentsFlow)) {
					MarkEditor.this.updateAttachmentsHeight();
				}
			}
		});
		// Attachments, the loading row, the alarm row and the extra row start hidden.
		// loadAttachments and updateAlarmIcon show their rows when there is content.
		this.attachmentsFlow.setVisibility(View.GONE);
		this.loadTextLayout.setVisibility(View.GONE);
		ViewUtils.setTextSize(this.attachLabel, this.activity, ViewUtils.baseTextSize);
		// Opens the same camera-or-gallery menu as the add-image controls.
		this.attachLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
				entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_take_photo", StringUtils.getString(R.string.action_camera_attach), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MarkEditor.this.openCameraAttach();
					}
				}));
				entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_take_picture", StringUtils.getString(R.string.action_gallery_attach), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Logger.isSdkAtLeast(16)) {
							if (ContextCompat.checkSelfPermission(MarkEditor.this.activity, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
								Logger.info("OMRC", "need get permissions");
								ActivityCompat.requestPermissions(MarkEditor.this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 19);
							} else {
								MarkEditor.this.openGalleryAttach();
							}
						}
					}
				}));
				Point screen = MarkEditor.this.activity.getScreenSize();
				int px = screen.x;
				int py = screen.y;
				ContextMenuBuilder.show(entries, MarkEditor.this.activity, view, px, py, MarkEditor.this.activity.getMenuWidth(), MarkEditor.this.activity.getMenuHeight(), false);
			}
		});
		this.dateLabel.setIncludeFontPadding(false);
		ViewUtils.resetTextState(this.dateLabel);
		this.menuAnchorText.setIncludeFontPadding(false);
		ViewUtils.resetTextState(this.menuAnchorText);
		this.extraLabel.setIncludeFontPadding(false);
		ViewUtils.resetTextState(this.extraLabel);
		this.alarmLayout.setVisibility(View.GONE);
		this.menuAnchorText.setOnClickListener(this);
		this.extraLabel.setOnClickListener(this);
		this.extraLayout.setVisibility(View.GONE);
		updateSourceLink();
		if (null != this.sourceLink) {
			this.sourceLink.setIncludeFontPadding(false);
			ViewUtils.resetTextState(this.sourceLink);
			// Opens the message the mark came from. For a feed record, type 2 opens the user
			// screen and other types the element screen, with type 10 passed on as 4. The
			// message's two id parts go into the extras so that screen can scroll to it. A
			// user-messages record opens that user's message list at the message. Without an
			// active record a 'not found' toast is shown.
			this.sourceLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FavoriteStore.MarkRecord rec = FavoriteStore.findRecord(new Logger.ElementId(MarkEditor.this.ownerType, MarkEditor.this.ownerId));
					if ((null != rec) && rec.isActive()) {
						switch (rec.type) {
							case "feed_msgs": {
								int type = MarkEditor.this.elementType;
								int id = MarkEditor.this.elementId;
								boolean isUser = type == 2;
								Class<?> activityClass = isUser ? OtherUserActivity.class : OneElementActivity.class;
								int intentType = type == 10 ? 4 : type;
								Intent intent = new Intent(MarkEditor.this.activity, activityClass);
								BundleUtils.putString(intent, "bundle_param_element", Element.formatParam(intentType, id));
								BundleUtils.putBoolean(intent, "from_default", true);
								BaseActivity ctx = MarkEditor.this.activity;
								if (isUser) {
									BundleUtils.putString(intent, "user_activity", StringUtils.getString(ctx, R.string.action_forum_with_user));
								} else {
									BundleUtils.putString(intent, "one_element_start_fragment", StringUtils.getString(ctx, R.string.action_element_forums));
								}
								BundleUtils.putInt(intent, "forum_msg_ser_id", rec.msgId.type);
								BundleUtils.putInt(intent, "forum_msg_num_id", rec.msgId.id);
								BundleUtils.putBoolean(intent, "scroll_to_msg_from_corresponding_mark", true);
								BaseActivity.launchActivity(MarkEditor.this.activity, intent, String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s", MarkEditor.this.elementType, MarkEditor.this.elementId, rec.msgId.toString()));
								break;
							}
							case "msgs_with_user": {
								int userId = MarkEditor.this.elementId;
								Intent intent = new Intent(MarkEditor.this.activity, OtherUserActivity.class);
								BundleUtils.putString(intent, "bundle_param_element", Element.formatParam(2, userId));
								BundleUtils.putBoolean(intent, "from_default", true);
								BundleUtils.putString(intent, "user_activity", StringUtils.getString(MarkEditor.this.activity, R.string.action_messages_with_user));
								BundleUtils.putString(intent, "msg_to_scroll_to_on_start", rec.msgId.toString());
								BundleUtils.putBoolean(intent, "scroll_to_msg_from_mark", true);
								BaseActivity.launchActivity(MarkEditor.this.activity, intent, String.format("favorite_mark:user_msgs > u=%d msg=%s", userId, rec.msgId.toString()));
								break;
							}
							default:
								break;
						}
					} else {
						Toast.makeText(MarkEditor.this.activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		this.topLayout.setOnClickListener(this);
		this.filterAnchor.setOnClickListener(this);
		this.firstLabel.setOnClickListener(this);
		this.firstArrow.setOnClickListener(this);
		this.attachLayout.setOnClickListener(this);
		this.menuIcon.setOnClickListener(this);
		this.secondLabel.setOnClickListener(this);
		this.secondArrow.setOnClickListener(this);
		this.primaryButton.setOnClickListener(this);
		this.secondaryButton.setOnClickListener(this);
		this.tertiaryButton.setOnClickListener(this);
		setBusy(false);
		// Six flag entries in the order given by FavoriteStore.indexToFlag, so a spinner position
		// converts back to a flag with that same function.
		this.flagItems = new ArrayList<FilterItem>();
		int fi = 0;
		while (fi < 6) {
			int flag = FavoriteStore.indexToFlag(fi);
			String icon = ElementMarksController.getFlagIcon(flag, false);
			this.flagItems.add(new FilterItem(ElementMarksController.getFlagName(flag), icon, false, icon, false));
			fi++;
		}
		this.flagAdapter = new FilterAdapter(this.activity, this.flagItems, this.activity);
		this.flagSpinner.setAdapter(this.flagAdapter);
		// Counts real touches, so onItemSelected can tell a user's choice from the selection
		// changes setFlagSelection makes, which arrive without a touch before them.
		this.flagSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				MarkEditor.this.spinnerTouchCount = MarkEditor.this.spinnerTouchCount + 1;
				return false;
			}
		});
		this.flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int itemIndex, long itemId) {
				// Without a prior touch the event came from code and is ignored. A handled touch
				// resets the counter.
				if (MarkEditor.this.spinnerTouchCount <= 0) {
					return;
				} else {
					MarkEditor.this.spinnerTouchCount = 0;
				}
				int flagVal = FavoriteStore.indexToFlag(itemIndex);
				MarkEditor.this.setFlagSelection(flagVal, true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		this.flagSpinner.setVisibility(View.VISIBLE);
		// Three entries are added so the measuring below sizes the spinner for any state.
		// setReminder then replaces them with a single entry.
		this.reminderItems = new ArrayList<FilterItem>();
		this.reminderItems.add(new FilterItem("Не установлен", ElementMarksController.getReminderIcon(false, true), false, ElementMarksController.getReminderIcon(false, true), false));
		this.reminderItems.add(new FilterItem("Установлен", ElementMarksController.getReminderIcon(true, true), false, ElementMarksController.getReminderIcon(true, true), false));
		this.reminderItems.add(new FilterItem("Активен", ElementMarksController.getReminderIcon(true, true), true, ElementMarksController.getReminderIcon(true, true), true));
		this.reminderAdapter = new FilterAdapter(this.activity, this.reminderItems, this.activity);
		this.reminderSpinner.setAdapter(this.reminderAdapter);
		this.reminderSpinner.setVisibility(View.VISIBLE);
		// The spinner is not clickable and its touch listener returns true, so its own drop-down
		// never opens. A finger lift (action 1, ACTION_UP) opens the reminder dialog instead.
		this.reminderSpinner.setClickable(false);
		this.reminderSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == 1) {
					// A numeric tag above 0 is passed as the absolute time with no text; anything
					// else is passed as the text with time 0.
					String current = MarkEditor.this.getReminderText();
					int currentAbs = 0;
					int parsed = StringUtils.parseIntOr(current, 0);
					if (parsed > 0) {
						currentAbs = parsed;
						current = null;
					}
					ReminderDialog.showReminderDialogSimple(MarkEditor.this.activity, currentAbs, current, true, new ReminderDialog.ReminderCallback() {
						@Override
						public void onResult(int status, int newTime, String newText) {
							// Status 0 applies the chosen time or text, and status 1 clears the
							// reminder; other statuses change nothing.
							if (status == 0) {
								MarkEditor.this.setReminder(newTime, newText, true);
							} else if (status == 1) {
								MarkEditor.this.setReminder(-1, null, true);
							}
						}
					});
				}
				return true;
			}
		});
		// Both spinners get the taller of the two measured heights and equal weight, so they line
		// up side by side.
		Point flagSize = FilterAdapter.measure(this.flagItems, this.activity, true, this.activity);
		Point reminderSize = FilterAdapter.measure(this.reminderItems, this.activity, true, this.activity);
		int spinnerHeight = Math.max(flagSize.y, reminderSize.y);
		LinearLayout.LayoutParams flagParams = (LinearLayout.LayoutParams) this.flagSpinner.getLayoutParams();
		flagParams.height = spinnerHeight;
		flagParams.weight = 1.0f;
		this.flagSpinner.setLayoutParams(flagParams);
		LinearLayout.LayoutParams reminderParams = (LinearLayout.LayoutParams) this.reminderSpinner.getLayoutParams();
		reminderParams.height = spinnerHeight;
		reminderParams.weight = 1.0f;
		this.reminderSpinner.setLayoutParams(reminderParams);
		// Shows the stored values without writing to the database.
		setFlagSelection(this.flagValue, false);
		setReminder(this.reminderTime, this.reminderText, false);
		if (null != this.searchEdit) {
			loadText(this.originalText, true);
			this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					// Action 6 is EditorInfo.IME_ACTION_DONE.
					if (actionId == 6) {
						MarkEditor.this.commitSearch(false);
					}
					return false;
				}
			});
		}
		this.searchEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Logger.debug("MARKTEST", String.format("l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d", left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
			}
		});
		this.searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int start, int before, int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		// Draws the star for the initial favorite state.
		setFavorite(this.favorite);
		// With an active linked record, the click asks about unlinking when the message is still
		// in favorites, or about restoring the link otherwise. Records of other types open their
		// stored link in the web view, or show a toast when the link is empty. Without an active
		// record and with favorite false, a notice says no earlier link exists; with favorite true
		// the click does nothing.
		View.OnClickListener favoriteToggle = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (MarkEditor.this.isLinkedToFavorite()) {
					final FavoriteStore.MarkRecord rec = FavoriteStore.findRecord(new Logger.ElementId(MarkEditor.this.ownerType, MarkEditor.this.ownerId));
					boolean shouldUnlink = false;
					if ((null != rec) && rec.isActive()) {
						switch (rec.type) {
							case "feed_msgs":
								shouldUnlink = ClientUtils.containsMessage(MarkEditor.this.elementType, MarkEditor.this.elementId, rec.msgId.type, rec.msgId.id);
								break;
							case "msgs_with_user":
								shouldUnlink = FavoritesRepository.contains(123, rec.msgId.type, rec.msgId.id);
								break;
							default:
								String link = rec.link;
								if (StringUtils.isEmpty(link)) {
									Toast.makeText(MarkEditor.this.activity, "Не задана ссылка", Toast.LENGTH_LONG).show();
								} else {
									Intent intent = new Intent(MarkEditor.this.activity, WebAppUrlActivity.class);
									BundleUtils.putString(intent, "web_app_title_param", "Ссылка к пометке");
									BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(link, ""));
									BundleUtils.putString(intent, "web_app_own_urls_param", "");
									BundleUtils.putString(intent, "web_app_element_ids_param", "");
									BaseActivity.launchActivity(MarkEditor.this.activity, intent, "mark:goToUrl");
								}
								shouldUnlink = false;
								break;
						}
					}
					MessageDialog confirmDialog;
					MessageDialog.AlertDialogListener confirmListener;
					if (shouldUnlink) {
						confirmDialog = new MessageDialog("Пометка", "Убрать привязанное сообщение из избранных?", 2, -3);
						confirmListener = new MessageDialog.AlertDialogListener() {
							@Override
							public void onDialogResult(MessageDialog dialog, int result) {
								boolean unlinkConfirmed = false;
								// Unlinking writes favorite false with the record's message id and
								// type, then flips the local flag through toggleFavorite.
								if (result == 2 && null != rec && rec.isActive()) {
									unlinkConfirmed = true;
									FavoriteStore.updateFavorite(MarkEditor.this.element, MarkEditor.this.ownerType, MarkEditor.this.ownerId, false, rec.msgId, null, rec.type, null, null);
								}
								if (unlinkConfirmed) {
									MarkEditor.this.toggleFavorite();
								}
							}
						};
					} else {
						confirmDialog = new MessageDialog("Пометка", "Восстановить привязку к избранному?", 2, -3);
						confirmListener = new MessageDialog.AlertDialogListener() {
							@Override
							public void onDialogResult(MessageDialog dialog, int result) {
								if (result == 2) {
									// The record is checked again here because the dialog result
									// arrives later.
									if (null != rec && rec.isActive()) {
										FavoriteStore.updateFavorite(MarkEditor.this.element, MarkEditor.this.ownerType, MarkEditor.this.ownerId, true, rec.msgId, null, rec.type, null, null);
										MarkEditor.this.setFavorite(true);
									}
								}
							}
						};
					}
					DialogActivity.showDialog(MarkEditor.this.activity, confirmDialog, confirmListener, false);
				} else if (!MarkEditor.this.favorite) {
					MessageDialog warnDialog = new MessageDialog("Пометка", "Нельзя восстановить привязку к избранному, ранее привязки не было.", 0);
					DialogActivity.showDialog(MarkEditor.this.activity, warnDialog, new MessageDialog.AlertDialogListener() {
						@Override
						public void onDialogResult(MessageDialog dialog, int result) {
						}
					}, false);
				}
			}
		};
		View favoriteView = this.favoriteLayout;
		if (null != favoriteView) {
			favoriteView.setOnClickListener(favoriteToggle);
		}
		View favoriteImg = this.favoriteIcon;
		if (null != favoriteImg) {
			favoriteImg.setOnClickListener(favoriteToggle);
		}
	}

	/**
	 * Takes each view the editor drives in one call, then runs initViews. It must be called before
	 * the other view methods, and the arguments initViews uses may not be null. Calling it again
	 * would add the text watchers a second time. titleText and subtitleText come separately
	 * through setLabels.
	 */
	public void bindViews(LinearLayout topLayoutView, ImageView filterAnchorVal, TextView firstLabelVal, ImageView firstArrowVal, LinearLayout attachLayoutVal, ImageView menuIconVal, TextView secondLabelVal, ImageView secondArrowVal, EditTextWithKeyPrelistener searchEditVal, ScrollView prefsSavedVal, Button primaryButtonVal, Button secondButtonVal, Button thirdButtonVal, LinearLayout alarmLayoutVal, ImageView alarmIconVal, TextView dateLabelVal, TextView menuAnchorTextVal, TextView extraLabelVal, ScrollView imageScrollVal, FlowLayout attachmentsFlowVal, LinearLayout loadTextLayoutVal, Spinner reminderSpinnerVal, Spinner flagSpinnerVal, RelativeLayout relativeLayoutVal, EditText textInputVal, LinearLayout searchContainerVal, ImageView searchButtonVal, LinearLayout matchNavLayoutVal, ImageView prevMatchButtonVal, ImageView nextMatchButtonVal, TextView matchCounterVal, LinearLayout closeSearchLayoutVal, ImageView closeSearchIconVal, LinearLayout addImageLayoutVal, ImageView addImageIconVal, ImageView submitIconVal, TextView attachLabelVal, LinearLayout extraLayoutVal, LinearLayout favoriteLayoutVal, ImageView favoriteIconVal, LinearLayout sourceLayoutVal, TextView sourceLinkVal) {
		this.topLayout = topLayoutView;
		this.filterAnchor = filterAnchorVal;
		this.firstLabel = firstLabelVal;
		this.firstArrow = firstArrowVal;
		this.attachLayout = attachLayoutVal;
		this.menuIcon = menuIconVal;
		this.secondLabel = secondLabelVal;
		this.secondArrow = secondArrowVal;
		this.searchEdit = searchEditVal;
		this.prefsSaved = prefsSavedVal;
		this.primaryButton = primaryButtonVal;
		this.secondaryButton = secondButtonVal;
		this.tertiaryButton = thirdButtonVal;
		this.alarmLayout = alarmLayoutVal;
		this.alarmIcon = alarmIconVal;
		this.dateLabel = dateLabelVal;
		this.menuAnchorText = menuAnchorTextVal;
		this.extraLabel = extraLabelVal;
		this.imageScroll = imageScrollVal;
		this.attachmentsFlow = attachmentsFlowVal;
		this.loadTextLayout = loadTextLayoutVal;
		this.reminderSpinner = reminderSpinnerVal;
		this.flagSpinner = flagSpinnerVal;
		this.relativeLayout = relativeLayoutVal;
		this.textInput = textInputVal;
		this.searchContainer = searchContainerVal;
		this.searchButton = searchButtonVal;
		this.matchNavLayout = matchNavLayoutVal;
		this.prevMatchButton = prevMatchButtonVal;
		this.nextMatchButton = nextMatchButtonVal;
		this.matchCounter = matchCounterVal;
		this.closeSearchLayout = closeSearchLayoutVal;
		this.closeSearchIcon = closeSearchIconVal;
		this.addImageLayout = addImageLayoutVal;
		this.addImageIcon = addImageIconVal;
		this.submitIcon = submitIconVal;
		this.attachLabel = attachLabelVal;
		this.extraLayout = extraLayoutVal;
		this.favoriteLayout = favoriteLayoutVal;
		this.favoriteIcon = favoriteIconVal;
		this.sourceLayout = sourceLayoutVal;
		this.sourceLink = sourceLinkVal;
		initViews();
	}

	/**
	 * Fills the header labels while details are visible. The title gets a trailing ' >' when the
	 * owner has links in FavoriteStore. The title, its LinearLayout parent and the subtitle all
	 * open the element's info. The subtitle shows the alarm text for the element and linked entry,
	 * and hides itself when that text is empty.
	 */
	public void refreshLabels() {
		if (!this.detailsVisible) {
			return;
		}
		View.OnClickListener openMark = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseActivity.openElementInfo(MarkEditor.this.activity, MarkEditor.this.element, false);
			}
		};
		TextView label = this.titleText;
		if (null != label) {
			String markLabel = FavoriteStore.hasLinks(this.ownerType, this.ownerId) ? String.format("%s >", "Пометка") : "Пометка";
			this.titleText.setText(markLabel);
			this.titleText.setVisibility(View.VISIBLE);
			this.titleText.setOnClickListener(openMark);
			ViewParent parent = this.titleText.getParent();
			if ((null != parent) && (parent instanceof LinearLayout)) {
				((LinearLayout) parent).setOnClickListener(openMark);
			}
		}
		if (null != this.subtitleText) {
			String infoText = DateFormatter.getAlarmText(this.element, this.linkedId);
			this.subtitleText.setText(infoText);
			this.subtitleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			this.subtitleText.setVisibility(infoText.length() <= 0 ? View.GONE : View.VISIBLE);
			this.subtitleText.setOnClickListener(openMark);
		}
	}

	/**
	 * Sizes the image scroll view to the flow layout's maximum available height. It uses
	 * wrap_content (-2) when that height is 0 or less or the flow is hidden, and the width is
	 * match_parent (-1).
	 */
	public void updateAttachmentsHeight() {
		FlowLayout flow = this.attachmentsFlow;
		if ((null == flow) || (null == this.imageScroll)) {
			return;
		}
		int availableHeight = flow.getMaxAvailableHeight();
		if (this.attachmentsFlow.getVisibility() == View.GONE) {
			availableHeight = 0;
		}
		this.imageScroll.setLayoutParams(new LinearLayout.LayoutParams(-1, availableHeight <= 0 ? -2 : availableHeight));
	}

	/**
	 * Applies the font and text size from FontSettings to the body editor, converting the size
	 * from sp to pixels first.
	 */
	public void applyFontScale() {
		EditTextWithKeyPrelistener edit = this.searchEdit;
		if (null != edit) {
			ViewUtils.setFont(edit, FontSettings.getTextFont());
			float size = ViewUtils.spToPx(FontSettings.getTextSize(), this.activity);
			ViewUtils.setTextSizeRaw(this.searchEdit, size);
		}
	}

	/**
	 * Reloads the preview of each attachment row tagged with this URL and returns how many image
	 * views were updated. Only rows built by addImageUrlPreview carry a String tag, and their
	 * image child is found by the PREVIEW_IMG_TAG marker.
	 */
	public int refreshPreviewImage(String imageUrl) {
		if ((null == this.attachmentsFlow) || (this.attachmentsFlow.getChildCount() == 0) || (imageUrl == null) || (imageUrl.length() == 0)) {
			return 0;
		}
		int updated = 0;
		int total = this.attachmentsFlow.getChildCount();
		int idx = 0;
		while (idx < total) {
			View child = this.attachmentsFlow.getChildAt(idx);
			idx = idx + 1;
			if (null != child) {
				Object tag = child.getTag();
				if (tag != null && tag instanceof String && ((String) tag).equals(imageUrl) && (child instanceof ViewGroup)) {
					ViewGroup group = (ViewGroup) child;
					int j = 0;
					while (j < group.getChildCount()) {
						View inner = group.getChildAt(j);
						j = j + 1;
						if ((null != inner) && (inner.getTag() != null) && inner.getTag().equals("PREVIEW_IMG_TAG")) {
							((ImageView) inner).setImageDrawable(loadPreviewDrawable(imageUrl));
							updated = updated + 1;
						}
					}
				}
			}
		}
		return updated;
	}

	public boolean hasChanges() {
		return this.hasChanges;
	}

	public void setupEditText(EditText editText, boolean readOnly) {
	}

	/**
	 * Compares with originalText while treating null as empty, so null and "" count as equal.
	 */
	public boolean isTextChanged(String currentText) {
		String original = StringUtils.orDefault(this.originalText, "");
		String current = StringUtils.orDefault(currentText, "");
		return !original.equals(current);
	}

	/**
	 * Adds a preview row for a stored image URL and returns whether it was added. The row's tag is
	 * the URL, which collectAttachments, buildImageXml and refreshPreviewImage read back. The
	 * image child carries PREVIEW_IMG_TAG.
	 */
	public boolean addImageUrlPreview(String url) {
		if ((url == null) || (url.length() == 0)) {
			return false;
		}
		final BaseActivity ctx = this.activity;
		if (!BaseActivity.isAlive(ctx)) {
			return false;
		}
		// loadPreviewDrawable substitutes a loading placeholder when no bitmap is available yet,
		// so a pending download still gets a row; handleMessage(86) later swaps in the real image.
		Drawable drawable = loadPreviewDrawable(url);
		if (null != drawable) {
			// This viewer URL uses the child count before the new row is added, which is the row's
			// index at creation; the delete button keeps it as its tag.
			String imgUrl = UrlBuilder.withIndex(UrlBuilder.forElement(null, this.elementType, this.elementId), this.attachmentsFlow.getChildCount());
			// Row height is the larger screen side plus padding on both sides. For example, a
			// 2400-pixel side with 10 dp equal to 30 px gives a row 2460 px tall.
			int previewSize = Math.max(ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
			int pad = ViewUtils.dpToPx(10f, ctx);
			final LinearLayout container = new LinearLayout(ctx);
			container.setLayoutParams(new LinearLayout.LayoutParams(-2, previewSize + pad * 2));
			container.setTag(url);
			container.setOrientation(0);
			container.setGravity(16);
			container.setPadding(pad, pad, pad, pad);
			ImageView imageView = new ImageView(ctx);
			imageView.setImageDrawable(drawable);
			imageView.setTag("PREVIEW_IMG_TAG");
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The index is looked up at tap time, so it stays correct after earlier rows
					// have been deleted.
					if (view != null) {
						ViewParent parent = view.getParent();
						if (parent != null && parent instanceof View) {
							int index = MarkEditor.this.attachmentsFlow.indexOfChild((ViewGroup) parent);
							if (index >= 0) {
								ImageViewer.open(UrlBuilder.withIndex(UrlBuilder.forElement(null, MarkEditor.this.elementType, MarkEditor.this.elementId), index), ctx, null, -1, -1, false);
							}
						}
					}
				}
			});
			ImageView deleteBtn = new ImageView(ctx);
			deleteBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
			deleteBtn.setPadding(pad, 0, 0, 0);
			deleteBtn.setTag(imgUrl);
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view != null) {
						MessageDialog confirm = new MessageDialog("Пометка", "Удалить изображение?", 2, -1);
						DialogActivity.showDialog(ctx, confirm, new MessageDialog.AlertDialogListener() {
							@Override
							public void onDialogResult(MessageDialog dialog, int result) {
								// A confirmed deletion removes the whole row and hides the flow
								// once it is empty.
								if (result == 2) {
									MarkEditor.this.attachmentsFlow.removeView(container);
									MarkEditor.this.hidePreviewsIfEmpty();
								}
							}
						}, false);
					}
				}
			});
			container.addView(imageView);
			container.addView(deleteBtn);
			ViewGroup flow = this.attachmentsFlow;
			if (null != flow) {
				flow.addView(container);
				this.attachmentsFlow.setVisibility(View.VISIBLE);
			}
			return true;
		}
		return false;
	}

	/**
	 * Adds a preview for an image picked on the device, keyed by its Uri. A Uri already in
	 * previewUris, an object that is not a Uri, or a missing MIME type is ignored. The Uri is
	 * recorded with its type only after the row has been added. A failure while opening, decoding
	 * or scaling is logged, and no row is added.
	 */
	public void addUriPreview(Object uri, String mimeType) {
		if ((uri == null) || (mimeType == null) || previewUris.containsKey(uri) || !(uri instanceof Uri)) {
			return;
		}
		final BaseActivity ctx = this.activity;
		if (!BaseActivity.isAlive(ctx)) {
			return;
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream((Uri) uri));
			int maxDim = Math.max(ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
			int bHeight = bitmap.getHeight();
			int bWidth = bitmap.getWidth();
			// Scales the image down so its longer side equals the larger screen dimension, keeping
			// the aspect ratio. A 4000×3000 image with a 2400-pixel limit becomes 2400×1800;
			// smaller images keep their size.
			if (Math.max(bHeight, bWidth) > maxDim) {
				int targetW;
				int targetH;
				if (bWidth > bHeight) {
					targetH = bHeight * maxDim / bWidth;
					targetW = maxDim;
				} else {
					targetW = bWidth * maxDim / bHeight;
					targetH = maxDim;
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
			}
			if (bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), bitmap);
				int pad = ViewUtils.dpToPx(10f, ctx);
				final LinearLayout row = new LinearLayout(ctx);
				row.setLayoutParams(new LinearLayout.LayoutParams(-2, maxDim + pad * 2));
				// The Uri as tag marks this row as a picked image. collectAttachments encodes such
				// rows, and buildImageXml labels them 'uri'.
				row.setTag(uri);
				row.setOrientation(0);
				row.setGravity(16);
				row.setPadding(pad, pad, pad, pad);

				ImageView img = new ImageView(ctx);
				img.setImageDrawable(drawable);
				img.setTag("PREVIEW_IMG_TAG");
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view != null) {
							ViewParent parent = view.getParent();
							if (parent != null && parent instanceof View) {
								int idx = MarkEditor.this.attachmentsFlow.indexOfChild((ViewGroup) parent);
								if (idx >= 0) {
									ImageViewer.open(UrlBuilder.withIndex(UrlBuilder.forElement(null, MarkEditor.this.elementType, MarkEditor.this.elementId), idx), ctx, null, -1, -1, false);
								}
							}
						}
					}
				});

				ImageView del = new ImageView(ctx);
				del.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
				del.setPadding(pad, 0, 0, 0);
				// Unlike URL rows, the delete button here carries no tag.
				del.setTag(null);
				del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view != null) {
							MessageDialog confirm = new MessageDialog("Пометка", "Удалить изображение?", 2, -1);
							DialogActivity.showDialog(ctx, confirm, new MessageDialog.AlertDialogListener() {
								@Override
								public void onDialogResult(MessageDialog dialog, int result) {
									if (result == 2) {
										MarkEditor.this.attachmentsFlow.removeView(row);
										MarkEditor.this.hidePreviewsIfEmpty();
									}
								}
							}, false);
						}
					}
				});

				row.addView(img);
				row.addView(del);
				ViewGroup flow = this.attachmentsFlow;
				if (null != flow) {
					flow.addView(row);
					this.attachmentsFlow.setVisibility(View.VISIBLE);
				}
				previewUris.put(uri, mimeType);
			}
		} catch (Exception e) {
			Logger.logException(e);
			Logger.warn("OUMARKSF", String.format("error when adding preview for uri=%s type=%s", uri.toString(), mimeType));
		}
	}

	/**
	 * Opens the search bar with a query and runs the search after setSearchVisible's delay.
	 * Setting scrolledToTop first keeps the scroll-to-top handlers from pulling the view away from
	 * the first hit. A null or empty query is ignored.
	 */
	public void startSearch(String query) {
		if ((query != null) && (query.length() > 0)) {
			this.scrolledToTop = true;
			setSearchVisible(true, query);
		}
	}

	/**
	 * Rebuilds the preview rows from a stored block of [img]…[/img] entries. Each pass takes the
	 * text between an [img] and the next [/img] as a URL, so "[img]a[/img][img]b[/img]" yields a
	 * and b. Only URLs that got a row are kept in attachmentUrls. When none did, the flow is
	 * hidden and the scroll view resized.
	 */
	public void loadAttachments(String xmlBlock) {
		ViewGroup flow = this.attachmentsFlow;
		if (null == flow) {
			return;
		}
		flow.removeAllViews();
		this.attachmentUrls.clear();
		int loaded = 0;
		if ((xmlBlock != null) && (xmlBlock.length() > 0)) {
			StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(xmlBlock);
			while (!tokenizer.isAtEnd()) {
				tokenizer.nextToken("[img]");
				String imgUrl = tokenizer.nextToken("[/img]");
				if (addImageUrlPreview(imgUrl)) {
					this.attachmentUrls.add(imgUrl);
					loaded = loaded + 1;
				}
			}
		}
		if (loaded == 0) {
			this.attachmentsFlow.setVisibility(View.GONE);
			updateAttachmentsHeight();
		} else {
			this.attachmentsFlow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs a case-insensitive search for the query field's text in the mark body. With no hits, a
	 * toast is shown and the navigation row is refreshed, which hides it. With hits, the keyboard
	 * closes, highlighting turns on and the view scrolls to the first hit. An empty query does
	 * nothing.
	 */
	public void performSearch() {
		String query = null;
		if (null != this.textInput) {
			Editable editable = this.textInput.getEditableText();
			if (null != editable) {
				query = editable.toString();
			}
		}
		if ((query == null) || (query.length() == 0)) {
			return;
		}
		// Highlighting is switched off while the positions are rebuilt.
		this.searchEdit.setShowSelection(false);
		this.searchQuery = query;
		ArrayList<Integer> positions = this.matchPositions;
		if (null != positions) {
			synchronized (positions) {
				this.matchPositions.clear();
				this.matchPositions.addAll(findMatches(this.searchQuery, this.searchEdit.getText()));
			}
		}
		if (this.matchPositions.size() == 0) {
			Toast.makeText(this.activity, "Ничего не найдено", Toast.LENGTH_LONG).show();
			updateSearchNavigation();
		} else {
			BaseActivity.hideKeyboard(this.activity, this.searchEdit);
			this.searchEdit.setSearchStr(this.searchQuery);
			this.searchEdit.setShowSelection(true);
			jumpToMatch(0);
		}
	}

	/**
	 * Scrolls the text container so the given match is in view and makes it current. Returns false
	 * for an empty list, an index out of range, or an offset the editor cannot place
	 * (scrollOffsetOf below 0). Otherwise it updates the counter and arrows and returns true.
	 */
	public boolean jumpToMatch(int matchIndex) {
		if (this.matchPositions.size() == 0) {
			return false;
		} else if ((matchIndex < 0) || (matchIndex >= this.matchPositions.size())) {
			return false;
		} else {
			int charIndex = -1;
			try {
				charIndex = this.matchPositions.get(matchIndex);
			} catch (Exception e) {
				Logger.logException(e);
			}
			if (charIndex < 0) {
				return false;
			}
			int scrollY = this.searchEdit.scrollOffsetOf(charIndex);
			if (scrollY < 0) {
				return false;
			}
			this.prefsSaved.scrollTo(0, scrollY);
			this.currentMatchIndex = matchIndex;
			updateSearchNavigation();
			return true;
		}
	}

	/**
	 * Makes the same decision as saveChanges, but the caller supplies what to run afterwards.
	 * Returns true when no dialog is needed, and the caller then continues itself. Returns false
	 * when a dialog was shown. The callback then runs after the dialog, unless the save dialog
	 * ends with a result other than 2 or -3.
	 */
	public boolean saveThen(final Runnable callback) {
		final boolean isEdit = this.markId >= 0;
		final SaveState state = buildState();
		int action = state.action;
		if (action != -1) {
			if (action != 1) {
				return true;
			}
			String savedText;
			boolean unchanged;
			if (isEdit) {
				savedText = state.text;
				unchanged = this.originalText.equals(savedText);
			} else {
				savedText = "";
				unchanged = false;
			}
			if (unchanged) {
				if (isEdit) {
					FavoriteStore.updateMark(this.element, this.markId, savedText, state.flag, state.reminder);
					FavoriteStore.updateReminderText(this.element, this.ownerType, this.ownerId, state.reminderText);
					FavoriteStore.updateFavorite(this.element, this.ownerType, this.ownerId, this.favorite, null, null, null, null, null);
					return true;
				}
			} else {
				MessageDialog saveConfirm = new MessageDialog("Пометка", "Сохранить изменения в тексте пометки?", 2, -3, -1);
				DialogActivity.showDialog(this.activity, saveConfirm, new MessageDialog.AlertDialogListener() {
					@Override
					public void onDialogResult(MessageDialog dialog, int code) {
						if (code != -3) {
							if (code != 2) {
								return;
							}
							if (!isEdit) {
								Element.ElementInfo info = MarkEditor.this.linkedId > 0 ? (Element.ElementInfo) FavoriteStore.getStore().get(MarkEditor.this.linkedId) : null;
								String newText = MarkEditor.this.getFullText(true);
								MarkEditor.this.markId = FavoriteStore.addMark(MarkEditor.this.element, newText, state.flag, state.reminder, info, state.reminderText, false, null, null, null);
								// After saving, the baseline fields take the saved values, so a
								// later buildState on the same screen reports no change.
								MarkEditor.this.originalText = newText;
								MarkEditor.this.flagValue = state.flag;
								MarkEditor.this.reminderTime = state.reminder;
								// A freshly added mark starts with favorite false.
								MarkEditor.this.favorite = false;
							} else {
								String newText = MarkEditor.this.getFullText(true);
								FavoriteStore.updateMark(MarkEditor.this.element, MarkEditor.this.markId, newText, state.flag, state.reminder);
								FavoriteStore.updateReminderText(MarkEditor.this.element, MarkEditor.this.ownerType, MarkEditor.this.ownerId, state.reminderText);
								FavoriteStore.updateFavorite(MarkEditor.this.element, MarkEditor.this.ownerType, MarkEditor.this.ownerId, MarkEditor.this.favorite, null, null, null, null, null);
								MarkEditor.this.originalText = newText;
								MarkEditor.this.flagValue = state.flag;
								MarkEditor.this.reminderTime = state.reminder;
							}
							MarkEditor.this.reminderText = state.reminderText;
						}
						if (null != callback) {
							callback.run();
						}
					}
				}, false);
			}
		} else {
			if (!isEdit) {
				return true;
			}
			MessageDialog deleteConfirm = new MessageDialog("Пометка", "Не задано ни одно из полей, удалить заметку?", 2, -3);
			DialogActivity.showDialog(this.activity, deleteConfirm, new MessageDialog.AlertDialogListener() {
				@Override
				public void onDialogResult(MessageDialog dialog, int result) {
					if (result == 2) {
						FavoriteStore.deleteMark(MarkEditor.this.element, MarkEditor.this.markId);
					}
					if (null != callback) {
						callback.run();
					}
				}
			}, false);
		}
		return false;
	}

	/**
	 * Steps to the next or previous match without wrapping, so from index 2 of 3 a forward step
	 * returns false. With a single match the index stays the same and the view scrolls back to it.
	 * Returns false when no match is current.
	 */
	public boolean moveMatch(boolean forward) {
		if (this.currentMatchIndex < 0) {
			return false;
		} else if (this.matchPositions.size() == 0) {
			return false;
		} else {
			int nextIndex = this.currentMatchIndex;
			if (this.matchPositions.size() != 1) {
				if (forward) {
					nextIndex = nextIndex + 1;
				} else {
					nextIndex = nextIndex - 1;
				}
				if ((nextIndex < 0) || (nextIndex >= this.matchPositions.size())) {
					return false;
				}
			}
			return jumpToMatch(nextIndex);
		}
	}

	/**
	 * Reads the flag from the flag spinner's tag, the reminder from the reminder spinner's tag,
	 * and the full text with picked images left as Uri strings, so nothing is written to storage.
	 * A numeric reminder above 0 becomes the time and clears the text; anything else becomes the
	 * text with time 0. For example, tag '5000' gives time 5000 and text null.
	 */
	public SaveState buildState() {
		int flag = getFlagValue();
		String reminder = getReminderText();
		String fullText = getFullText(false);
		boolean favorited = getFavoriteState() >= 0;
		int reminderTimeVal = StringUtils.parseIntOr(reminder, 0);
		String reminderTextVal = reminderTimeVal > 0 ? null : reminder;
		// Action is -1 when everything is empty and the owner cannot be linked, 1 when any value
		// differs from the stored ones, and 0 otherwise. Because favorited only tests whether
		// linking is possible, a linkable owner never yields -1.
		int action = 0;
		if ((flag == 0) && (reminderTimeVal == 0) && (reminderTextVal == null) && fullText.equals("") && !favorited) {
			action = -1;
		} else if ((flag != this.flagValue) || (reminderTimeVal != this.reminderTime) || !StringUtils.equalsNullSafe(reminderTextVal, this.reminderText) || !fullText.equals(this.originalText) || (this.favorite != favorited)) {
			action = 1;
		}
		return new SaveState(action, flag, reminderTimeVal, reminderTextVal, fullText);
	}

	public void setDetailsVisible(boolean visible) {
		this.detailsVisible = visible;
	}

	/**
	 * Tells the alarm listener about this owner's reminder with code 3 and the stored time in
	 * seconds, sending a negative time as 0.
	 */
	public void notifyAlarmSet() {
		AlarmListener listener = this.alarmListener;
		if (null != listener) {
			listener.onAlarmSet(this.ownerType, this.ownerId, 3, this.reminderTime < 0 ? 0L : this.reminderTime);
		}
	}

	public void commitSearch(boolean processingMode) {
	}

	public void notifyDismiss() {
		DismissListener listener = this.dismissListener;
		if (null != listener) {
			listener.onDismissed();
		}
	}

	public void notifyResult() {
		ResultListener listener = this.resultListener;
		if (null != listener) {
			listener.onSaved();
		}
	}

	/**
	 * Answers only for this editor's own element; any other key, or null, gets null.
	 */
	public String getImagesXmlFor(Logger.ElementId elementKey) {
		if (elementKey != null && elementKey.type == this.elementType && elementKey.id == this.elementId) {
			return buildImageXml();
		}
		return null;
	}

	/**
	 * Menu actions exist only for a saved mark. 10022 needs a linked entry, 10023 needs an
	 * element, and 10024 and 10025 are offered whenever the mark exists. getActionLabel and
	 * onMenuAction use the same ids.
	 */
	public boolean canHandleAction(int actionId) {
		if (this.markId < 0) {
			return false;
		}
		switch (actionId) {
			case 10022:
				return this.linkedId > 0;
			case 10023:
				return this.element != null;
			case 10024:
			case 10025:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Splits stored mark text into an optional leading [attachments]…[/attachments] block and the
	 * body. For example, "[attachments][img]u[/img][/attachments]Hi" gives the block
	 * "[img]u[/img]" and the body "Hi". The body goes into the editor with clickable links, and
	 * the block becomes preview rows through loadAttachments.
	 */
	public void loadText(String fullText, boolean append) {
		if (null == this.searchEdit) {
			return;
		}
		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(StringUtils.orDefault(fullText, ""));
		String imageBlock;
		// Text that does not start with the marker is kept whole as the body.
		if (StringUtils.orDefault(fullText, "").startsWith("[attachments]")) {
			tokenizer.nextToken("[attachments]");
			imageBlock = tokenizer.nextToken("[/attachments]");
		} else {
			imageBlock = "";
		}
		String body = this.markText = tokenizer.rest();
		this.attachmentsText = imageBlock;
		this.pendingSearch = "";
		this.searchEdit.setText(body);
		loadAttachments(imageBlock);
		this.searchEdit.setMovementMethod(LinkMovementProvider.getMovementMethod(this.activity));
		this.searchEdit.setLinkTextColor(Color.parseColor("#002880"));
		// Trimming after setText may change the text, so the highlight is refreshed afterwards.
		StringUtils.trimEditable(this.searchEdit.getText(), true);
		this.searchEdit.updateHighlight();
		View resultsView = this.loadTextLayout;
		if (null != resultsView) {
			resultsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Menu title for each action id; null for unknown ids or an unsaved mark. 10023 names the
	 * element when there is one.
	 */
	public String getActionLabel(int actionId) {
		if (this.markId < 0) {
			return null;
		}
		switch (actionId) {
			case 10022:
				return "В папку пометки";
			case 10023:
				if (this.element != null) {
					return "Пометки к " + this.element.getTitle();
				}
				return "Пометки к элементу";
			case 10024:
				return "Добавить изображение";
			case 10025:
				return "Удалить пометку";
			default:
				return null;
		}
	}

	/**
	 * Shows the alarm row with an animated clock when visible is true, or hides it.
	 * ViewAnimations.updateTarget decides the details. When showing, a result below 0 leaves the
	 * icon untouched, and a result above 0 also sets the clock drawable. When hiding, a result of
	 * 0 resets the pivot and rotation left by the animation.
	 */
	public void updateAlarmIcon(boolean visible) {
		if ((null == this.alarmLayout) && (null == this.alarmIcon)) {
			return;
		}
		ImageView icon = this.alarmIcon;
		if (visible) {
			int drawResult = ViewAnimations.updateTarget(111, icon, true, "oneMarkAlarm", this.activity);
			if (drawResult >= 0) {
				if (drawResult > 0) {
					this.alarmIcon.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
				}
				this.alarmIcon.setVisibility(View.VISIBLE);
				BaseActivity.startAlarmAnimation(this.alarmIcon);
			}
		} else {
			if (ViewAnimations.updateTarget(111, icon, false, "oneMarkAlarm", this.activity) == 0) {
				this.alarmIcon.setPivotX(0f);
				this.alarmIcon.setPivotY(0f);
				this.alarmIcon.setRotation(0f);
			}
			this.alarmIcon.setVisibility(View.GONE);
		}
		this.alarmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// 64: the mark was changed elsewhere, 65/67: mark data refreshed, 86: an image finished loading.
	public boolean handleMessage(Message message) {
		int what = message.what;
		Cursor cursor = null;
		// The mark row is read again by markId. Columns 0 and 1 give the reminder key, 8 the
		// version, 10 the deletion marker (below 0), 11 the flag, 12 the reminder and 13 the text.
		if (what == 64) {
			int version = -1;
			int flag = 0;
			int reminder = 0;
			String reminderKey = null;
			String remoteText = "";
			boolean found = false;
			boolean markDeleted = false;
			try {
				cursor = DataUtils.query(ElementStore.MarkQuery.select("*", this.markId));
				if ((null != cursor) && cursor.moveToFirst()) {
					found = true;
					reminderKey = FavoriteStore.getReminderKey(cursor.getInt(0), cursor.getInt(1));
					version = cursor.getInt(8);
					flag = cursor.getInt(11);
					reminder = cursor.getInt(12);
					remoteText = cursor.getString(13);
					markDeleted = cursor.getInt(10) < 0;
				}
			} catch (Exception e) {
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
			// A missing row, a failed query or a deletion marker all end here: the user is warned
			// by a toast and false is returned.
			if ((!found) || markDeleted) {
				Logger.warn("OMRC", String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s", this.markId, String.valueOf(found), String.valueOf(markDeleted)));
				Toast.makeText(this.activity, "Пометка удалена с другого устройства!", Toast.LENGTH_LONG).show();
				return false;
			}
			boolean dateChanged = version > this.originalDate;
			boolean textChanged = isTextChanged(remoteText);
			// The user is asked only when the version is newer and the text also differs; a newer
			// version with the same text is ignored. For example, originalDate 7 with version 9
			// and new text prompts, while version 7 never does.
			if (dateChanged && textChanged) {
				String dateInfo = dateChanged ? String.format("old=%d -> new=%d", this.originalDate, version) : "";
				String textInfo = textChanged ? String.format("old=\"%s\" -> new=\"%s\"", StringUtils.orDefault(this.originalText, "(null)"), StringUtils.orDefault(remoteText, "(null)")) : "";
				Logger.info("OMRC", String.format("mark inc_id=%d changed date=%s text=%s", this.markId, dateInfo, textInfo));
				MessageDialog refreshDialog = new MessageDialog("Пометка", "Получена другая версия пометки. Актуализировать ее?\r\n Внимание - при актуализации текущие изменения могут быть утеряны!", 2, -1);
				final int finalFlag = flag;
				final int finalReminder = reminder;
				final String finalRemKey = reminderKey;
				final String finalText = remoteText;
				final int finalVersion = version;
				DialogActivity.showDialog(this.activity, refreshDialog, new MessageDialog.AlertDialogListener() {
					@Override
					public void onDialogResult(MessageDialog dialog, int result) {
						// Accepting reloads the flag, reminder and text without writing them back.
						// The received values become the new baseline, so buildState stops
						// reporting them as changes.
						if (result == 2) {
							MarkEditor.this.setSearchVisible(false, null);
							MarkEditor.this.setFlagSelection(finalFlag, false);
							MarkEditor.this.setReminder(finalReminder, finalRemKey, false);
							MarkEditor.this.loadText(finalText, false);
							MarkEditor.this.flagValue = finalFlag;
							MarkEditor.this.reminderTime = finalReminder;
							MarkEditor.this.reminderText = finalRemKey;
							MarkEditor.this.originalDate = finalVersion;
							MarkEditor.this.originalText = finalText;
						}
					}
				}, false);
			}
		} else if ((what == 65) || (what == 67)) {
			// The flag, reminder and favorite state are reloaded from the row and the owner's
			// reminder key, again without writing to the database. The header labels are redrawn
			// even when the row is missing.
			try {
				cursor = DataUtils.query(ElementStore.MarkQuery.select("*", this.markId));
				if ((null != cursor) && cursor.moveToFirst()) {
					int flag = cursor.getInt(11);
					int reminder = cursor.getInt(12);
					setFlagSelection(flag, false);
					setReminder(reminder, FavoriteStore.getReminderKey(this.ownerType, this.ownerId), false);
					setFavorite(getFavoriteState() >= 0);
				}
			} catch (Exception e) {
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
			refreshLabels();
		} else if (what == 86) {
			// True means at least one preview now shows the loaded image.
			Object msgData = message.obj;
			if (msgData instanceof String) {
				String imgUrl = (String) msgData;
				if (this.attachmentUrls.contains(imgUrl)) {
					return refreshPreviewImage(imgUrl) > 0;
				}
			}
		}
		return false;
	}

	/**
	 * Handles the result of an image pick or capture. resultCodeFor turns the request into an
	 * action, and action 2 reads the result as a gallery pick. ImagePicker fills imageMap with Uri
	 * to MIME type entries. A non-empty error is shown as a toast; otherwise each image is added
	 * in the map's order.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int action = resultCodeFor(requestCode, resultCode);
		if (action <= 0) {
			return;
		}
		LinkedHashMap<Object, String> imageMap = new LinkedHashMap<Object, String>();
		boolean fromGallery = action == 2;
		String error = ImagePicker.getError(ImagePicker.parseResult(this.activity, imageMap, data, fromGallery, 12));
		if (error.length() > 0) {
			Toast.makeText(this.activity, error, Toast.LENGTH_LONG).show();
		} else {
			for (Map.Entry<Object, String> entry : imageMap.entrySet()) {
				addUriPreview(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * true from saveChanges means no dialog was needed, so the result is reported here; otherwise
	 * the dialog paths report it.
	 */
	public void onBack() {
		if (saveChanges()) {
			notifyResult();
		}
	}

	/**
	 * Opens or closes the search bar, starting from a clean state: the query, hits, highlight and
	 * navigation row are reset first. When opening, the query field is filled with initialQuery or
	 * emptied.
	 */
	public void setSearchVisible(boolean visible, final String initialQuery) {
		this.searchMode = visible;
		EditTextWithKeyPrelistener edit = this.searchEdit;
		if (edit != null) {
			edit.setShowSelection(false);
			this.searchEdit.setSearchStr(null);
		}
		this.searchQuery = "";
		this.matchPositions.clear();
		updateSearchNavigation();
		View navLayout = this.matchNavLayout;
		if (navLayout != null) {
			navLayout.setVisibility(View.GONE);
		}
		if (this.searchContainer != null) {
			if (this.searchMode && (null != this.textInput)) {
				if (initialQuery != null && initialQuery.length() != 0) {
					this.textInput.setText(initialQuery);
				} else {
					this.textInput.setText("");
				}
			}
			this.searchContainer.setVisibility(this.searchMode ? View.VISIBLE : View.GONE);
			// The follow-up runs 100 ms later and reads searchMode at that moment. With a
			// prefilled query it moves the cursor to the end and searches; otherwise it focuses
			// the field and shows the keyboard. When closing, it hides the keyboard.
			this.searchContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (null != MarkEditor.this.textInput) {
						if (MarkEditor.this.searchMode) {
							if (initialQuery != null && initialQuery.length() != 0) {
								MarkEditor.this.textInput.setSelection(initialQuery.length());
								MarkEditor.this.performSearch();
							} else {
								MarkEditor.this.textInput.requestFocus();
								BaseActivity.showKeyboard(MarkEditor.this.activity, MarkEditor.this.textInput);
							}
						} else {
							BaseActivity.hideKeyboard(MarkEditor.this.activity, MarkEditor.this.textInput);
						}
					}
				}
			}, 100L);
		}
	}

	/**
	 * When hasChanges() reports true, the press goes to commitSearch and stops; otherwise it takes
	 * onBack's save path.
	 */
	public void onBackPressed() {
		if (hasChanges()) {
			commitSearch(false);
			return;
		}
		if (saveChanges()) {
			notifyResult();
		}
	}

	public void onShown(int savedVersion) {
	}

	public void onHidden(int hiddenType) {
	}

	public void onConfigChanged(Configuration config) {
	}

	/**
	 * Code 19 is the request made from the gallery menu entries. Once READ_EXTERNAL_STORAGE is
	 * granted (result 0, PERMISSION_GRANTED) the gallery opens; otherwise a toast reports the
	 * missing permission.
	 */
	public void onPermissionsResult(int requestCode, String[] permissions, int[] results) {
		Logger.info("MEAct", "onRequestPermissionsResult");
		if (requestCode == 19) {
			Logger.info("OUMF", "onRequestPermissionsResult code is ok");
			if (Logger.isSdkAtLeast(16)) {
				if (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_EXTERNAL_STORAGE") == 0) {
					openGalleryAttach();
				} else {
					Logger.debug("OUMF", "onRequestPermissionsResult ! permission denied !");
					Toast.makeText(this.activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Resets the flag-touch counter so a stale touch cannot turn a selection made from code into a
	 * save. It then reapplies the font settings and redraws the reminder, so the alarm row
	 * reflects time that passed meanwhile.
	 */
	public void onResume() {
		this.spinnerTouchCount = 0;
		applyFontScale();
		setReminder(this.reminderTime, this.reminderText, false);
	}

	/**
	 * Posts a scroll to the top unless scrolledToTop is already set. Unlike onFocusChanged, it
	 * does not set the flag.
	 */
	public void scrollToTopIfNeeded() {
		this.spinnerTouchCount = 0;
		if (this.scrolledToTop) {
			return;
		}
		View scroll = this.prefsSaved;
		if (null != scroll) {
			scroll.post(new Runnable() {
				@Override
				public void run() {
					if (null != MarkEditor.this.prefsSaved) {
						MarkEditor.this.prefsSaved.scrollTo(0, 0);
					}
				}
			});
		}
	}

	/**
	 * On a focus gain before any scroll to the top, posts through the UI thread and then the
	 * editor's queue to scroll the text container to the top, and records that in scrolledToTop.
	 */
	public void onFocusChanged(boolean hasFocus) {
		if ((hasFocus) && (!this.scrolledToTop)) {
			BaseActivity.runOnUi(this.activity, new Runnable() {
				@Override
				public void run() {
					if ((null != MarkEditor.this.searchEdit) && (null != MarkEditor.this.prefsSaved)) {
						MarkEditor.this.searchEdit.post(new Runnable() {
							@Override
							public void run() {
								if (null != MarkEditor.this.prefsSaved) {
									MarkEditor.this.prefsSaved.scrollTo(0, 0);
									MarkEditor.this.scrolledToTop = true;
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Performs the actions canHandleAction offers and returns whether one ran. 10024 reuses the
	 * add-image icon's click, so the same camera-or-gallery menu appears. 10025 deletes after
	 * confirmation and then dismisses.
	 */
	public boolean onMenuAction(int actionId) {
		if (this.markId < 0) {
			return false;
		}
		switch (actionId) {
			case 10022:
				if (this.linkedId > 0) {
					BaseActivity.openLinkedElement(this.activity, this.element, this.linkedId, false);
					return true;
				}
				break;
			case 10023:
				if (this.element != null) {
					BaseActivity.openElementInfo(this.activity, this.element, false);
					return true;
				}
				break;
			case 10024:
				if (null != this.addImageIcon) {
					this.addImageIcon.performClick();
					return true;
				}
				break;
			case 10025:
				MessageDialog confirmDialog = new MessageDialog("Пометка", "Удалить пометку?", 2, -1);
				DialogActivity.showDialog(this.activity, confirmDialog, new MessageDialog.AlertDialogListener() {
					@Override
					public void onDialogResult(MessageDialog dialog, int result) {
						if (result == 2) {
							FavoriteStore.deleteMark(MarkEditor.this.element, MarkEditor.this.markId);
							MarkEditor.this.notifyDismiss();
						}
					}
				}, false);
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Serializes the attachment rows through AttachmentBuilder in row order, returning "" when
	 * there are none. URL rows are added as they are. Picked-image rows are added as their Uri
	 * string, unless prepareImages is set; then each one is compressed, saved as a mark image and
	 * added by its local URL.
	 */
	public String collectAttachments(boolean prepareImages) {
		if (null == this.attachmentsFlow || this.attachmentsFlow.getChildCount() == 0) {
			return "";
		}
		int total = this.attachmentsFlow.getChildCount();
		int currentMarkId = this.markId;
		ContentResolver resolver = null;
		AttachmentBuilder builder = AttachmentBuilder.create();
		int imgCount = 0;
		int index = 0;
		while (index < total) {
			View child = this.attachmentsFlow.getChildAt(index);
			index = index + 1;
			if (child == null) continue;
			final Object tag = child.getTag();
			// Rows without a tag, or with a tag of another type, are skipped.
			if (tag == null) continue;
			if (tag instanceof String) {
				String imgUrl = (String) tag;
				builder.add(imgUrl, imgUrl);
			} else if (tag instanceof Uri) {
				if (prepareImages) {
					String mimeType = previewUris.get(tag);
					// A Uri without a recorded MIME type is left out when preparing images.
					if (null != mimeType) {
						if (null == resolver) {
							resolver = this.activity.getContentResolver();
						}
						Uri imageUri = (Uri) tag;
						String content = "";
						try {
							InputStream inStream = resolver.openInputStream(imageUri);
							// The format follows the MIME type: 'image/png' is saved as PNG, and
							// anything else, such as 'image/jpeg', as JPEG. An empty subtype falls
							// back to jpg.
							String ext = mimeType.replace("image/", "");
							if (ext.length() == 0) ext = "jpg";
							Bitmap.CompressFormat compressType = Bitmap.CompressFormat.JPEG;
							if (ext.toLowerCase().contains("png")) compressType = Bitmap.CompressFormat.PNG;
							content = mimeType;
							InputStream compressed = DisplayUtils.compressImage(inStream, 1600, compressType);
							MarkImage markImage = new MarkImage();
							try {
								markImage.setStream(compressed);
								markImage.setQuality(0);
								// imgCount counts only images saved successfully, so a failed
								// image leaves no gap in the indexes passed to saveMarkImage.
								String localUrl = BitmapLoader.saveMarkImage("MARKS", this.elementType, this.elementId, currentMarkId, imgCount, mimeType, markImage.getContent());
								imgCount++;
								builder.add(localUrl, localUrl);
							} catch (Exception e) {
								Logger.logException(e);
								Logger.warn("MEA", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s", imageUri.getPath(), ext, StringUtils.orDefault(mimeType, "(null)")));
							}
						} catch (Exception e) {
							Logger.logException(e);
							Logger.warn("MEA", String.format("getattachments except processing image obj=%s content=%s", tag.toString(), StringUtils.orDefault(content, "(null)")));
						}
					}
				} else {
					String imgUrl = ((Uri) tag).toString();
					builder.add(imgUrl, imgUrl);
				}
			}
		}
		return builder.hasItems() ? builder.build() : "";
	}

	@Override
	public void onClick(View view) {
		if (null == view) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.activityMarkEditBtnSave) {
			SaveState state = buildState();
			int action = state.action;
			// Everything is empty: nothing is saved, and a toast asks for text, a color or a
			// reminder date.
			if (action == -1) {
				Toast.makeText(this.activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
				return;
			}
			// Action 0 saves nothing and just closes. Action 1 adds a new mark or updates the
			// existing one, then reports it.
			if (action != 0) {
				if (action != 1) {
					return;
				}
				if (this.markId < 0) {
					Element.ElementInfo info = this.linkedId > 0 ? (Element.ElementInfo) FavoriteStore.getStore().get(this.linkedId) : null;
					this.markId = FavoriteStore.addMark(this.element, getFullText(true), state.flag, state.reminder, info, state.reminderText, false, null, null, null);
				} else {
					FavoriteStore.updateMark(this.element, this.markId, getFullText(true), state.flag, state.reminder);
					FavoriteStore.updateReminderText(this.element, this.ownerType, this.ownerId, state.reminderText);
					FavoriteStore.updateFavorite(this.element, this.ownerType, this.ownerId, this.favorite, null, null, null, null, null);
				}
				notifyModified();
			}
		} else if (viewId == R.id.activityMarkEditMarkAlarmCancelBtn) {
			setReminder(-1, null, true);
			return;
		} else if (viewId == R.id.activityMarkEditBtnCancel) {
			// closes the editor below without saving
		} else if (viewId == R.id.activityMarkEditBtnDelete) {
			MessageDialog deleteConfirm = new MessageDialog("Пометка", "Удалить пометку?", 2, -1);
			DialogActivity.showDialog(this.activity, deleteConfirm, new MessageDialog.AlertDialogListener() {
				@Override
				public void onDialogResult(MessageDialog dialog, int result) {
					if (result == 2) {
						FavoriteStore.deleteMark(MarkEditor.this.element, MarkEditor.this.markId);
						MarkEditor.this.notifyDismiss();
					}
				}
			}, false);
			return;
		} else if (viewId == R.id.activityMarkEditMarkAlarmProlongBtn) {
			// Without permission to schedule exact alarms, the system settings page for this
			// package opens instead of the preset menu.
			if (!ReminderDialog.canScheduleExactAlarms(this.activity)) {
				BaseActivity.launchActivity(this.activity, new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + this.activity.getPackageName())), "activityMarkEditMarkAlarmProlongBtn");
				return;
			}
			showReminderMenu();
			return;
		} else if ((viewId == R.id.activityMarkEditMarkFlagColor) || (viewId == R.id.activityMarkEditMarkFlagDropdownImg) || (viewId == R.id.activityMarkEditMarkFlagLayout) || (viewId == R.id.activityMarkEditMarkFlagText)) {
			toggleFlagPopup(true);
			return;
		} else if ((viewId == R.id.activityMarkEditMarkReminder) || (viewId == R.id.activityMarkEditMarkReminderDropdownImg) || (viewId == R.id.activityMarkEditMarkReminderLayout) || (viewId == R.id.activityMarkEditMarkReminderText)) {
			// The reminder tag sets the dialog's start value: a number above 0 is the absolute
			// time, and anything else is the text.
			String current = getReminderText();
			String currentText = null;
			int currentAbs = 0;
			int parsed = StringUtils.parseIntOr(current, 0);
			if (parsed <= 0) {
				currentText = current;
			} else {
				currentAbs = parsed;
			}
			ReminderDialog.showReminderDialogSimple(this.activity, currentAbs, currentText, true, new ReminderDialog.ReminderCallback() {
				@Override
				public void onResult(int status, int newTime, String newText) {
					if (status == 0) {
						MarkEditor.this.setReminder(newTime, newText, true);
					} else if (status == 1) {
						MarkEditor.this.setReminder(-1, null, true);
					}
				}
			});
			return;
		} else {
			return;
		}
		notifyDismiss();
	}

	/**
	 * Reads the flag back from the spinner tag that setFlagSelection wrote. No spinner, no tag or
	 * a negative value gives 0.
	 */
	public int getFlagValue() {
		View spinner = this.flagSpinner;
		int parsedValue = 0;
		String tag;
		if (null != spinner && (tag = (String) spinner.getTag()) != null) {
			parsedValue = StringUtils.parseIntOr(tag, 0);
		}
		return parsedValue >= 0 ? parsedValue : 0;
	}

	/**
	 * Returns the reminder spinner tag that setReminder wrote: a time in seconds as text, a text
	 * reminder, or null when none is set.
	 */
	public String getReminderText() {
		View spinner = this.reminderSpinner;
		if (null != spinner) {
			Object tag = spinner.getTag();
			if (tag != null && tag instanceof String) {
				return (String) tag;
			}
		}
		return null;
	}

	public String buildImageXml() {
		if (null == this.attachmentsFlow || this.attachmentsFlow.getChildCount() == 0) {
			return "";
		}
		StringBuilder xml = new StringBuilder();
		int imageCount = 0;
		int idx = 0;
		while (idx < this.attachmentsFlow.getChildCount()) {
			View child = this.attachmentsFlow.getChildAt(idx);
			String value = null;
			String type = null;
			if (child != null) {
				Object tag = child.getTag();
				if (tag instanceof String) {
					value = (String) tag;
					type = "url";
				} else if (tag instanceof Uri) {
					value = ((Uri) tag).toString();
					type = "uri";
				}
			}
			if ((null != value) && (null != type)) {
				String valueTag = String.format("img_url_%d", imageCount);
				xml.append(String.format("<%s>%s</%s>", valueTag, value, valueTag));
				String typeTag = String.format("img_url_type_%d", imageCount);
				xml.append(String.format("<%s>%s</%s>", typeTag, type, typeTag));
				imageCount++;
			}
			idx = idx + 1;
		}
		xml.append(String.format("<%s>%d</%s>", "img_count", imageCount, "img_count"));
		return xml.toString();
	}

	/**
	 * Builds the text that gets stored: the string from collectAttachments followed by the
	 * editor's body. With allowExternal true, picked images are written to storage along the way.
	 * Without an editor, originalText is returned unchanged.
	 */
	public String getFullText(boolean allowExternal) {
		String base = this.originalText;
		if (null != this.searchEdit) {
			base = collectAttachments(allowExternal) + StringUtils.orDefault(this.searchEdit.getText().toString(), "");
		}
		return base;
	}

	/**
	 * Loads the bitmap for a URL, or the loading placeholder when none is available. It then
	 * scales the bitmap down so the longer side fits the larger screen dimension. For example, a
	 * 1000×3000 bitmap with a 2000-pixel limit becomes 666×2000, because integer division
	 * truncates.
	 */
	public Drawable loadPreviewDrawable(String imageUrl) {
		if ((imageUrl == null) || (imageUrl.length() == 0)) {
			return null;
		}
		int maxSize = Math.max(ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
		Bitmap bitmap = BitmapLoader.load(null, imageUrl);
		if (null == bitmap) {
			bitmap = ResourceUtils.toBitmap(ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_ic_img_loading"), "vmg_ic_img_loading", true);
		}
		int bHeight = bitmap.getHeight();
		int bWidth = bitmap.getWidth();
		if (Math.max(bHeight, bWidth) > maxSize) {
			int w = maxSize;
			int h = maxSize;
			if (bWidth > bHeight) {
				h = (bHeight * w) / bWidth;
			} else {
				w = (bWidth * h) / bHeight;
			}
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
		if (null == bitmap) {
			return null;
		}
		return new BitmapDrawable(this.activity.getResources(), bitmap);
	}

	/**
	 * Finds each non-overlapping, case-insensitive occurrence by lowercasing both strings,
	 * resuming after the end of the last hit. For example, query "aa" in "AAAA" gives [0, 2]. Null
	 * or empty input gives an empty list.
	 */
	public ArrayList<Integer> findMatches(String query, Editable text) {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		if ((query == null) || (query.length() == 0) || (null == text)) {
			return positions;
		}
		String search = query.toLowerCase();
		String content = null;
		try {
			content = text.toString().toLowerCase();
		} catch (Exception e) {
		}
		if (null == content) {
			return positions;
		}
		int pos = content.indexOf(search);
		int qLen = search.length();
		while (pos >= 0) {
			positions.add(pos);
			pos = content.indexOf(search, pos + qLen);
		}
		return positions;
	}

	/**
	 * Only a RESULT_OK reply (-1) counts. Request 114, which openGalleryAttach uses, maps to 1 and
	 * request 12 maps to 2. Anything else returns -1, which onActivityResult ignores.
	 */
	public int resultCodeFor(int requestCode, int resultCode) {
		if (resultCode != -1) {
			return -1;
		}
		if (requestCode == 114) {
			return 1;
		}
		if (requestCode == 12) {
			return 2;
		}
		return -1;
	}

	/**
	 * Called after a row is deleted; once no rows remain it hides the flow and resizes the scroll
	 * view.
	 */
	public void hidePreviewsIfEmpty() {
		if ((null != this.attachmentsFlow) && (this.attachmentsFlow.getChildCount() == 0)) {
			this.attachmentsFlow.setVisibility(View.GONE);
			updateAttachmentsHeight();
		}
	}

	/**
	 * Header views are set apart from bindViews; refreshLabels uses them and skips any that are
	 * null.
	 */
	public void setLabels(TextView labelText, TextView subText) {
		this.titleText = labelText;
		this.subtitleText = subText;
	}

	/**
	 * Receives the mark id after writes; notifyModified calls it only for ids above 0.
	 */
	public interface ModifyListener {
		void onModified(int markId);
	}

	public interface ResultListener {
		void onSaved();
	}

	public interface DismissListener {
		void onDismissed();
	}

	/**
	 * notifyAlarmSet passes code 3 and the reminder time in seconds.
	 */
	public interface AlarmListener {
		void onAlarmSet(int ownerType, int ownerId, int code, long timestamp);
	}

	/**
	 * Receives the query field's text when the submit icon is tapped.
	 */
	public interface TextListener {
		void onTextSubmit(String text);
	}

	/**
	 * Snapshot produced by buildState. action is -1 when everything is empty, 0 when unchanged and
	 * 1 when changed. It also holds the flag, reminder time, reminder text and full text that were
	 * compared, and the save paths write its flag and reminder values.
	 */
	public static class SaveState {
		int action;
		int flag;
		int reminder;
		String reminderText;
		String text;

		public SaveState(int action, int flag, int reminder, String reminderText, String text) {
			this.action = action;
			this.flag = flag;
			this.reminder = reminder;
			this.reminderText = reminderText;
			this.text = text;
		}
	}
}
