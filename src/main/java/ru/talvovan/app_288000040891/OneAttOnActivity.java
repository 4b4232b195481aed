/*
 * Edits an attachment state, made of an integer value and a comment, for one object named by the
 * "oosubtype" and "objectID" intent extras. onCreate binds the text field, three radio buttons and
 * three images to an AttachmentController, loads the stored entry from AttachmentSettings and
 * spaces the radios before showing the view. A stored entry is a number, a ';' and an escaped
 * comment, and saveValue pushes it into the controller. The set and cancel buttons call save or
 * cancel on the controller and finish the screen, while message 66 for the same subtype reloads
 * the stored value.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import settings.AttachmentSettings;

import app.text.StringUtils;

import app.core.MessageCodes;

import app.animation.AttachmentController;
import app.animation.BundleUtils;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener {

	private AttachmentController attachmentController;
	private LinearLayout imagesLayout;
	private RadioButton simpleRadio, importantRadio, doNotForgetRadio;
	private ImageView simpleImage, importantImage, doNotForgetImage;
	private AttachmentSettings.Storage attachmentSettings;

	/**
	 * Both stay 0 when the intent lacks the extras; objectId is also the settings key.
	 */
	private int attachmentSubtype, objectId;

	private void adjustRadioMargins() {
		if (imagesLayout != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imagesLayout.getLayoutParams();

			int heightSpec = ViewGroup.LayoutParams.WRAP_CONTENT;
			int widthSpec = ViewGroup.LayoutParams.WRAP_CONTENT;

			imagesLayout.measure(widthSpec, heightSpec);

			int height = imagesLayout.getMeasuredHeight();
			int total_height = 0;
			total_height += measureViewHeight(simpleRadio);
			total_height += measureViewHeight(importantRadio);
			total_height += measureViewHeight(doNotForgetRadio);
			// The leftover height is split into sixths, and abs keeps the margin non-negative when
			// the radios are taller than the layout. Example: layout 300 and radios 60 each give
			// 120/6 = 20, used above each radio and below the last.
			int spaceHeight = (height - total_height);
			int margin = Math.abs(spaceHeight / 6);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) simpleRadio.getLayoutParams();
			params.setMargins(0, margin, 0, 0);
			simpleRadio.setLayoutParams(params);

			params = (LinearLayout.LayoutParams) importantRadio.getLayoutParams();
			params.setMargins(0, margin, 0, 0);
			importantRadio.setLayoutParams(params);

			params = (LinearLayout.LayoutParams) doNotForgetRadio.getLayoutParams();
			params.setMargins(0, margin, 0, margin);
			doNotForgetRadio.setLayoutParams(params);
		}
	}

	/**
	 * Returns 0 for a missing view so the sum in adjustRadioMargins still adds up.
	 */
	private int measureViewHeight(View view) {
		if (view != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			(view).measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			return view.getMeasuredHeight();
		} else {
			return 0;
		}
	}

	private void loadSavedValue() {
		if (attachmentSettings == null)
			return;
		// A missing entry reads as "", which parses to value 0 and clears the controller state.
		String data = attachmentSettings.read(String.valueOf(objectId), "");
		StringUtils.Tokenizer parts = new StringUtils.Tokenizer(data);
		// Example: "2;call back" gives value 2 and the unescaped comment "call back"; a non-number
		// before the ';' falls back to 0.
		int value = StringUtils.parseIntOr(parts.nextToken(DATA_DIVIDER), 0);
		String comment = StringUtils.unescape(parts.rest());
		saveValue(value, comment);
	}

	private void saveValue(int value, String comment) {
		int v = attachmentSubtype;
		// Non-positive values reset the controller to 0 with an empty comment, dropping any
		// comment that was read.
		if (value > 0)
			attachmentController.setState(v, objectId, value, comment, false);
		else
			attachmentController.setState(v, objectId, 0, "", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		View view = BaseActivity.getInflater(this).inflate(R.layout.activity_one_atton,
				null);

		attachmentController = new AttachmentController(this);

		imagesLayout = (LinearLayout) view.findViewById(R.id.oneAttOnActImages);

		EditText attenText = (EditText) view.findViewById(R.id.oneAttOnActText);
		simpleRadio = (RadioButton) view.findViewById(R.id.oneAttOnActRadioBtnSimple);
		importantRadio = (RadioButton) view.findViewById(R.id.oneAttOnActRadioBtnImportant);
		doNotForgetRadio = (RadioButton) view.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);
		simpleImage = (ImageView) view.findViewById(R.id.oneAttOnActSimpleImg);
		importantImage = (ImageView) view.findViewById(R.id.oneAttOnActImportantImg);
		doNotForgetImage = (ImageView) view.findViewById(R.id.oneAttOnActDoNotForgetImg4);

		attachmentController.bindViews(attenText, simpleRadio, importantRadio, doNotForgetRadio, simpleImage, importantImage,
				doNotForgetImage);

		bindButton(view, R.id.oneAttOnActBtnSet);
		bindButton(view, R.id.oneAttOnActBtnCancel);

		attachmentSubtype = 0;
		objectId = 0;
		Intent intent = getIntent();
		if (intent != null) {
			attachmentSubtype = BundleUtils.getInt(intent, "oosubtype", 0);
			objectId = BundleUtils.getInt(intent, "objectID", 0);
			// Without an intent attachmentSettings stays null, and loadSavedValue then does
			// nothing.
			attachmentSettings = AttachmentSettings.forSubtype(MessageCodes.subtype(3, attachmentSubtype));
		}

		// Runs before adjustRadioMargins and before setContentView, so measuring happens on the
		// view before it is attached.
		loadSavedValue();
		adjustRadioMargins();

		setContentView(view);
	}

	@Override
	public String getLogTag() {
		return String.format("OneAttOnActivity\u003eattenOnSubtype=%d;objectID=%d",
				attachmentSubtype, objectId);
	}

	private void bindButton(View view, int id) {
		Button btn = (Button) view.findViewById(id);
		if (btn != null)
			btn.setOnClickListener(this);
	}

	private static final char DATA_DIVIDER = ';';

	@Override
	public void updateTitle() {
		super.updateTitle();

		String titleStr = "\u041f\u043e\u043c\u0435\u0442\u043a\u0430";
		setActionBarTitle(titleStr);
		refreshOptionsMenu();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) return true;
		boolean retVal = false;
		// Only message 66 whose arg1 equals this screen's subtype triggers a reload; the method
		// still returns false.
		if (msg.what == 66) {
			if (msg.arg1 == attachmentSubtype)
				loadSavedValue();
		}
		return retVal;
	}

	@Override
	public void onClick(View view) {
		// Other views return early so the screen stays open; both buttons finish it after their
		// controller call.
		switch (view.getId()) {
			case R.id.oneAttOnActBtnCancel:
				attachmentController.cancel();
				break;
			case R.id.oneAttOnActBtnSet:
				attachmentController.save();
				break;
			default:
				return;
		}
		this.finish();
	}

}
