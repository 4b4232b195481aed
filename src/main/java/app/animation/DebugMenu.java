package app.animation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * The hidden developer menu: first a dialog asks for the access code, which the caller's
 * validator checks; only an accepted code (2) opens the list of choices, whose index goes to the
 * caller's handler. A blank code (0) or a wrong one (1) keeps the code dialog open with a hint.
 */
public class DebugMenu {
    /** The choices of the menu, by index: 0 opens the font test. */
    static final String[] CHOICES = {"Тест шрифтов"};

    public interface InputValidator {
        /**
         * 0 for blank input, 1 for a wrong code, 2 for the right one.
         */
        int validate(String input);
    }

    public interface ChoiceHandler {
        void onChoice(int choice);
    }

    public static void show(final Activity activity, final InputValidator validator, final ChoiceHandler handler) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final EditText codeEdit = new EditText(activity);
        codeEdit.setSingleLine(true);
        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final AlertDialog codeDialog = new AlertDialog.Builder(activity)
                .setTitle("Код доступа")
                .setView(codeEdit)
                .setPositiveButton("OK", null)
                .setNegativeButton("Отмена", null)
                .create();
        codeDialog.show();
        // Set after show so a wrong code does not close the dialog.
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int result = validator.validate(codeEdit.getText().toString());
                if (result == 2) {
                    codeDialog.dismiss();
                    showChoices(activity, handler);
                } else {
                    Toast.makeText(activity, result == 0 ? "Введите код" : "Неверный код", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private static void showChoices(Activity activity, final ChoiceHandler handler) {
        new AlertDialog.Builder(activity)
                .setTitle("Меню разработчика")
                .setItems(CHOICES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (handler != null) {
                            handler.onChoice(which);
                        }
                    }
                })
                .setNegativeButton("Закрыть", null)
                .show();
    }
}
