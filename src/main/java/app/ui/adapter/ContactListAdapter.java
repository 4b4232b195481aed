/*
 * Builds rows for a contact list, which may include a "more" row. getView inflates the row layout
 * only when no view is passed in for reuse, caches its child views in a ContactViewHolder set as
 * the view's tag, and then rebinds every field, tag and listener from a ContactItem on each call.
 * For items that are neither "more" nor external, it looks up a BlacklistUser through
 * ElementFactory. When one is found, that user's blocked flag, user id, icon data and formatted
 * name are preferred over the item's own fields. Avatars are taken from the shared drawableCache
 * by icon key, or else resolved through Element.resolveIcon and stored back when cacheable, under
 * a lock on the cache. The last step gives regular rows margins from ContactLayoutHelper and
 * clears margins for the "more" row.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.about.FontSettings;
import app.animation.ContactNameFormatter;
import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.config.AppConfig;
import app.animation.Logger;
import app.element.BlacklistUser;
import model.Element;
import app.element.ElementFactory;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * Адаптер списка контактов.
 */
public class ContactListAdapter extends ArrayAdapter {

    /**
     * Ссылки на компоненты view - контейнера для быстрого доступа.
     */
    public static final class ContactViewHolder
    {
        /**
         * Any of these references is null when the inflated layout lacks the matching id. getView
         * checks them before use, and clearMargins checks both text views.
         */
        TextView nameText;
        TextView companyText;
        ImageView photoImage;
        ImageView statusImage;
        ImageView alarmImage;
        ImageView typingImage;

        RelativeLayout inContactsStatusLayout;
        ImageView inContactsStatusImage;

        TextView unreadText;
        RelativeLayout unreadLayout;
        LinearLayout contactLayout;
        LinearLayout infoLayout;
        LinearLayout dividerLayout;
        LinearLayout orgLayout;
        RelativeLayout menuLayout;
        ImageView menuButton;
    }

    /**
     * Иконка заблокированного элемента.
     */
    private static Drawable defaultAvatar;

    /**
     * Отображаемые елементы.
     */
    private List<ContactItem> items;
    /**
     * Родительская активити.
     */
    private BaseActivity activity;
    /**
     * Кеш изображений элементов.
     */
    private HashMap<String, Drawable> drawableCache;

    /**
     * Обработчики нажатий на различные места view - контейнера.
     */
    private View.OnClickListener menuClickListener;
    /**
     * Listeners are reattached on every getView call rather than once at inflation, because a
     * "more" row removes the menu and long-click handlers and a reused view must not keep a
     * setting from its previous item.
     */
    private View.OnClickListener itemClickListener;
    private View.OnClickListener statusClickListener;
    private View.OnLongClickListener itemLongClickListener;

    /**
     * Конструктор.
     * @param activity родительская активити.
     * @param items отображаемые элементы.
     * @param drawableCache кеш изображений элементов.
     * @param menuClickListener обработчик нажатия на кнопку меню.
     * @param itemClickListener обработчик нажатия на элемент.
     * @param statusClickListener обработчик нажатия на статус наличия в контактах.
     * @param itemLongClickListener обработчик долгого нажатия на элемент.
     */
    public ContactListAdapter (BaseActivity activity, List<ContactItem> items, HashMap<String, Drawable> drawableCache,
                               View.OnClickListener menuClickListener, View.OnClickListener itemClickListener,
                               View.OnClickListener statusClickListener, View.OnLongClickListener itemLongClickListener) {

        // The ArrayAdapter superclass receives no objects. getCount and getItem below read the
        // items list instead.
        super(activity, R.layout.contactlist_user_layout);

        this.items = items;
        this.activity = activity;
        this.drawableCache = drawableCache;
        this.menuClickListener = menuClickListener;
        this.itemClickListener = itemClickListener;
        this.statusClickListener = statusClickListener;
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Загрузка иконки заблокированного контакта.
     */
    private void loadDefaultAvatar () {
        // The blocked icon is loaded lazily and kept in a static field shared by all instances of
        // this adapter. It is loaded only while the field is still null, guarded by a plain null
        // check with no lock.
        if (defaultAvatar == null)
            defaultAvatar = ResourceUtils.getDrawable(BlacklistUser.getBlockedIconSpec());
    }

    /**
     * Очистка отступов.
     *
     * Используется для элемента "Ещё".
     *
     * @param name имя контакта.
     * @param company компания контакта.
     */
    public void clearMargins (TextView name, TextView company)
    {
        // Returns silently when either view is missing. The casts require both text views to sit
        // in a LinearLayout, and setLayoutParams is called so that the zero margins are applied on
        // the next layout.
        if (name == null || company == null)
            return;

        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) name.getLayoutParams();
        LinearLayout.LayoutParams companyParams = (LinearLayout.LayoutParams) company.getLayoutParams();

        nameParams.setMargins(0, 0, 0, 0);
        name.setLayoutParams(nameParams);

        companyParams.setMargins(0, 0, 0, 0);
        company.setLayoutParams(companyParams);
    }

