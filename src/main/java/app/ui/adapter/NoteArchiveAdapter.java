package app.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import ru.talvovan.app_288000040891.BaseActivity;

import ru.talvovan.app_288000040891.R;

/**
 * Адаптер списка заметок из архива.
 */
public class NoteArchiveAdapter extends ArrayAdapter {

    /**
     * Ссылки на компоненты view - контейнера для быстрого доступа.
     */
    public static final class NoteViewHolder {

        TextView dateText;
        TextView captionText;
        ImageView dropButton;
        TextView bodyText;
        LinearLayout contentLayout;
        LinearLayout mainLayout;
    }

    /**
     * Отображаемые заметки.
     */
    private List<NoteItem> notes;
    /**
     * Обработчик нажатия на view - контейнер.
     */
    private View.OnClickListener clickListener;
    /**
     * Родительская активити.
     */
    private final Activity activity;

    /**
     * Конструктор
     * @param activity родительская активити.
     * @param notes отображаемые заметки.
     * @param clickListener обработчик нажатия на view - контейнер.
     */
    public NoteArchiveAdapter(Activity activity, List<NoteItem> notes, View.OnClickListener clickListener) {
        super(activity, R.layout.note_archive_item_layout);
        this.activity = activity;
        this.clickListener = clickListener;
        this.notes = notes;
    }

    /**
     * Установка значения в текстовое поле в виде строки "подпись: значение".
     *
     * @param textView текстовое поле.
     * @param marker подпись поля заметки.
     * @param text содержание текстового поля заметки.
     * @param deflt дефолтное значение текстового поля заметки.
     */
    private void setLabeledText(TextView textView, String marker, String text, String deflt) {
        // Null and empty text both fall back to the default. Example: marker "Имя" with empty text
        // gives "Имя: <не задано>".
        if (textView != null) {
            StringBuilder sb = new StringBuilder(marker);
            sb.append(": ");
            if (text != null && text.length() != 0) {
                sb.append(text);
            } else {
                sb.append(deflt);
            }
            textView.setText(sb.toString());
        }
    }

    /**
     * Разрешены ли все элементы.
     *
     * @see android.widget.ArrayAdapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        // With false, the list asks isEnabled for each position instead of assuming every row is
        // enabled.
        return false;
    }

    /**
     * Получение размера списка.
     *
     * @return размер списка.
     *
     * @see android.widget.BaseAdapter#getCount()
     */
    @Override
    public int getCount() {
        // notes must not be null here.
        return notes.size();
    }

    /**
     * Получение объекта списка по индексу.
     *
     * @param i индекс элемента.
     *
     * @return вытаскиваемый объект.
     *
     * @see android.widget.BaseAdapter#getItem(int)
     */
    @Override
    public Object getItem(int i) {
        return notes.get(i);
    }

    /**
     * Получение view - контейнера.
     *
     * @param position позиция элемента в списке.
     * @param convertView переиспользуемый view.
     * @param parent родительский список.
     *
     * @return созданный контейнер view.
     *
     * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null item returns the recycled view unchanged, which may be null.
        NoteItem item = (NoteItem)getItem(position);
        if (item == null)
            return convertView;

        NoteViewHolder holder;

        if (convertView == null) { // Инициализация холдера компонентами

            // convertView is replaced by the new view, so the same variable is returned at the
            // end.
            convertView = BaseActivity.getInflater(activity).inflate(R.layout.note_archive_item_layout, parent, false);

            TextView dateText = (TextView)convertView.findViewById(R.id.noteArchiveItemDate);
            TextView captionText = (TextView)convertView.findViewById(R.id.noteArchiveItemCaption);
            TextView bodyText = (TextView)convertView.findViewById(R.id.noteArchiveItemText);
            ImageView dropButton = (ImageView)convertView.findViewById(R.id.noteArchiveItemDropBtn);
            LinearLayout contentLayout = (LinearLayout)convertView.findViewById(R.id.noteArchiveItemContentLayout);
            LinearLayout mainLayout = (LinearLayout)convertView.findViewById(R.id.noteArchiveItemMainLayout);

            holder = new NoteViewHolder();
            holder.dateText = dateText;
            holder.captionText = captionText;
            holder.bodyText = bodyText;
            holder.dropButton = dropButton;
            holder.contentLayout = contentLayout;
            holder.mainLayout = mainLayout;

            convertView.setTag(holder);

        } else { // Повторное использование холдера
            holder = (NoteViewHolder)convertView.getTag();
        }

        // The resource must be a nine-patch, or this cast throws ClassCastException. It is fetched
        // again on every bind.
        NinePatchDrawable ninePatch = (NinePatchDrawable) ResourceUtils.getDrawable(
                activity, R.drawable.msg_bg_in);
        DrawableHelper.setBackground(holder.mainLayout, ninePatch);

        ViewUtils.applyTextStyle(holder.dateText, activity);
        ViewUtils.applyTextStyle(holder.captionText, activity);
        ViewUtils.applyTextStyle(holder.bodyText, activity);

        // dateText, dropButton, contentLayout and mainLayout are used without null checks, so the
        // layout must contain all of them.
        holder.dateText.setText(item.getDate());

        Drawable arrowDrop = ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f");

        holder.dropButton.setImageDrawable(arrowDrop);

        setLabeledText(holder.captionText, "Имя", item.name, "<не задано>");

        setLabeledText(holder.bodyText, "Текст", item.text, "<не задан>");

        // The body is collapsed on every bind, so a recycled view never keeps an expanded note
        // from an earlier row.
        holder.contentLayout.setVisibility(View.GONE);

        // The listener receives only the button view, and no item tag is set on it here.
        if(clickListener!=null)
            holder.dropButton.setOnClickListener(clickListener);

        return convertView;
    }
}
