/*
 * Builds rows for a list of service applications. getView inflates the row layout only when no
 * view is passed in for reuse, stores its child views in an ApplicationViewHolder set as the
 * view's tag, and attaches the item and icon click listeners at that point. bindView then fills
 * the holder from an ApplicationItem on every call, whether the view is new or reused. A row is
 * either a "more" row, which shows only a rounded button label, or a regular row with an icon, a
 * name and an optional parent name. An item's icon comes from its own element when it has one;
 * otherwise it comes from the shared iconCache by the item's icon key, and newly loaded cacheable
 * icons are written back into iconCache and iconKeys under a lock on each map.
 */
package app.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.about.FontSettings;
import model.Element;
import app.element.ElementFactory;
import app.text.StringUtils;
import ru.talvovan.app_288000040891.BaseActivity;

import ru.talvovan.app_288000040891.R;

/**
 * Адаптер списка сервисных приложений.
 */
public class ApplicationListAdapter extends BaseLayoutAdapter {

    /**
     * Ссылки на компоненты view - контейнера для быстрого доступа.
     */
    public static final class ApplicationViewHolder
    {
        /**
         * Any of these references is null when the inflated layout has no view with the matching
         * id, and bindView checks each one before use.
         */
        ImageView iconImage;
        LinearLayout moreLayout;
        TextView moreText;
        LinearLayout textLayout;
        TextView nameText;
        TextView parentNameText;
        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;
    }

    // Adapter fields
    /**
     * Родительская активити.
     */
    private final Activity activity;
    /**
     * Отображаемые сервисные приложения.
     */
    private List<ApplicationItem> applications;
    /**
     * Обработчики нажатий.
     */
    View.OnClickListener itemClickListener;
    /**
     * Both listeners are attached only when a row view is first created. bindView tags the click
     * layout and the icon with the current ApplicationItem, so a handler can read the tapped item
     * from the view it receives.
     */
    View.OnClickListener iconClickListener;
    /**
     * Кеши изображений.
     */
    private HashMap<String, Drawable> iconCache;
    /**
     * Either map may be null. Every read and write here synchronizes on the map object itself, so
     * any other code that uses the same maps must lock the same object for these locks to have
     * effect.
     */
    private HashMap<Element, String> iconKeys;

    /**
     * Конструктор.
     * @param activity родительская активити.
     * @param applications отображаемые сервисные приложения.
     * @param itemClickListener обработчик нажатия на элемент.
     * @param iconClickListener обработчик нажатия на иконку.
     * @param iconCache кеш изображений по ключу.
     * @param iconKeys ключи изображений элементов.
     */
    public ApplicationListAdapter( Activity activity, List<ApplicationItem> applications,
                                   View.OnClickListener itemClickListener, View.OnClickListener iconClickListener,
                                   HashMap<String, Drawable> iconCache, HashMap<Element, String> iconKeys ) {
        // The same layout id is inflated directly in getView.
        super(activity, R.layout.one_application_item_layout);

        this.activity = activity;
        this.applications = applications;
        this.itemClickListener = itemClickListener;
        this.iconClickListener = iconClickListener;
        this.iconCache = iconCache;
        this.iconKeys = iconKeys;
    }

