/*
 * Lets the user choose what happens to a contact leaving its group: delete it, or move it to
 * another group picked from a spinner or typed as a new name. loadGroups fills the static groups
 * list with a null placeholder at index 0, so spinner position i always matches groups index i,
 * and indexOfGroup/indexOfGroupName turn an element or name into that position. show() builds the
 * dialog and preselects a target from linkedElement, userElement or a default name. It then
 * reports at most one result through GroupChooserListener, from OK, Cancel or a plain dismissal,
 * guarded by a shared flag. Because the dialog and the spinner flags are static, only one instance
 * is live; show() resets them first.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.about.FontSettings;
import app.contacts.ContactList;
import model.Element;
import model.Element.ContactGroup;
import app.element.ElementFactory;
import app.text.StringUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

public class MoveFromContactsDialog {
	private static Dialog dialog;
	private static float textSize;
	/**
	 * Parallel to the spinner entries: index 0 is null (the prompt) once any group exists, and
	 * real groups follow sorted by name.
	 */
	private static ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();

	private static boolean dropdownOpened = false;
	/**
	 * Lets the first onItemSelected after the listener is attached be ignored; Spinner delivers a
	 * callback for its initial selection during layout, which would otherwise look like a user
	 * pick.
	 */
	private static boolean spinnerPrimed = false;

	/**
	 * With false the field takes no cursor, focus or clicks, so it acts read-only while a list
	 * group is chosen; the touch and click listeners turn it back on.
	 */
	public static void setEditable(EditText edit, boolean editable){
		if (edit == null)
			return;
		edit.setCursorVisible(editable);
		edit.setFocusable(editable);
		edit.setFocusableInTouchMode(editable);
		edit.setClickable(editable);
	}

	/**
	 * Rebuilds groups from the contact list, skipping null, hidden and system elements. The type-1
	 * element is renamed in place to a fixed label. The null placeholder is added only when at
	 * least one group passed the filter, so an empty source leaves groups empty. Example: B and A
	 * give [null, A, B].
	 */
	public static void loadGroups(){
		groups.clear();
		ContactList cl = ElementFactory.getContactList(-1);
		ArrayList<Element> arr = new ArrayList<Element>();
		cl.fill(arr);
		int count = 0;
		Iterator<Element> it = arr.iterator();
		if (it != null){
			while (it.hasNext()){
				Element el = it.next();
				if (el != null && !el.isHidden() && !el.isSystem()){
					if (el.getType() == 1){
						el.setName("Прочие контакты");
					}
					// Every element that passes the filter must be a ContactGroup, or this cast
					// throws.
					groups.add((ContactGroup)el);
					count++;
				}
			}
		}
		Collections.sort(groups, Element.nameComparator());
		if (count > 0)
			groups.add(0, null);
	}

	/**
	 * Returns 0 (the placeholder position) for a null element or an empty list, the first index
	 * whose channel equals ele or whose name equals ele's name, or -1 when nothing matches. Index
	 * 0 is null and never matches.
	 */
	public static int indexOfGroup(Element ele){
		int result = -1;
		if (ele == null)
			return 0;
		if (groups.size() == 0)
			return 0;
		for (int i = 0; i < groups.size(); i++){
			Element e = groups.get(i);
			if (e != null){
				if (e instanceof ContactGroup){
					ContactGroup g = (ContactGroup)e;
					if (g.channel != null && g.channel.equals(ele))
						return i;
					if (g.getName().equals(ele.getName()))
						return i;
				}
			}
		}
		return result;
	}

	/**
	 * Same as indexOfGroup but compares names only, for example returning -1 when no group carries
	 * the default name.
	 */
	public static int indexOfGroupName(String name){
		int result = -1;
		if (name == null)
			return 0;
		if (groups.size() == 0)
			return 0;
		for (int i = 0; i < groups.size(); i++){
			Element e = groups.get(i);
			if (e != null){
				if (e instanceof ContactGroup){
					ContactGroup g = (ContactGroup)e;
					if (g.getName().equals(name))
						return i;
				}
			}
		}
		return result;
	}

	/**
	 * Measures the spinner row without constraints and gives its height to both radio buttons and
	 * the name field, so the two choice rows line up.
	 */
	public static void matchHeights(LinearLayout spinnerLayout,
									EditText groupNameEdit,
									RadioButton btnFromList,
									RadioButton btnOther){
		if (spinnerLayout == null || groupNameEdit == null || btnFromList == null || btnOther == null)
			return;
		spinnerLayout.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int height = spinnerLayout.getMeasuredHeight();
		btnOther.setHeight(height);
		btnFromList.setHeight(height);
		groupNameEdit.setHeight(height);
	}

	public static void show(final BaseActivity activity,
							final int userId,
							final Element userElement,
							final Element linkedElement,
							final GroupChooserListener listener){
		// Closes any previous instance and resets the static spinner flags before a new dialog is
		// built.
		BaseActivity.dismissDialog(dialog);
		dialog = null;

		dropdownOpened = false;
		spinnerPrimed = false;

		LayoutInflater inflater = BaseActivity.getInflater(activity);
		final RelativeLayout dialogLayout = (RelativeLayout)inflater.inflate(R.layout.move_from_contacts_dialog_layout, null);
		dialog = DialogBuilder.create(activity, dialogLayout);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// Kept as the raw settings value; list items use the scaled finalTextSize derived below.
		textSize = FontSettings.getTextSize();

		LinearLayout dialogTopPart = (LinearLayout)dialogLayout.findViewById(R.id.moveFromContactsDialogTopPart);
		NinePatchDrawable npd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top);
		DrawableHelper.setBackground(dialogTopPart, npd);

		int captionBottomPadding = ViewUtils.dpToPx(15, activity);
		LinearLayout captionLayout = (LinearLayout)dialogLayout.findViewById(R.id.moveFromContactsDialogCaptionLayout);
		npd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
		DrawableHelper.setBackground(captionLayout, npd);
		captionLayout.setPadding(0, 0, 0, captionBottomPadding);

		int sidePadding = ViewUtils.dpToPx(10, activity);
		LinearLayout middlePart = (LinearLayout)dialogLayout.findViewById(R.id.moveFromContactsDialogMiddlePart);
		npd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
		DrawableHelper.setBackground(middlePart, npd);
		middlePart.setPadding(sidePadding, 0, sidePadding, 0);

		LinearLayout dialogBottomPart = (LinearLayout)dialogLayout.findViewById(R.id.moveFromContactsDialogBottomPart);
		npd = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
		DrawableHelper.setBackground(dialogBottomPart, npd);

		TextView captionText = (TextView)dialogLayout.findViewById(R.id.moveFromContactsDialogCaptionText);
		ViewUtils.applyTextStyle(captionText, activity);
		ViewUtils.setTextSize(captionText, textSize);

		loadGroups();
		// Built index for index from groups so adapter positions match; the null placeholder
		// becomes an empty string.
		final ArrayList<String> groupNames = new ArrayList<String>();
		for (int i = 0; i < groups.size(); i ++){
			Element curEl = groups.get(i);
			groupNames.add(curEl != null ? curEl.getName() : "");
		}

		// With no groups the spinner gets a single prompt entry, so position 0 is that prompt and
		// no real group can be chosen.
		boolean groupsEmpty = groups.size() == 0;
		if (groupsEmpty)
			groupNames.add("Выберите группу");

		final int spinnerItemPadding = ViewUtils.dpToPx(5, activity);
		final int finalTextSize = ViewUtils.scaleTextSize((int)textSize);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
				groupNames){
			// Position 0 returns a hidden zero-height view, so the placeholder never appears as a
			// choice in the open list. Other rows pass null instead of convertView, which keeps a
			// recycled zero-height placeholder view from being reused for a real row.
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v;

				// Position 0 is the prompt placeholder, hidden in the dropdown list
				if (position == 0) {
					TextView tv = new TextView(getContext());

					v = tv;
					v.setVisibility(View.GONE);
					tv.setHeight(0);
					v.setVisibility(View.GONE);
				} else {
					v = super.getDropDownView(position, null, parent);

					TextView tv = (TextView) v;
					tv.setBackgroundColor(Color.WHITE);
					ViewUtils.applyTextStyle(tv, activity);

					tv.setPadding(spinnerItemPadding, spinnerItemPadding, tv.getPaddingRight(), spinnerItemPadding);

					ViewUtils.setTextSize(tv, finalTextSize);
				}

				return v;
			}

			// The closed spinner shows the prompt text in translucent black (alpha 0x60) at
			// position 0 and real names in solid black.
			public View getView(int position, View convertView, ViewGroup parent) {
				View viewDraw = super.getView(position, convertView, parent);
				if (viewDraw == null) {
					return convertView;
				}
				TextView tv = (TextView) viewDraw;

				viewDraw.setBackgroundColor(Color.WHITE);
				ViewUtils.applyTextStyle(tv, activity);

				tv.setPadding(spinnerItemPadding, spinnerItemPadding, tv.getPaddingRight(), spinnerItemPadding);

				ViewUtils.setTextSize(tv, finalTextSize);

				boolean isPromptView = position == 0;
				String colorToSet = isPromptView ? "#60000000" : "#000000";

				if (isPromptView) {
					tv.setText("Выберите группу");
				}

				tv.setTextColor(Color.parseColor(colorToSet));

				return tv;
			}
		};

		final LinearLayout chooseGroupLayout = (LinearLayout)dialogLayout.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
		// Hidden at first because delete is the preselected action; the action listener shows it
		// when the move option is checked.
		chooseGroupLayout.setVisibility(View.GONE);

		final RadioButton btnFromList = (RadioButton)dialogLayout.findViewById(R.id.moveFromContactsDialogRbFromList);
		final RadioButton btnOther = (RadioButton)dialogLayout.findViewById(R.id.moveFromContactsDialogRbOther);

		final EditText groupNameEdit = (EditText)dialogLayout.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
		btnOther.setText(StringUtils.getString(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption));

		final RadioButton btnDelete = (RadioButton)dialogLayout.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
		btnDelete.setChecked(true);
		final RadioButton btnMoveToOtherGroup = (RadioButton)dialogLayout.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);

		View.OnClickListener changeActionListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean delete = (btnDelete != null && btnDelete.isChecked());
				chooseGroupLayout.setVisibility(delete ? View.GONE : View.VISIBLE);
			}
		};
		btnDelete.setOnClickListener(changeActionListener);
		btnMoveToOtherGroup.setOnClickListener(changeActionListener);

		ViewUtils.applyTextStyle(groupNameEdit, activity);
		ViewUtils.setTextSize(groupNameEdit, finalTextSize);
		// Touching the field switches the choice to a new group and unlocks editing; returning
		// false leaves the normal touch handling of the EditText intact.
		groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (btnOther != null && !btnOther.isChecked()){
					btnOther.setChecked(true);
				}
				setEditable(groupNameEdit, true);
				return false;
			}
		});
		groupNameEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditable(groupNameEdit, true);
			}
		});

		final ImageButton btnCancel = (ImageButton)dialogLayout.findViewById(R.id.moveFromContactsDialogBtnCancel);
		final ImageButton dialogCaptionBtnClose = (ImageButton)dialogLayout.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);

		// A one-element array lets every listener share a mutable flag. It is set before
		// dismissing so that onDismiss does not send a second -1 result.
		final boolean[] resultReported = {false};
		View.OnClickListener cancelListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				resultReported[0] = true;
				if (listener != null)
					listener.onGroupChosen(-1, null, null);
				if (groupNameEdit != null)
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		};

		btnCancel.setOnClickListener(cancelListener);
		dialogCaptionBtnClose.setOnClickListener(cancelListener);

		final LinearLayout spinnerLayout = (LinearLayout)dialogLayout.findViewById(R.id.moveFromContactsDialogSpinnerLayout);
		final Spinner groupSpinner = (Spinner)dialogLayout.findViewById(R.id.moveFromContactsDialogGroupSpinner);
		groupSpinner.setAdapter(adapter);

		// Lets the arrow image and the whole row open the spinner, not just the spinner itself.
		View.OnClickListener openSpinnerListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (groupSpinner != null){
					groupSpinner.performClick();
					dropdownOpened = true;
				}
			}
		};

		ImageView spinnerDropDownImage = (ImageView)dialogLayout.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);
		if (spinnerDropDownImage != null)
			spinnerDropDownImage.setOnClickListener(openSpinnerListener);
		if (spinnerLayout != null)
			spinnerLayout.setOnClickListener(openSpinnerListener);

		// Target resolution: linkedElement first. If it is not found and there is a valid user,
		// userElement's name and index are used. Otherwise the default group name is used. If
		// userElement is absent from the list, selected is -1 but groupName is set, so the default
		// block below is skipped.
		String groupName = null;
		int selected = -1;

		boolean foundLinkedGroup = false;
		if (linkedElement != null){
			foundLinkedGroup = (selected = indexOfGroup(linkedElement)) >= 0;
		}

		if (!foundLinkedGroup && userId >= 0 && userElement != null){
			groupName = userElement.getName();
			selected = indexOfGroup(userElement);
		}

		if (selected < 0 && groupName == null){
			selected = indexOfGroupName("Мои контакты");
			groupName = "Мои контакты";
		}

		// When groups exist the spinner rests on position 1, the first real group, otherwise on
		// the prompt; the resolved index is applied again just before the dialog is shown.
		int spinnerPosition = 0;
		if (!groupsEmpty){
			groupSpinner.setSelection(selected);
			spinnerPosition = 1;
		}

		groupSpinner.setSelection(spinnerPosition);
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first selection event is skipped
				if (!spinnerPrimed){
					spinnerPrimed = true;
					return;
				}
				// A real pick after the initial callback switches the choice to the list, hides
				// the keyboard and locks the name field.
				if (position >= 0){
					if (btnFromList != null && !btnFromList.isChecked()){
						btnFromList.setChecked(true);
					}
					if (groupNameEdit != null) {
						BaseActivity.hideKeyboard(activity, groupNameEdit);
						setEditable(groupNameEdit, false);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final String finalGroupName = groupName;
		final int finalSelected = selected;

		// selected > 0 means a real group was found, so the list option is checked. The check is
		// posted so that it runs after layout and is not overridden by the layout's own state.
		if (finalSelected > 0){
			btnFromList.post(new Runnable() {
				@Override
				public void run() {
					if (btnFromList != null){
						btnFromList.setChecked(true);
					}
					if (groupSpinner != null)
						groupSpinner.requestFocus();
				}
			});
		} else {
			// The name field gets the resolved name only when it is not already an existing group
			// name; otherwise it gets the default name, with the cursor placed at the end.
			if (finalGroupName != null && !groupNames.contains(finalGroupName))
				groupNameEdit.setText(finalGroupName);
			else
				groupNameEdit.setText("Мои контакты");
			groupNameEdit.setSelection(groupNameEdit.getText().length());
			btnOther.post(new Runnable() {
				@Override
				public void run() {
					if (btnOther != null)
						btnOther.setChecked(true);
				}
			});
		}

		final ImageButton btnOk = (ImageButton)dialogLayout.findViewById(R.id.moveFromContactsDialogBtnOk);
		final Spinner spinnerView = groupSpinner;
		View.OnClickListener okListener = new View.OnClickListener() {
			public void onClick(View view) {
				// Result codes: 0 delete, 1 move, -1 cancel, dismissal, or a target equal to
				// linkedElement. Every path that reports a result then closes the dialog.
				if (btnDelete.isChecked()){
					if (listener != null){
						listener.onGroupChosen(0, null, null);
					}
				} else if (btnMoveToOtherGroup.isChecked()){
					ContactGroup group = null;
					String name = null;
					int resultCode = 1;
					if (btnFromList != null && btnFromList.isChecked()){
						int pos = groupSpinner.getSelectedItemPosition();
						// Position 0 is the null placeholder and the empty-list prompt, so only
						// pos > 0 can yield a group.
						if (pos > 0)
							group = groups.get(pos);
						if (group == null) {
							Toast.makeText(activity, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();
							return;
						}
					} else if (btnOther != null && btnOther.isChecked()){
						name = groupNameEdit != null ? groupNameEdit.getText().toString() : null;
						if (StringUtils.isEmpty(name)) {
							Toast.makeText(activity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
							return;
						}
					}

					// A typed name that matches an existing group is rejected; the empty
					// placeholder string cannot match, because empty names were refused above.
					if (name != null  && groupNames.contains(name)){
						Toast.makeText(activity, "Это название уже занято", Toast.LENGTH_LONG).show();
						return;
					}
					if (group != null && group.hasUser(userId)){
						Toast.makeText(activity, "Пользователь уже в группе", Toast.LENGTH_LONG).show();
						return;
					}

					// Choosing linkedElement itself, for example picking from the list the same
					// group the contact is linked to, is reported as -1 rather than as a move.
					if (linkedElement != null &&
							(linkedElement.equals(group) || linkedElement.getName().equals(name))){
						resultCode = -1;
					}

					if (listener != null)
						listener.onGroupChosen(resultCode, group, name);
				}

				dismissAndClose();
			}

			// Sets the flag before dismissing so that the dismiss listener skips its fallback -1
			// report.
			private void dismissAndClose(){
				resultReported[0] = true;
				if (groupNameEdit != null)
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		};

		btnOk.setOnClickListener(okListener);

		// Reports -1 when the dialog is dismissed without OK or Cancel having reported a result.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (listener != null && !resultReported[0])
					listener.onGroupChosen(-1, null, null);
				if (groupNameEdit != null)
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				// Clears the static reference on every path that closes the dialog, including a
				// back press or a touch outside it.
				dialog = null;
			}
		});

		// Heights are matched after all views are configured and before the window is shown.
		matchHeights(spinnerLayout, groupNameEdit, btnFromList, btnOther);
		if (!groupsEmpty)
			spinnerView.setSelection(selected);
		dialog.show();
	}

	/**
	 * resultCode is 0 to delete, 1 to move and -1 for no change. group is set for a list pick,
	 * name for a typed new name.
	 */
	public interface GroupChooserListener {
		public void onGroupChosen(int resultCode, ContactGroup group, String name);
	}
}
