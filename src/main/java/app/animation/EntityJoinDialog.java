/*
 * Shows one modal dialog that asks the user to confirm joining or leaving the entity given by a
 * URL, with an optional checkbox for the subscription state. The dialog sits in a static field, so
 * each new show() and every button first closes the previous one through dismiss(). show()
 * inflates the layout and gives its four sections nine-patch backgrounds. It then fills the
 * captions, wires OK and the two close buttons, sizes the window and displays it. Only OK reports
 * to the listener, passing the chosen subscription state; the close buttons report nothing.
 */
package app.animation;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.about.FontSettings;
import app.text.StringUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

public class EntityJoinDialog {
	/**
	 * Called only from the OK button, with the checkbox state, or with the initial state if the
	 * checkbox is not found.
	 */
	public interface JoinActionListener {
		public void onSubscriptionChosen(boolean isSubscribe);
	}

	/**
	 * At most one dialog is tracked at a time; a second show() replaces the first.
	 */
	private static Dialog dialog;
	private static float textSize;

	/**
	 * Clears the static reference after dismissing so a later show() does not act on a closed
	 * dialog.
	 */
	public static void dismiss(){
		BaseActivity.dismissDialog(dialog);
		dialog = null;
	}

	public static void show(final androidx.appcompat.app.AppCompatActivity activity,
							String entityUrl,
							boolean needJoin,
							boolean isSubscribedInitial,
							final JoinActionListener listener){
		try {
			// Any dialog already on screen is closed before the arguments are checked, so a
			// rejected call still removes it.
			dismiss();

			if (activity == null || StringUtils.isEmpty(entityUrl)) {
				Logger.warn("BEJOINACTION", "showEntityJoinActionDialog no context or bad user");
				return;
			}

			LayoutInflater inflater = BaseActivity.getInflater(activity);
			final RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);
			dialog = DialogBuilder.create(activity, dialogLayout);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Font size from the settings, converted from sp to pixels; it is applied to the URL
			// line and the checkbox, while the caption keeps the default from applyTextStyle.
			textSize = ViewUtils.spToPx((int) FontSettings.getTextSize());

			LinearLayout dialogTopPart = (LinearLayout) dialogLayout.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
			NinePatchDrawable npd = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
			DrawableHelper.setBackground(dialogTopPart, npd);

			int captionBottomPadding = ViewUtils.dpToPx(15, activity);
			LinearLayout captionLayout = (LinearLayout) dialogLayout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
			npd = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
			DrawableHelper.setBackground(captionLayout, npd);
			captionLayout.setPadding(0, 0, 0, captionBottomPadding);

			int sidePadding = ViewUtils.dpToPx(10, activity);
			LinearLayout middlePart = (LinearLayout) dialogLayout.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
			npd = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
			DrawableHelper.setBackground(middlePart, npd);
			middlePart.setPadding(sidePadding, 0, sidePadding, 0);

			LinearLayout dialogBottomPart = (LinearLayout) dialogLayout.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
			npd = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
			DrawableHelper.setBackground(dialogBottomPart, npd);

			TextView captionText = (TextView) dialogLayout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
			ViewUtils.applyTextStyle(captionText, activity);
			captionText.setSingleLine(true);
			captionText.setEllipsize(TextUtils.TruncateAt.END);
			// needJoin picks the join or the leave caption; the same flag later picks the checkbox
			// wording.
			String caption = needJoin ? "Вступить" : "Покинуть";
			captionText.setText(caption);

			TextView typeCaptionText = (TextView) dialogLayout.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
			ViewUtils.applyTextStyle(typeCaptionText, activity, textSize);
			typeCaptionText.setText(entityUrl);

			LinearLayout subscriptionLayout = (LinearLayout) dialogLayout.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);
			// The row is shown only when the action can change the subscription, which is the same
			// as needJoin != isSubscribedInitial. Joining while unsubscribed offers to subscribe,
			// and leaving while subscribed offers to keep the subscription; needJoin=true with
			// isSubscribedInitial=true hides it.
			boolean showSubscription = (needJoin && !isSubscribedInitial) || (!needJoin && isSubscribedInitial);
			subscriptionLayout.setVisibility(showSubscription ? View.VISIBLE : View.GONE);

			final CheckBox subscriptionCheckBox = (CheckBox) dialogLayout.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
			ViewUtils.applyTextStyle(subscriptionCheckBox, activity);
			ViewUtils.setTextSize(subscriptionCheckBox, textSize);
			subscriptionCheckBox.setText(needJoin ? "Подписаться на канал" : "Оставить подписку на канал");
			// Starting at the current state means a hidden checkbox still reports
			// isSubscribedInitial unchanged when OK is pressed.
			subscriptionCheckBox.setChecked(isSubscribedInitial);

			final ImageButton btnOk = (ImageButton) dialogLayout.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (listener != null) {
						// Fallback value used when the layout has no checkbox.
						boolean isSubscribed = isSubscribedInitial;
						if (subscriptionCheckBox != null)
							isSubscribed = subscriptionCheckBox.isChecked();
						listener.onSubscriptionChosen(isSubscribed);
					}

					dismiss();
				}
			});

			final ImageButton btnCancel = (ImageButton) dialogLayout.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
			final ImageButton dialogCaptionBtnClose = (ImageButton) dialogLayout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);

			// One listener is shared by the Cancel button and the caption close button; it closes
			// the dialog without calling the listener.
			View.OnClickListener cancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			};

			btnCancel.setOnClickListener(cancelListener);
			dialogCaptionBtnClose.setOnClickListener(cancelListener);

			Window window = dialog.getWindow();
			// A transparent window background lets the nine-patch edges of the layout show as the
			// dialog's visible frame.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Sets full width and content height; this is done after setContentView has happened
			// inside DialogBuilder.create.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.show();
		} catch (Exception e){
			Logger.logException(e);
			Logger.warn("BEJOINACTION", "showEntityJoinActionDialog exception");
		}
	}
}