    /**
     * Отображение сервисного приложения.
     *
     * @param holder контейнер для быстрого доступа.
     * @param item сервисное приложение.
     */
    private void bindView (final ApplicationViewHolder holder, final ApplicationItem item) {

        // imgWidth stays 0 for a "more" row or when the layout has no icon view, so the
        // bottom-line margin below then uses only its fixed dp offsets.
        int imgWidth = 0;
        if (holder.iconImage != null) {
            if (item.isMore) { // Нет иконки для пункта "Ещё"
                holder.iconImage.setVisibility(View.GONE);
            } else {
                // The icon view is sized from ResourceUtils.getScreenSize(), and FIT_XY stretches
                // the drawable to exactly those bounds, ignoring its aspect ratio.
                imgWidth = ResourceUtils.getScreenSize().width;
                ViewUtils.setSize(holder.iconImage, imgWidth, ResourceUtils.getScreenSize().height);
                holder.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
                Drawable icon = null;
                // An item that carries its own element bypasses the cache: loadIcon(null) is
                // called on it, and the result is never stored in either map.
                if (item.getElement() != null) {
                    Element.LoadResult result = item.getElement().loadIcon(null);
                    icon = result.drawable;
                } else {
                    Element element = null;
                    String key = item.getIconKey();
                    // The cache is consulted only when a non-empty key exists; otherwise the code
                    // falls straight through to loading the icon.
                    if (iconCache != null && key != null && key.length() > 0) {
                        synchronized (iconCache) {
                            icon = iconCache.get(key);
                        }
                    }
                    if (icon == null) {
                        // On a cache miss, the element is found by id, type and name and then
                        // asked for its icon under the key. Only a cacheable result is stored, so
                        // a non-cacheable icon is reloaded every time that row is bound.
                        element = ElementFactory.findElement(item.getId(), item.getType(), item.getName());
                        Element.LoadResult result = element.loadIcon(key);
                        icon = result.drawable;
                        if (result.cacheable) {
                            if (iconCache != null) {
                                synchronized (iconCache) {
                                    iconCache.put(key, icon);
                                }
                            } // if
                            // iconKeys maps the element back to the key under which its drawable
                            // was just cached.
                            if (iconKeys != null) {
                                synchronized (iconKeys) {
                                    iconKeys.put(element, key);
                                }
                            }
                        }
                    } // if
                }
                holder.iconImage.setImageDrawable(icon);
                // The tag lets iconClickListener find the item behind the tapped icon.
                holder.iconImage.setTag(item);
                holder.iconImage.setVisibility(View.VISIBLE);
            } // else
        } // if

        if (holder.mainLayout != null) {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        } // if

        if (holder.clickLayout != null) {
            // A "more" row centres its content. A regular row is aligned only vertically, so the
            // icon and text keep their horizontal order.
            holder.clickLayout.setGravity(item.isMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            holder.clickLayout.setTag(item);
        } // if

        if (holder.moreLayout != null) {
            holder.moreLayout.setGravity(Gravity.CENTER);
            // Visibility is set in both directions on every bind, because a reused view may last
            // have shown the other kind of row.
            holder.moreLayout.setVisibility(item.isMore ? View.VISIBLE : View.GONE);
        } // if

        // The button styling is applied only for "more" rows. A regular row leaves moreText as it
        // was, but its container is hidden by the visibility setting above.
        if (holder.moreText != null && item.isMore) {
            ViewUtils.applyTextStyle(holder.moreText, activity);
            ViewUtils.setTextSize(holder.moreText, FontSettings.getMainTextSize());
            holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
            holder.moreText.setText("Ещё");
            Drawable bg = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (bg != null) {
                DrawableHelper.setBackground(holder.moreText, bg);
            }
            // Padding is four units wide and one unit tall. For example, if dpToPx returns 10 px,
            // the padding is 40 px left and right and 10 px top and bottom.
            int base = ViewUtils.dpToPx(5, activity);
            holder.moreText.setPadding(4 * base, base, 4 * base, base);
            holder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
        } // if

        // The text block is hidden for a "more" row, so only the button container remains visible.
        if (holder.textLayout != null) {
            holder.textLayout.setVisibility(item.isMore ? View.GONE : View.VISIBLE);
        }

        // For regular rows, the name is reset to no background and zero padding before its text is
        // set. For "more" rows it is only hidden.
        if (holder.nameText != null) {
            if (!item.isMore) {
                DrawableHelper.setBackground(holder.nameText, null);
                ViewUtils.applyTextStyle(holder.nameText, activity);
                ViewUtils.setTextSize(holder.nameText, FontSettings.getMainTextSize());
                String colorText = item.isMore ? "#FFFFFF" : "#000000";
                holder.nameText.setText(item.getName());
                holder.nameText.setPadding(0, 0, 0, 0);
                holder.nameText.setTextColor(Color.parseColor(colorText));
            } // if
            holder.nameText.setVisibility(item.isMore ? View.GONE : View.VISIBLE);
        } // if

        if (holder.parentNameText != null) {
            if (item.isMore) {
                holder.parentNameText.setVisibility(View.GONE);
            } else {
                ViewUtils.applyTextStyle(holder.parentNameText, activity);
                ViewUtils.setTextSize(holder.parentNameText, FontSettings.getSecondaryTextSize());
                String parentName = item.getParentName();
                holder.parentNameText.setText(StringUtils.orDefault( parentName, "" ));
                // The text is set to "" through orDefault before the view is hidden, so a reused
                // view never keeps an earlier item's parent name even when the current one is null
                // or empty.
                holder.parentNameText.setVisibility((parentName != null && parentName.length() > 0) ? View.VISIBLE : View.GONE);
            } // else
        } // if

        if (holder.bottomLine != null) {
            // BOTTOM LINE LEFT MARGIN
            int delta = ViewUtils.dpToPx(1, activity) + imgWidth + ViewUtils.dpToPx(10, activity);
            setLeftMargin(holder.bottomLine, delta);
            holder.bottomLine.setVisibility(item.isMore ? View.GONE : View.VISIBLE);
        } // if
    }

    /**
     * Установка левого отступа.
     *
     * @param linearLayout конейнер.
     * @param leftMargin левый отступ.
     */
    private void setLeftMargin (LinearLayout linearLayout, int leftMargin) {
        // The cast requires LinearLayout.LayoutParams. The params object is changed in place
        // without calling setLayoutParams again, and the top, right and bottom margins are forced
        // to 0.
        if (linearLayout != null) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
            if (param != null) {
                param.setMargins(leftMargin, 0, 0, 0);
            }
        }
    }