    /**
     * Получение размера списка.
     *
     * @return размер списка.
     *
     * @see android.widget.BaseAdapter#getCount()
     */
    public int getCount() {
        // A null items list gives an empty list instead of an exception.
        if (items == null)
            return 0;
        return items.size();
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
    public Object getItem(int i) {
        // A null list yields null, which getView treats as "no row". An index outside the list
        // still throws from List.get.
        if (items == null)
            return null;
        return items.get(i);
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
    public View getView(int position, View convertView, ViewGroup parent) {

        ContactItem item = (ContactItem)getItem(position);
        if (item == null)
            return convertView;

        // isLast hides the divider under the final row. For example, with 5 items only position 4
        // has no divider.
        boolean isLast = (position == (getCount() - 1));
        View view = null;
        ContactViewHolder holder = null;

        if (convertView == null) { // Инициализация холдера компонентами
            // Inflated with attachToRoot false. The findViewById lookups below run once per
            // created view, and reuse goes through the tag.
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);

            holder = new ContactViewHolder ();
            holder.nameText = (TextView) view.findViewById(R.id.ContactsUserName);
            holder.companyText = (TextView) view.findViewById(R.id.ContactsUserCompany);
            holder.photoImage = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
            holder.statusImage = (ImageView) view.findViewById(R.id.ContactsUserStatus);
            holder.alarmImage = (ImageView) view.findViewById(R.id.ContactsUserAlarmAnimationImg);
            holder.typingImage = (ImageView) view.findViewById(R.id.ContactsUserTypingAnimationImg);
            holder.inContactsStatusLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserInContactsStatusLayout);
            holder.inContactsStatusImage = (ImageView) view.findViewById(R.id.ContactsUserInContactsStatusImage);
            holder.unreadText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            holder.unreadLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            holder.contactLayout = (LinearLayout) view.findViewById(R.id.contactListUserLayout);
            holder.infoLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoLayout);
            holder.dividerLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoDivider);
            holder.orgLayout = (LinearLayout) view.findViewById(R.id.ContactsUserOrgLayout);
            holder.menuLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            holder.menuButton = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);

            view.setTag(holder);

        } else { // Повторное использование холдера
            holder = (ContactViewHolder)convertView.getTag();
            view = convertView;
        }

        boolean blocked = false;
        BlacklistUser contact = null;

        // The lookup runs only for regular internal rows, so "more" rows and external items keep
        // contact as null. The cast requires the found element to be a BlacklistUser.
        if (!item.isMore && !item.isExternal)
            contact = (BlacklistUser)ElementFactory.findElement(item.userId, item.type, item.name);

        // Blocked state comes from the found contact's isBlocked(), else from an external item's
        // own blocked field. Otherwise it is false, for example for a "more" row or an internal
        // item with no element found.
        if (contact != null)
            blocked = contact.isBlocked();
        else if (!item.isMore && item.isExternal)
            blocked = item.blocked;

        if (holder.statusImage != null)
        {
            // A blocked row shows the shared blocked icon in the status view and makes it
            // clickable like the row itself; for other rows the status view is hidden.
            if (blocked)
            {
                loadDefaultAvatar();
                holder.statusImage.setImageDrawable(defaultAvatar);
                holder.statusImage.setTag(item);
                holder.statusImage.setOnClickListener(itemClickListener);
            }

            holder.statusImage.setVisibility(blocked ? View.VISIBLE : View.GONE);
        }

        // Alarm, typing and unread indicators are always hidden in this list; doing so on every
        // call also resets reused views.
        if (holder.alarmImage != null)   // Скрытие анимации тревоги.
            holder.alarmImage.setVisibility(View.GONE);
        if (holder.typingImage != null)  // Скрытие анимации набора текста.
            holder.typingImage.setVisibility(View.GONE);
        if (holder.unreadText != null)   // Скрытие анимации непрочитанных сообщений.
            holder.unreadText.setVisibility(View.GONE);
        if (holder.unreadLayout != null)   // Скрытие анимации непрочитанных сообщений.
            holder.unreadLayout.setVisibility(View.GONE);

        boolean showContactStatus = false;
        int userContactId = -1;

        if (!item.isMore)
        {
             // The user id comes from the found contact, else from the item. Comparing it with
             // AppConfig.getMyUserId() keeps the contact status off for the current user's own
             // row. A "more" row keeps -1 and false.
             userContactId = (contact != null) ? contact.getUserId() : item.userId;
            showContactStatus = (userContactId != AppConfig.getMyUserId());
        }

        if (holder.inContactsStatusLayout != null && holder.inContactsStatusImage != null) {
            // Final rule: the status is hidden for every row while Logger.isContactsHidden() is
            // true. Otherwise it shows only for a non-"more", non-blocked row whose user is not
            // the current user.
            showContactStatus = Logger.isContactsHidden() ? false : (showContactStatus && !blocked);
            if (showContactStatus) {
                String checkIcon;
                // BlacklistUser.isInContacts(userContactId) selects one of two icon names, which
                // is then formatted into the resource spec passed to ResourceUtils.getDrawable.
                if (BlacklistUser.isInContacts(userContactId)) {
                    checkIcon = "vmg_check_in_contacts";
                } else {
                    checkIcon = "vmg_check_not_in_contacts";
                }
                holder.inContactsStatusImage.setImageDrawable(ResourceUtils.getDrawable(String.format("@drawable;vmg_empty_scale=2f;%s", checkIcon)));

            }

            holder.inContactsStatusImage.setVisibility(showContactStatus ? View.VISIBLE : View.GONE);
            holder.inContactsStatusLayout.setVisibility(showContactStatus ? View.VISIBLE : View.GONE);
            // Tags and listeners are set even when the views are hidden, so a reused view always
            // refers to the current item.
            holder.inContactsStatusImage.setTag(item);
            holder.inContactsStatusLayout.setTag(item);
            holder.inContactsStatusLayout.setOnClickListener(statusClickListener);
            holder.inContactsStatusImage.setOnClickListener(statusClickListener);
        } // if

        if (holder.menuButton != null) {
            holder.menuButton.setTag(item);
            // A "more" row has no menu: its listener is removed and both the button and its layout
            // are hidden.
            holder.menuButton.setOnClickListener(item.isMore ? null : menuClickListener);
            holder.menuButton.setVisibility(item.isMore ? View.GONE : View.VISIBLE);
        }
        if (holder.menuLayout != null) {
            holder.menuLayout.setTag(item);
            holder.menuLayout.setOnClickListener(item.isMore ? null : menuClickListener);
            holder.menuLayout.setVisibility(item.isMore ? View.GONE : View.VISIBLE);
        }

        Drawable icon = null;
        if (holder.photoImage != null) {
            if (item.isMore) {
                holder.photoImage.setVisibility(View.GONE);
            } else {
                String key = item.iconKey;
                // The cache is consulted only for a non-empty key. A hit skips icon resolution
                // entirely.
                if (drawableCache != null && key != null && key.length() > 0) {
                    synchronized (drawableCache) {
                        icon = drawableCache.get(key);
                    }
                }
                if (icon == null) {
                    // On a miss, the icon name and raw icon data come from the found contact when
                    // there is one; otherwise only item.iconName is used, with null data. Only a
                    // cacheable result is written to the cache under the key.
                    String iconName = (contact != null) ? contact.getIconName() : item.iconName;
                    Element.LoadResult result = Element.resolveIcon(key, true, true,
                            null, (contact != null) ? contact.getIconData() : null,
                            iconName, new Logger.ElementId(item.type, item.userId));
                    icon = result.drawable;
                    if (result.cacheable && drawableCache != null) {
                        synchronized (drawableCache) {
                            drawableCache.put(key, icon);
                        }
                    } // if
                } // if
                holder.photoImage.setImageDrawable(icon);
                holder.photoImage.setTag(item);
                holder.photoImage.setOnClickListener(itemClickListener);
                holder.photoImage.setVisibility(View.VISIBLE);
            } // else
        } // if

        if (holder.orgLayout != null)
        {
            // A "more" row centres its content so the button label sits in the middle; regular
            // rows are only vertically centred.
            holder.orgLayout.setGravity(item.isMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);

            holder.orgLayout.setTag(item);
            holder.orgLayout.setOnClickListener(itemClickListener);
            // A plain click goes to itemClickListener for every row, including "more", so the
            // handler must tell the rows apart by the tagged item. Long press is disabled for
            // "more" rows.
            holder.orgLayout.setOnLongClickListener(item.isMore ? null : itemLongClickListener);
        }

        // The "more" label is white on its rounded button. Other rows take their colour from
        // Element.getTextColor(contact), which receives null for external items and unfound
        // contacts.
        String colorText = item.isMore ? "#FFFFFF" : Element.getTextColor (contact);
        if (holder.nameText != null) {
            // The background is cleared and the text style reapplied first, so a reused "more"
            // view loses its button background before a regular name is shown.
            DrawableHelper.setBackground(holder.nameText, null);
            ViewUtils.applyTextStyle(holder.nameText, activity);
            ViewUtils.setTextSize(holder.nameText, FontSettings.getMainTextSize());

            if (item.isMore)
            {
                holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
                holder.nameText.setText("Ещё");

                Drawable bg = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (bg != null)
                    DrawableHelper.setBackground(holder.nameText, bg);

                // Padding is four units wide and one unit tall. For example, if dpToPx returns 10
                // px, the padding is 40 px left and right and 10 px top and bottom.
                int base = ViewUtils.dpToPx(5, activity);
                holder.nameText.setPadding (4 * base, base, 4 * base, base);
            }
            else
            {
                // Found contacts are shown through ContactNameFormatter; otherwise the raw
                // item.name is used.
                String text = (contact != null) ? ContactNameFormatter.format(contact) : item.name;
                holder.nameText.setText(text);
                holder.nameText.setPadding (0,0,0,0);
            }

            holder.nameText.setTextColor(Color.parseColor(colorText));
            holder.nameText.setTag(item);
            holder.nameText.setOnClickListener(itemClickListener);
            holder.nameText.setOnLongClickListener(item.isMore ? null : itemLongClickListener);
        } // if

        if (holder.companyText != null)
        {
            // For a "more" row the company text is emptied and hidden. Other rows always show it,
            // even when item.company is empty.
            if (item.isMore)
            {
                holder.companyText.setText("");
                holder.companyText.setVisibility(View.GONE);
            }
            else
            {
                ViewUtils.applyTextStyle(holder.companyText, activity);
                ViewUtils.setTextSize(holder.companyText, FontSettings.getSecondaryTextSize());

                holder.companyText.setText(item.company);

                holder.companyText.setTextColor(Color.parseColor(colorText));
                holder.companyText.setVisibility(View.VISIBLE);
            }
        } // if

        if (holder.dividerLayout != null) {
            // Every row except the last shows its divider, and this is re-evaluated on reuse.
            holder.dividerLayout.setVisibility((isLast ? View.GONE : View.VISIBLE));
        } // if

        if (holder.contactLayout != null) {
            holder.contactLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        } // if

        if (holder.infoLayout != null) {
            // Regular rows get 10 dp of left padding. A "more" row gets none, so no padding
            // offsets the centred button.
            if (item.isMore)
                holder.infoLayout.setPadding(0, 0, 0, 0);
            else
            {
                int paddingLeft = ViewUtils.dpToPx(10, activity);
                holder.infoLayout.setPadding(paddingLeft, 0, 0, 0);
            }

            holder.infoLayout.setTag(item);
            holder.infoLayout.setOnClickListener(itemClickListener);
            holder.infoLayout.setOnLongClickListener(item.isMore ? null : itemLongClickListener);
        } // if

        // Margins are set last, after texts and visibility. Regular rows get ContactLayoutHelper's
        // margins, and "more" rows get zero margins through clearMargins.
        if (!item.isMore)
        {
            ContactLayoutHelper.adjustMargins (holder.infoLayout, holder.nameText, holder.companyText);
        }
        else
        {
            clearMargins(holder.nameText, holder.companyText);
        } // else

        return view;
    }

} // class
