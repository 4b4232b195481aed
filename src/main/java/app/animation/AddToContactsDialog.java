/*
 * Builds and shows a modal dialog that lets the user put a contact into a contact group, either by
 * picking an existing group from a spinner or by typing a new group name, and reports the choice
 * through a ResultCallback. showAddToContactsDialog drives everything: it calls loadGroups to fill
 * the shared static groups list, builds spinner labels from it, wires the radio buttons, editor
 * and spinner so that using one control switches the radio choice, and picks the initial selection
 * with indexOfContact and indexOfGroup. The static dialog, groups and selection flags are shared
 * by all calls, so only one dialog is live at a time and a new call dismisses the previous one.
 * The OK button validates the input, the close and cancel buttons report result code 1, and a
 * plain dismiss reports code 1 through the dismiss listener.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.about.FontSettings;
import model.Element;
import model.Element.ContactGroup;
import app.contacts.ContactList;
import app.element.ElementFactory;
import app.text.StringUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

public class AddToContactsDialog
{
    /**
     * The single live dialog; each show or close path dismisses it and sets it back to null.
     */
    static private Dialog dialog = null;
    /**
     * Spinner backing list shared with the OK handler and the index lookups; after loadGroups,
     * position 0 holds null for the prompt row and real groups start at 1.
     */
    static private ArrayList<ContactGroup> groups = new ArrayList<>();
    /**
     * Set when the user opens the spinner through the layout or arrow image; reset on every new
     * dialog.
     */
    static private boolean spinnerTouched = false;
    /**
     * Lets the item-selected listener ignore the first selection event, which the spinner delivers
     * for the selection made in code rather than by the user.
     */
    static private boolean initialSelectionDone = false;

    /**
     * Font size read from FontSettings each time the dialog opens; it is reused for the caption.
     */
    static private float textSize = 0;


    /**
     * Receives returnCode 0 when the user accepts and 1 on cancel, close, dismiss or a move into
     * the source group, plus either the chosen existing group or the typed name.
     */
    public interface ResultCallback
    {
        public void onResult(int returnCode, ContactGroup group, String groupName);
    }



    /**
     * Rebuilds groups from the store: it skips null, hidden and system elements, renames the
     * type-1 element to a fixed caption, casts each remaining element to ContactGroup, sorts them
     * by name and then inserts the null prompt entry.
     */
    static public void loadGroups()
    {
        groups.clear();

        ContactList contactStore = ElementFactory.getContactList(-1);
        ArrayList<Element> storeContacts = new ArrayList<Element>();
        contactStore.fill(storeContacts);
        Iterator<Element> contactIterator = storeContacts.iterator();
        if (contactIterator != null) {
            while (contactIterator.hasNext()) {
                Element contact = contactIterator.next();
                if (contact != null && !contact.isHidden() && !contact.isSystem()) {
                    // The caption is assigned to the element itself, so the new name is in place
                    // before the sort and is what the spinner shows.
                    if (contact.getType() == 1) {
                        contact.setName("Прочие контакты");
                    }
                    groups.add((ContactGroup) contact);
                }
            }
        }

        // Sorting must come before the insert at 0, otherwise the null prompt entry would be
        // sorted with the named groups.
        Collections.sort(groups, Element.nameComparator());
        // position 0 is reserved for the "choose a group" prompt
        groups.add(0, null);
    }



    /**
     * Returns the spinner position of the first group whose channel equals the contact or whose
     * name equals the contact's name. It returns 0 for a null contact or an empty list and -1 when
     * nothing matches. Example: for groups [null, "A", "B"] and a contact named "B", it skips the
     * null at 0, fails on "A" and returns 2.
     */
    static public int indexOfContact(Element contact)
    {
        if (contact == null) {
            return 0;
        }

        if (groups.size() == 0) {
            return 0;
        }

        int result = -1;

        for (int i = 0; i < groups.size(); i++) {
            Element listedContact = groups.get(i);
            if (listedContact == null || !(listedContact instanceof ContactGroup)) {
                continue;
            }
            ContactGroup group = (ContactGroup) listedContact;
            // && binds tighter than ||, so the test is a channel match or a name match, and the
            // channel part is only tried when channel is non-null.
            if (group.channel != null && group.channel.equals(contact) || group.getName().equals(contact.getName())) {
                result = i;
                break;
            }
        }

        return result;
    }



    /**
     * Same lookup as indexOfContact but by group name only: 0 for a null name or an empty list,
     * the first matching position, or -1.
     */
    static public int indexOfGroup(String groupName)
    {
        if (groupName == null) {
            return 0;
        }

        if (groups.size() == 0) {
            return 0;
        }

        int result = -1;

        for (int i = 0; i < groups.size(); i++) {
            Element listedContact = groups.get(i);
            if (listedContact == null || !(listedContact instanceof ContactGroup)) {
                continue;
            }
            ContactGroup group = (ContactGroup) listedContact;
            if (group.getName().equals(groupName)) {
                result = i;
                break;
            }
        }

        return result;
    }



    /**
     * Gives the two radio buttons and the name editor the same height as the spinner row so that
     * the two choice rows line up.
     */
    static public void matchRowHeights(LinearLayout spinnerLayout, EditText groupNameEdit, RadioButton rbFromList, RadioButton rbOther)
    {
        if (spinnerLayout == null || groupNameEdit == null || rbFromList == null || rbOther == null) {
            return;
        }

        // Measuring with UNSPECIFIED specs reports the layout's natural height, which is needed
        // because this runs before the dialog has been laid out.
        spinnerLayout.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        int height = spinnerLayout.getMeasuredHeight();

        rbOther.setHeight(height);
        rbFromList.setHeight(height);
        groupNameEdit.setHeight(height);

    }




    /**
     * Turns the editor on or off for input without disabling it, so it still gets the touch that
     * re-enables it.
     */
    static public void setEditEnabled(EditText editor, boolean enable)
    {
        if (editor == null) {
            return;
        }
        editor.setCursorVisible(enable);
        editor.setFocusable(enable);
        editor.setFocusableInTouchMode(enable);
        editor.setClickable(enable);
    }



    /**
     * Builds the dialog from the layout, styles its parts, wires the controls, chooses the initial
     * group and shows it. Order matters: loadGroups must run before the labels and index lookups,
     * and the dismiss listener is set before show.
     */
    static public void showAddToContactsDialog(final BaseActivity parentActivity, final int selectedContactType, final Element selectedContact, final Element sourceGroup, final ResultCallback callback, final int stringType) // stringType = 0 - добавить, 1 - перенести
    {
        // Dismisses any dialog still open from an earlier call and clears the per-dialog flags,
        // because they are static and shared between calls.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        spinnerTouched = false;
        initialSelectionDone = false;


        RelativeLayout view = (RelativeLayout) BaseActivity.getInflater(parentActivity).inflate(R.layout.add_to_contacts_dialog_layout, null);

        dialog = DialogBuilder.create(parentActivity, view);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A fully transparent window background, so only the nine-patch part backgrounds are
        // drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));


        textSize = FontSettings.getTextSize();
        // The scaled pixel size is used for the list rows, error text and editor, while the
        // caption gets the unscaled textSize.
        final int textSizePx = ViewUtils.scaleTextSize((int) textSize);


        LinearLayout topPartLayout = (LinearLayout) view.findViewById(R.id.addToContactsDialogTopPart);
        NinePatchDrawable topPartDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(parentActivity, R.mipmap.login_top);
        DrawableHelper.setBackground(topPartLayout, topPartDrawable);

        int topLayoutPadding = ViewUtils.dpToPx(15, parentActivity);
        LinearLayout captionLayout = (LinearLayout) view.findViewById(R.id.addToContactsDialogCaptionLayout);
        NinePatchDrawable contentTopDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(parentActivity, R.mipmap.login_top_content);
        DrawableHelper.setBackground(captionLayout, contentTopDrawable);
        captionLayout.setPadding(0, 0, 0, topLayoutPadding);


        int middlePartPadding = ViewUtils.dpToPx(10, parentActivity);

        LinearLayout middlePartLayout = (LinearLayout) view.findViewById(R.id.addToContactsDialogMiddlePart);

        NinePatchDrawable contentMiddleDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(parentActivity, R.mipmap.login_bottom_content);
        DrawableHelper.setBackground(middlePartLayout, contentMiddleDrawable);

        middlePartLayout.setPadding(middlePartPadding, 0, middlePartPadding, 0);

        LinearLayout bottomPartLayout = (LinearLayout) view.findViewById(R.id.addToContactsDialogBottomPart);
        NinePatchDrawable bottomPartDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(parentActivity, R.mipmap.login_bottom);
        DrawableHelper.setBackground(bottomPartLayout, bottomPartDrawable);



        TextView captionText = (TextView) view.findViewById(R.id.addToContactsDialogCaptionText);
        ViewUtils.applyTextStyle(captionText, parentActivity);
        ViewUtils.setTextSize(captionText, textSize);
        captionText.setText(stringType == 0 ? "Добавить в группу контактов" : "Переместить в группу контактов");


        // Labels are built in the same order as groups so that a spinner position maps directly to
        // groups.get(position); the null prompt entry becomes an empty label.
        loadGroups();
        final ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            Element contact = groups.get(i);
            strings.add(contact != null ? contact.getName() : "");
        }
        // addedEmpty is set only when groups has no entries at all; it then makes the prompt the
        // sole label and forces selection 0 later on.
        boolean addedEmpty = false;
        if (groups.size() == 0) {
            strings.add("Выберите группу");
            addedEmpty = true;
        }

        final int listItemPadding = ViewUtils.dpToPx(5, parentActivity);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(parentActivity, android.R.layout.simple_spinner_item, strings) {

            // Position 0 is returned as a zero-height view with visibility GONE, so the prompt
            // never appears as a choice in the open drop-down list.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                boolean isEmptyPosition = (position == 0);
                View v;
                if (isEmptyPosition) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    v.setVisibility(View.GONE);
                    tv.setHeight(0);
                    v.setVisibility(View.GONE);
                } else {
                    v = super.getDropDownView(position, null, parent);
                    TextView tv = (TextView) v;
                    v.setBackgroundColor(0xFFFFFFFF);
                    ViewUtils.applyTextStyle(tv, parentActivity);
                    // Left, top and bottom padding are replaced and the view's own right padding
                    // is kept; the same padding is applied in getView.
                    tv.setPadding(listItemPadding, listItemPadding, (int) tv.getPaddingRight(), listItemPadding);
                    ViewUtils.setTextSize(tv, textSizePx);
                }
                return v;
            }


            // The closed spinner shows the prompt text in translucent black (alpha 0x60) when
            // position 0 is selected, and the group name in solid black otherwise.
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                if (view == null) {
                    return convertView;
                }

                TextView tv = (TextView) view;
                view.setBackgroundColor(0xFFFFFFFF);
                ViewUtils.applyTextStyle(tv, parentActivity);
                tv.setPadding(listItemPadding, listItemPadding, (int) (tv.getPaddingRight()), listItemPadding);
                ViewUtils.setTextSize(tv, textSizePx);

                boolean isEmptyPosition = (position == 0);
                String color = isEmptyPosition ? "#60000000" : "#000000";
                if (isEmptyPosition) {
                    tv.setText("Выберите группу");
                }
                tv.setTextColor(Color.parseColor(color));

                return view;
            }
        };

        final RadioButton rbFromList = (RadioButton) view.findViewById(R.id.addToContactsDialogRbFromList);
        final RadioButton rbOther = (RadioButton) view.findViewById(R.id.addToContactsDialogRbOther);

        final LinearLayout errorLayout = (LinearLayout) view.findViewById(R.id.addToContactsDialogErrorLayout);
        final TextView errorCaption = (TextView) view.findViewById(R.id.addToContactsDialogErrorCaption);
        ViewUtils.applyTextStyle(errorCaption, parentActivity);
        ViewUtils.setTextSize(errorCaption, textSizePx);
        errorLayout.setVisibility(View.GONE);


        final EditText groupNameEdit = (EditText) view.findViewById(R.id.addToContactsDialogGroupNameEdit);
        ViewUtils.applyTextStyle(groupNameEdit, parentActivity);
        ViewUtils.setTextSize(groupNameEdit, textSizePx);

        // Touching the editor switches the choice to a typed name, hides any error and re-enables
        // input.
        groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (rbOther != null && (!rbOther.isChecked())) {
                    showError(false, errorLayout, errorCaption, "");
                    rbOther.setChecked(true);
                }
                setEditEnabled(groupNameEdit, true);
                // Returning false lets the editor still handle the touch itself, so focus and the
                // cursor move as usual.
                return false;
            }
        });


        groupNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbOther != null && (!rbOther.isChecked())) {
                    showError(false, errorLayout, errorCaption, "");
                    rbOther.setChecked(true);
                }
                setEditEnabled(groupNameEdit, true);
            }
        });


        // Any edit of the name clears a shown error.
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                showError(false, errorLayout, errorCaption, "");
            }
        });


        final LinearLayout spinnerLayout = (LinearLayout) view.findViewById(R.id.addToContactsDialogSpinnerLayout);

        final Spinner groupSpinner = (Spinner) view.findViewById(R.id.addToContactsDialogGroupSpinner);
        groupSpinner.setAdapter(adapter);

        // Forwards taps on the surrounding layout and the arrow image to the spinner so that the
        // whole row opens the list.
        View.OnClickListener spinnerClickListener = new  View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (groupSpinner != null) {
                    groupSpinner.performClick();
                    spinnerTouched = true;
                }
            }
        };

        ImageView dropdownImage = (ImageView) view.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
        if (dropdownImage != null) {
            dropdownImage.setOnClickListener(spinnerClickListener);
        }

        if (spinnerLayout != null) {
            spinnerLayout.setOnClickListener(spinnerClickListener);
        }


        ImageButton buttonOk = (ImageButton) view.findViewById(R.id.addToContactsDialogBtnOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects either an existing group (when the list option is checked) or a typed
                // name (when the other option is checked); each has its own empty-input error.
                ContactGroup okGroup = null;
                String okGroupName = null;
                if (rbFromList != null && rbFromList.isChecked()) {
                    int position = groupSpinner.getSelectedItemPosition();
                    if (position > 0) {  // 0 - напоминательное сообщение, реальные строки начинаются с 1
                        okGroup = (ContactGroup) groups.get(position);
                    }
                    if (okGroup == null) {
                        showError(true, errorLayout, errorCaption, "Необходимо выбрать группу");
                        return;
                    }
                } else if (rbOther != null && rbOther.isChecked()) {
                    okGroupName = groupNameEdit != null ? groupNameEdit.getText().toString() : null;
                    if (StringUtils.isEmpty(okGroupName)) {
                        showError(true, errorLayout, errorCaption, "Необходимо ввести название группы");
                        return;
                    }
                }

                // Only in add mode, a typed name equal to an existing label is rejected; an empty
                // name is rejected before this point.
                if (stringType == 0 && okGroupName != null && okGroupName.length() > 0 && strings.contains(okGroupName)) {
                    showError(true, errorLayout, errorCaption, "Это название уже занято");
                    return;
                }

                // Rejects a chosen group that already holds a user of the given contact type.
                if (okGroup != null && okGroup.hasUser(selectedContactType)) {
                    showError(true, errorLayout, errorCaption, "Пользователь уже в группе");
                    return;
                }

                // In move mode, choosing the source group, by equality or by name, is reported as
                // code 1 rather than 0.
                boolean userCancel = false;
                if (stringType == 1) {
                    if (sourceGroup != null && (sourceGroup.equals(okGroup) || sourceGroup.getName().equals(okGroupName))) {
                        userCancel = true;
                    }
                }

                if (callback != null) {
                    callback.onResult(userCancel ? 1 : 0, okGroup, okGroupName);
                }

                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(parentActivity, groupNameEdit);
                }

                // The dismiss listener is cleared first so that dismissing here does not send a
                // second cancel result after the one just sent.
                if (dialog != null) {
                    dialog.setOnDismissListener(null);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // With no groups, the list option and spinner are disabled, leaving only the typed-name
        // option.
        if (groups.size() == 0) {
            rbFromList.setEnabled(false);
            groupSpinner.setEnabled(false);
        }


        // Shared by the cancel button and the caption close button: it reports code 1 with no
        // group or name, hides the keyboard and dismisses without firing the dismiss listener.
        View.OnClickListener buttonCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onResult(1, null, null);
                }
                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(parentActivity, groupNameEdit);
                }
                if (dialog != null) {
                    dialog.setOnDismissListener(null);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        ImageButton buttonCancel = (ImageButton) view.findViewById(R.id.addToContactsDialogBtnCancel);
        buttonCancel.setOnClickListener(buttonCloseListener);

        ImageButton captionButton = (ImageButton) view.findViewById(R.id.addToContactsDialogCaptionBtnClose);
        captionButton.setOnClickListener(buttonCloseListener);


        // Initial spinner position: in add mode the source group comes first; failing that, the
        // selected contact's name is used as the initial name.
        int index = -1;
        boolean sourceGroupFound = false;
        if (stringType == 0 && sourceGroup != null) {
            index = indexOfContact(sourceGroup);
            if (index >= 0) {
                sourceGroupFound = true;
            }
        }
        String initialGroupName = null;
        if (!sourceGroupFound && selectedContactType >= 0 && selectedContact != null) {
            initialGroupName = selectedContact.getName();
            index = indexOfContact(selectedContact);
        }
        // If neither lookup gave an index or a name, the default group name is used for both the
        // lookup and the editor text.
        if (index < 0 && initialGroupName == null) {
            index = indexOfGroup("Мои контакты");
            initialGroupName = "Мои контакты";
        }

        if (addedEmpty) {
            groupSpinner.setSelection(0);
        } else {
            groupSpinner.setSelection(index);
            groupSpinner.setSelection(1);
        }
        // Once past the initial event, any user selection switches to the list option, clears the
        // error, hides the keyboard and disables the editor.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!initialSelectionDone) {
                    initialSelectionDone = true;
                    return;
                }

                showError(false, errorLayout, errorCaption, "");
                if (position >= 0) {
                    if (rbFromList != null) {
                        if (!rbFromList.isChecked()) {
                            showError(false, errorLayout, errorCaption, "");
                            rbFromList.setChecked(true);
                        }
                    }
                    if (groupNameEdit != null) {
                        BaseActivity.hideKeyboard(parentActivity, groupNameEdit);
                        setEditEnabled(groupNameEdit, false);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showError(false, errorLayout, errorCaption, "");
            }
        });


        // A position above 0 is a real group, so the list option is checked. This and the other
        // branch are posted so they run after the view is attached, which is after show.
        if (index > 0) {
            rbFromList.post(new Runnable() {
                @Override
                public void run() {
                    if (rbFromList != null) {
                        rbFromList.setChecked(true);
                    }
                    if (groupSpinner != null) {
                        groupSpinner.requestFocus();
                    }
                }
            });
        } else {
            // When the initial name is not already a group label, it is put in the editor;
            // otherwise the default group name is used. The cursor is then placed at the end of
            // the text.
            if (initialGroupName != null && (!strings.contains(initialGroupName))) {
                groupNameEdit.setText(initialGroupName);
            } else {
                groupNameEdit.setText("Мои контакты");
            }
            groupNameEdit.setSelection(groupNameEdit.getText().length());
            rbOther.post(new Runnable() {
                @Override
                public void run() {
                    rbOther.setChecked(true);
                }
            });
        }


        // Covers dismissal by back press or touch outside: it reports code 1 and hides the
        // keyboard. The explicit buttons clear this listener before they dismiss.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (callback != null) {
                    callback.onResult(1, null, null);
                }
                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(parentActivity, groupNameEdit);
                }
            }
        });


        // Runs after all views are styled so that the measured spinner height reflects the final
        // text size and padding.
        matchRowHeights(spinnerLayout, groupNameEdit, rbFromList, rbOther);


        // The computed index is applied again as the last selection before the dialog is shown.
        if (!addedEmpty) {
            groupSpinner.setSelection(index);
        }


        dialog.show();
    }



    /**
     * Shows or hides the error row; the caption text is always replaced, including with an empty
     * string when hiding, and a null argument makes it do nothing.
     */
    static public void showError(boolean showError, LinearLayout errorLayout, TextView errorCaption, String error)
    {
        if (errorLayout == null || errorCaption == null || error == null) {
            return;
        }

        errorCaption.setText(error);
        errorLayout.setVisibility(showError ? View.VISIBLE : View.GONE);
    }


}