    /**
     * Получение размера списка.
     *
     * @return размер списка.
     *
     * @see app.ui.adapter.BaseLayoutAdapter#getCount()
     */
    @Override
    public int getCount () {
        // Reads the list given to the constructor directly, with no copy.
        return applications.size();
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
    public Object getItem (int i) {
        return applications.get(i);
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
        // When the item is null, the incoming convertView, which may itself be null, is returned
        // unchanged.
        ApplicationItem item = (ApplicationItem)getItem(position);
        if (item != null) {
            ApplicationViewHolder holder;
            View view = null;
            if (convertView == null) {
                // Inflated against the parent with attachToRoot false, so the list attaches the
                // view itself. The findViewById lookups run once per created view, not on reuse.
                view = BaseActivity.getInflater(activity).inflate(R.layout.one_application_item_layout, parent, false);
                holder = new ApplicationViewHolder();
                holder.iconImage = (ImageView)view.findViewById(R.id.applicationItemImage);
                holder.moreLayout = (LinearLayout)view.findViewById(R.id.applicationItemMoreLayout);
                holder.moreText = (TextView)view.findViewById(R.id.applicationItemMoreText);
                holder.textLayout = (LinearLayout)view.findViewById(R.id.applicationItemTextLayout);
                holder.nameText = (TextView)view.findViewById(R.id.applicationItemName);
                holder.parentNameText = (TextView)view.findViewById(R.id.applicationItemParentName);
                holder.mainLayout = (LinearLayout)view.findViewById(R.id.applicationItemMainLayout);
                holder.clickLayout = (LinearLayout)view.findViewById(R.id.applicationItemClickLayout);
                holder.bottomLine = (LinearLayout)view.findViewById(R.id.applicationItemBottomLine);

                if (itemClickListener != null && holder.clickLayout != null) {
                    holder.clickLayout.setOnClickListener(itemClickListener);
                }

                if (iconClickListener != null && holder.iconImage != null) {
                    holder.iconImage.setOnClickListener(iconClickListener);
                }

                view.setTag(holder);

            } else { // Повторное использование холдера
                // A reused view is assumed to have been built by this method, with its holder as
                // the tag.
                holder = (ApplicationViewHolder)convertView.getTag();
                view = convertView;
            } // else

            // bindView runs for new and reused views alike, which is why it sets each visibility,
            // tag and style in both directions.
            bindView(holder, item);
            return view;
        } // if
        return convertView;
    }

    /**
     * Разрешены ли все элементы.
     *
     * @see android.widget.ArrayAdapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Every row counts as enabled, including the "more" row.
        return true; // Разрешены
    }

} // class
