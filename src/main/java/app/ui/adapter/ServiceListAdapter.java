/*
 * Binds a list of mixed row objects, either AppItems.AppItem or ForumItem, to recycled rows of the
 * service item layout. For each row, getView turns the object into a group id and item id pair and
 * looks up the matching Element through ElementFactory. That element drives the icon, status icon,
 * alarm animation, text colour and description. Row, icon, move and remove actions go to listeners
 * supplied by the caller, and the adapter builds a context menu whose entries call them or open
 * screens through BaseActivity. Logger.isSimpleMode() is read on each bind and, when true, hides
 * the status icon, alarm icon and menu.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.about.FontSettings;
import app.animation.ContactNameFormatter;
import app.animation.ContextMenuBuilder;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.build.BuildFlavor;
import app.model.AvatarLoader;
import model.Element;
import app.element.ElementFactory;
import app.content.ContentIconFactory;
import app.element.FileAreaResolver;
import app.element.ForumItem;
import app.access.AccessChecker;
import app.item.AppItems;
import app.access.CounterUtils;
import app.animation.Logger;
import app.text.StringUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * All row binding happens in getView. The title, forum and description helpers switch on the
 * runtime type of one list object and return null for null or unrecognised objects.
 */
public class ServiceListAdapter extends BaseLayoutAdapter {

    /**
     * Serves as the inflater source, the context for dp conversion and text styling, the source of
     * screen and menu sizes, and the context passed when the menu opens other screens.
     */
    private final BaseActivity activity;

    /**
     * Held by reference from the caller, so changes to that list show up directly in getCount and
     * getItem. A null entry returns the recycled view as it is. Any other unrecognised type binds
     * with an invisible icon and empty texts.
     */
    private List<Object> items;
    /**
     * Gets clicks on the main layout. The layout's tag holds the row object, so the listener reads
     * the clicked item from the view.
     */
    View.OnClickListener itemClickListener;
    /**
     * Gets clicks on both the main icon and the status icon, each tagged with the row object.
     */
    View.OnClickListener iconClickListener;
    /**
     * When null, the menu layout is hidden in full mode. When set, it receives direction 0 from
     * the move-up entry and 1 from the move-down entry.
     */
    private MoveListener moveListener;
    /**
     * A null value leaves the remove entry out of the menu; otherwise it is called with type 0.
     */
    private RemoveListener removeListener;
    /**
     * Handed unchanged to ViewAnimations.updateTarget on each alarm bind, whether the alarm is on
     * or off.
     */
    private Object alarmState;

    public ServiceListAdapter(BaseActivity activity, List<Object> items, View.OnClickListener itemClickListener, MoveListener moveListener,
                              RemoveListener removeListener, View.OnClickListener iconClickListener, Object alarmState
    ) {
        super(activity, R.layout.service_item_layout);
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.iconClickListener = iconClickListener;
        this.items = items;
        this.moveListener = moveListener;
        this.removeListener = removeListener;
        this.alarmState = alarmState;
    }

    /**
     * Returning false tells the list view that rows may be disabled, so it asks isEnabled for each
     * position instead of treating every row as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Follows List.get, so a position outside the list throws IndexOutOfBoundsException.
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The direction is 0 for the move-up menu entry and 1 for move-down.
     */
    public static interface MoveListener {
        void onMove(AppItems.AppItem item, int direction);
    }
    public static interface RemoveListener {
        /**
         * This adapter's menu always passes type 0.
         */
        void onRemove(AppItems.AppItem item, int type);
    }

    /**
     * Called by the context menu with groupId and itemId, in the same id/class order that
     * getPlacement produces. A negative id or class returns null without asking ElementFactory, so
     * every menu entry guarded by haveElement is left out.
     */
    private Element findForum(int forumId, int forumClass) {
        if (forumId < 0 || forumClass < 0) {
            return null;
        }
        return ElementFactory.getElement(forumId, forumClass);
    }

    /**
     * The ElementId's type holds the item id and its id holds the group id. For example, an
     * AppItem with itemId 5 and groupId 12 gives type 5 and id 12, which getView reads as
     * forumClass 5 and forumId 12. Unknown types keep the (-1, -1) defaults, which getView treats
     * as having no element.
     */
    private Logger.ElementId getPlacement(Object object) {
        if (object == null) {
            return null;
        }

        Logger.ElementId placement = new Logger.ElementId(-1, -1);
        if (object instanceof AppItems.AppItem) {
            AppItems.AppItem item = (AppItems.AppItem) object;
            placement.type = item.itemId;
            placement.id = item.groupId;
        } else if (object instanceof ForumItem) {
            ForumItem item = (ForumItem) object;
            placement.type = item.getItemId();
            placement.id = item.getGroupId();
        }
        return placement;
    }

    /**
     * Only AppItem names and ForumItem titles count. getView turns a null result into an empty
     * string and makes the name view invisible.
     */
    private String getTitle(Object object) {
        if (object == null) {
            return null;
        }

        String title = null;
        if (object instanceof AppItems.AppItem) {
            AppItems.AppItem item = (AppItems.AppItem) object;
            title = item.name;
        } else if (object instanceof ForumItem) {
            ForumItem item = (ForumItem) object;
            title = item.getTitle();
        }

        return title;
    }

    /**
     * Only AppItems carry a forum element. ForumItem rows get null, but they take their icon from
     * AvatarLoader anyway.
     */
    private Element getForum(Object object) {
        if (object == null) {
            return null;
        }

        Element forum = null;
        if (object instanceof AppItems.AppItem) {
            AppItems.AppItem item = (AppItems.AppItem) object;
            forum = item.forum;
        }

        return forum;
    }

    /**
     * AppItem descriptions come from ContactNameFormatter, using the element looked up by groupId
     * and itemId together with the item's own forum, with the fixed service label as the fallback.
     * ForumItem descriptions fall back to that same label through StringUtils.orDefault.
     */
    private String getDescription(Object object) {
        if (object == null) {
            return null;
        }

        String description = null;
        if (object instanceof AppItems.AppItem) {
            AppItems.AppItem item = (AppItems.AppItem) object;

            Element element = ElementFactory.getElement(item.groupId, item.itemId);
            // Both lookups are written to the debug log on every bind of an AppItem row.
            Logger.debug(element);
            Logger.debug(item.forum);
            description = ContactNameFormatter.format(element, item.forum, "Сервис").text;
        } else if (object instanceof ForumItem) {
            ForumItem item = (ForumItem) object;
            description = StringUtils.orDefault(item.getDescription(), "Сервис");
        }
        return description;
    }

    /**
     * Only an Element argument changes the colour. Any other value, including null, keeps the
     * default hex colour, which getView passes straight to Color.parseColor.
     */
    private String getTextColor(Object object) {
        String textColor = "#4653C8";
        if (object != null) {
            if (object instanceof Element) {
                textColor = Element.getColorHex((Element) object);
            }
        }
        return textColor;
    }

    /**
     * Caches the row's child views on the row's tag so that recycled rows skip findViewById.
     * getView null-checks the optional views before use but uses icon and statusIcon directly, so
     * the layout must contain those two.
     */
    public static final class ViewHolder {
        ImageView icon;
        ImageView statusIcon;
        ImageView alarmIcon;
        TextView nameText;
        TextView descriptionText;
        LinearLayout mainLayout;
        LinearLayout totalLayout;
        RelativeLayout menuLayout;
        ImageView menuIcon;
        LinearLayout bottomLine;
        LinearLayout clickableLayout;
    }

    /**
     * Overwrites all four margins, setting top, right and bottom to zero. It does nothing when the
     * view or its layout params are null.
     */
    private void setLeftMargin(LinearLayout line, int leftMargin) {
        if (line == null) {
            return;
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
        if (params == null) {
            return;
        }

        params.setMargins(leftMargin, 0, 0, 0);
    }

    /**
     * Binds one row in a fixed order: holder, placement lookup, icon, status icon, alarm, texts,
     * backgrounds and listeners, context menu, long press, then the divider. Most properties are
     * set again on each bind because a recycled row still carries the previous row's values.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Object object = getItem(position);
        // A null list entry returns convertView untouched, with no binding at all.
        if (object == null) {
            return convertView;
        }

        ViewHolder holder;
        View view;
        // With no view to recycle, the row is inflated without attaching it to the parent, because
        // the list view adds rows itself. A new holder is then stored on the view's tag.
        if (convertView == null) {
            view = BaseActivity.getInflater(this.activity).inflate(R.layout.service_item_layout, parent, false);
            ImageView icon = (ImageView) view.findViewById(R.id.serviceItemIconImage);
            ImageView statusIcon = (ImageView) view.findViewById(R.id.serviceItemStatusImage);
            ImageView alarmIcon = (ImageView) view.findViewById(R.id.serviceItemAlarmAnimationImg);
            TextView nameText = (TextView) view.findViewById(R.id.serviceItemNameText);
            TextView descriptionText = (TextView) view.findViewById(R.id.serviceItemDescriptionText);
            LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.serviceItemMainLayout);
            LinearLayout totalLayout = (LinearLayout) view.findViewById(R.id.serviceItemTotalLayout);
            RelativeLayout menuLayout = (RelativeLayout) view.findViewById(R.id.serviceItemMenuLayout);
            ImageView menuIcon = (ImageView) view.findViewById(R.id.serviceItemMenuImage);
            LinearLayout bottomLine = (LinearLayout) view.findViewById(R.id.serviceItemBottomLine);
            LinearLayout clickableLayout = (LinearLayout) view.findViewById(R.id.serviceItemClickableLayout);

            holder = new ViewHolder();
            holder.icon = icon;
            holder.statusIcon = statusIcon;
            holder.alarmIcon = alarmIcon;
            holder.nameText = nameText;
            holder.descriptionText = descriptionText;
            holder.mainLayout = mainLayout;
            holder.totalLayout = totalLayout;
            holder.menuLayout = menuLayout;
            holder.menuIcon = menuIcon;
            holder.bottomLine = bottomLine;
            holder.clickableLayout = clickableLayout;
            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled row is expected to carry the ViewHolder tag set in the branch above.
            holder = (ViewHolder) view.getTag();
        }

        Element forum = getForum(object);

        Logger.ElementId placement = getPlacement(object);


        // The values -1 mean no element. They are replaced only when getPlacement found an AppItem
        // or ForumItem.
        int forumClass = -1;
        int forumId = -1;
        if (placement != null) {
            forumClass = placement.type;
            forumId = placement.id;
        }

        Drawable iconImage = null;
        Element serviceElement = null;
        int visibility = View.GONE;

        // ForumItem rows take their icon only from AvatarLoader and never consult elements for it.
        if (object instanceof ForumItem) {
            iconImage = AvatarLoader.getIcon((ForumItem) object);
        } else {
            // An item id of -3 gets a fixed resource drawable and skips the element lookup.
            // serviceElement therefore stays null, and in full mode this row uses the default text
            // colour.
            if (forumClass == -3) {
                iconImage = ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_main_menu_item_apps*scale=1.5f");
            } else if (forumId >= 0 && forumClass >= 0) {
                if (object instanceof AppItems.AppItem) {
                    serviceElement = ElementFactory.getElement(forumId, forumClass);
                }
            }

            // Prefer the service's own icon, then the forum icon, then the service's default icon
            if (iconImage == null) {
                if (serviceElement != null) {
                    String iconPath = serviceElement.getIconPath();
                    // A null or empty icon path skips this first try, so the forum icon wins over
                    // a service element that has no path of its own.
                    if (iconPath != null && iconPath.length() > 0) {
                        iconImage = Element.getIcon(serviceElement);
                    }
                }

                if (iconImage == null && forum != null) {
                    iconImage = Element.getIcon(forum);
                }

                if (iconImage == null && serviceElement != null) {
                    iconImage = Element.getIcon(serviceElement);
                }
            }
        }

        // A found icon becomes visible and clickable, with the row object as its tag. Otherwise
        // the placeholder drawable is set and the view is made invisible, so it still takes its
        // space in the row.
        if (iconImage != null) {
            holder.icon.setImageDrawable(iconImage);
            visibility = View.VISIBLE;
            holder.icon.setTag(object);
            holder.icon.setOnClickListener(iconClickListener);
        } else {
            holder.icon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty"));
            visibility = View.INVISIBLE;
        }
        holder.icon.setVisibility(visibility);

        // In simple mode the status icon is removed from the layout. Otherwise it is built from a
        // fresh lookup by forumId and forumClass and wired to the same listener as the main icon.
        if (Logger.isSimpleMode()) {
            holder.statusIcon.setVisibility(View.GONE);
        } else {
            Drawable statusIcon = ContentIconFactory.getStatusIcon(ElementFactory.getElement(forumId, forumClass), false);
            holder.statusIcon.setImageDrawable(statusIcon);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setTag(object);
            holder.statusIcon.setOnClickListener(iconClickListener);
        }

        // The alarm icon is optional in the layout.
        if (holder.alarmIcon != null) {
            if (Logger.isSimpleMode()) {
                holder.alarmIcon.setVisibility(View.GONE);
            } else {
                Element element = ElementFactory.getElement(forumId, forumClass);
                // A row is in alarm when its element's counter 3 is positive. A missing element
                // means no alarm.
                boolean isAlarm = element != null && element.getCounter(3) > 0;
                if (isAlarm) {
                    // The return value of updateTarget decides the step. A negative value leaves
                    // the view untouched. Zero shows the view and starts the animation with its
                    // current drawable. A positive value first loads a fresh alarm drawable.
                    int playingState = ViewAnimations.updateTarget(111, holder.alarmIcon, true, "serviceInListAlarm", this.alarmState);
                    if (playingState >= 0) {
                        if (playingState > 0) {
                            int ALARM_ANIMATION_SIZE = 3;
                            int ALARM_ANIMATION_PADDING = ViewUtils.dpToPx(3.0f, this.activity);
                            // At a density of 2, ALARM_ANIMATION_PADDING is 6 px, so both offset
                            // fields in the drawable spec become 6 and the scale field becomes 3.
                            String alarmIconPath = String.format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", ALARM_ANIMATION_SIZE, ALARM_ANIMATION_PADDING, ALARM_ANIMATION_PADDING);
                            Drawable alarmIconImage = ResourceUtils.getDrawable(alarmIconPath);
                            holder.alarmIcon.setImageDrawable(alarmIconImage);
                        }
                        holder.alarmIcon.setVisibility(View.VISIBLE);
                        BaseActivity.startAlarmAnimation(holder.alarmIcon);
                    }
                } else {
                    // The same call is made with false when the alarm is off. A zero result resets
                    // pivot and rotation so the reused view starts unrotated, and the view is
                    // hidden either way.
                    int playingState = ViewAnimations.updateTarget(111, holder.alarmIcon, false, "serviceInListAlarm", this.alarmState);
                    if (playingState == 0) {
                        holder.alarmIcon.setPivotX(0.0f);
                        holder.alarmIcon.setPivotY(0.0f);
                        holder.alarmIcon.setRotation(0.0f);
                    }
                    holder.alarmIcon.setVisibility(View.GONE);
                }
            }
        }

        // Simple mode passes the list object and full mode passes the service element. A
        // non-Element or null falls back to the default colour; in full mode that covers ForumItem
        // rows and rows with no service element.
        String textColor = getTextColor(Logger.isSimpleMode() ? object : serviceElement);

        if (holder.nameText != null) {
            // Style, size, single-line ellipsis and colour are applied again on each bind. An
            // empty title makes the view invisible but keeps its space.
            String name = StringUtils.orDefault(getTitle(object), "");

            ViewUtils.applyTextStyle(holder.nameText, this.activity);
            ViewUtils.setTextSize(holder.nameText, FontSettings.getTitleTextSize());
            holder.nameText.setSingleLine(true);
            holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
            holder.nameText.setTextColor(Color.parseColor(textColor));
            holder.nameText.setText(name);

            int nameTextVisibility = View.INVISIBLE;
            if (name.length() > 0) {
                nameTextVisibility = View.VISIBLE;
            }
            holder.nameText.setVisibility(nameTextVisibility);
        }

        if (holder.descriptionText != null) {
            // The description uses the subtitle size and the same colour, with the same rule that
            // empty text becomes invisible.
            String description = StringUtils.orDefault(getDescription(object), "");

            ViewUtils.applyTextStyle(holder.descriptionText, this.activity);
            ViewUtils.setTextSize(holder.descriptionText, FontSettings.getSubtitleTextSize());
            holder.descriptionText.setSingleLine(true);
            holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
            holder.descriptionText.setTextColor(Color.parseColor(textColor));
            holder.descriptionText.setText(description);

            int descriptionTextVisibilty = View.INVISIBLE;
            if (description.length() > 0) {
                descriptionTextVisibilty = View.VISIBLE;
            }
            holder.descriptionText.setVisibility(descriptionTextVisibilty);
        }

        // The main and total layouts both get the fixed light background on each bind.
        if (holder.mainLayout != null) {
            holder.mainLayout.setTag(object);
            holder.mainLayout.setOnClickListener(itemClickListener);
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.totalLayout != null) {
            holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.menuLayout != null && holder.menuIcon != null) {
            if (Logger.isSimpleMode()) {
                holder.menuLayout.setVisibility(View.GONE);
            } else {
                // Without a moveListener the menu layout is hidden, but its tags and click
                // listener are still set below.
                int menuLayoutVisibility = moveListener == null ? View.GONE : View.VISIBLE;
                holder.menuLayout.setVisibility(menuLayoutVisibility);

                holder.menuLayout.setTag(object);
                holder.menuIcon.setTag(object);
                // One listener serves both the menu layout and the menu icon, and it is rebuilt on
                // each bind, so the captured position matches this row. It reads the item from the
                // clicked view's tag and ignores anything that is not an AppItem, such as
                // ForumItem rows.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view == null) {
                            return;
                        }

                        Object appObject = view.getTag();
                        if (!(appObject instanceof AppItems.AppItem)) {
                            return;
                        }

                        final AppItems.AppItem appItem = (AppItems.AppItem) appObject;
                        final Element element = findForum(appItem.groupId, appItem.itemId);
                        final boolean haveElement = element != null;


                        ArrayList<ContextMenuBuilder.ContextMenuEntry> menuItems = new ArrayList<>();

                        // Move up is offered for every row but the first, and move down for every
                        // row but the last. In a three-row list, row 0 gets only down, row 1 gets
                        // both and row 2 gets only up.
                        if (position > 0) {
                            menuItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_application_up),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            moveListener.onMove(appItem,0);
                                        }
                                    })
                            );
                        }

                        if (position < getCount() - 1) {
                            menuItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_application_down),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            moveListener.onMove(appItem,1);
                                        }
                                    })
                            );
                        }

                        // Mark-as-read appears only while the element has unread items. The click
                        // checks the count again, so a count that has dropped to zero since the
                        // menu opened does nothing.
                        boolean showAllAsReadButton = haveElement && CounterUtils.getUnreadCount(element) > 0;
                        if (showAllAsReadButton) {
                            menuItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_application_mark_forum_as_read),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (haveElement && CounterUtils.getUnreadCount(element) > 0) {
                                                CounterUtils.markAllAsRead(element);
                                            }
                                        }
                                    })
                            );
                        }

                        // Remove needs a removeListener and an AppItem row whose itemId is not -3;
                        // any other row object drops the entry.
                        boolean showRemoveButton = removeListener != null;
                        if (showRemoveButton) {
                            if (object != null && object instanceof AppItems.AppItem) {
                                AppItems.AppItem reportServiceItem = (AppItems.AppItem) object;
                                if (reportServiceItem.itemId == -3) {
                                    showRemoveButton = false;
                                }
                            } else {
                                showRemoveButton = false;
                            }
                        }

                        if (showRemoveButton) {
                            menuItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getString(R.string.action_remove_application),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            removeListener.onRemove(appItem, 0);
                                        }
                                    })
                            );
                        }

                        // The open entry depends only on AccessChecker.canOpen, which is asked
                        // even when element is null. The click handler repeats the same check
                        // before opening.
                        boolean showOpenForumButton = AccessChecker.canOpen(element);
                        if (showOpenForumButton) {
                            menuItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted", StringUtils.getString(R.string.action_application_open),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (AccessChecker.canOpen(element)) {
                                                BaseActivity.openApplication(element, activity);
                                            }
                                        }
                                    })
                            );
                        }

                        // The forum entry needs an element that reports having a forum.
                        if (haveElement && element.hasForum()) {
                            menuItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(R.string.action_application_forum),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (haveElement) {
                                                BaseActivity.openForum(activity, element);
                                            }
                                        }
                                    })
                            );
                        }

                        // File access is checked for the element's department and organization.
                        // The label is the department wording unless FileAreaResolver marks the
                        // area as organization-wide. In that case, community and network builds
                        // get the community wording and other builds the organization wording.
                        boolean haveFileAccess = haveElement && BaseActivity.hasFileAccess(element.getDepartmentId(), element.getOrganizationId());
                        if (haveFileAccess) {
                            String text = "Файлы отдела";
                            boolean isOrg = FileAreaResolver.isOrganizationArea(element.getOrganizationId(), element.getDepartmentId());
                            if (isOrg) {
                                if (BuildFlavor.isCommunityBuild() || BuildFlavor.isNetworkBuild()) {
                                    text = "Файлы сообщества";
                                } else {
                                    text = "Файлы организации";
                                }
                            }
                            menuItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", text,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (haveElement && BaseActivity.hasFileAccess(element.getDepartmentId(), element.getOrganizationId())) {
                                                BaseActivity.openFiles(activity, element, 1, null, null);
                                            }
                                        }
                                    })
                            );
                        }

                        // The marks and info entries need only an element, and each click checks
                        // haveElement again before opening.
                        if (haveElement) {
                            menuItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(R.string.action_application_marks),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (haveElement) {
                                                BaseActivity.openMarks(activity, element, false);
                                            }
                                        }
                                    })
                            );

                            menuItems.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(R.string.action_application_info),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (haveElement) {
                                                BaseActivity.openElementInfo(activity, element, false);
                                            }
                                        }
                                    })
                            );
                        }

                        BaseActivity activity = ServiceListAdapter.this.activity;

                        // The full screen size is passed as the available area, together with the
                        // activity's own menu width and height. The menu is anchored at the
                        // clicked view.
                        Point appSize = activity.getScreenSize();
                        int menuWidth = appSize.x;
                        int menuHeight = appSize.y;

                        ContextMenuBuilder.show(menuItems,
                                activity, view,
                                menuWidth, menuHeight, activity.getMenuWidth(), activity.getMenuHeight(), false);
                    }
                };

                holder.menuLayout.setOnClickListener(listener);
                holder.menuIcon.setOnClickListener(listener);
            }
        }

        if (holder.mainLayout != null) {
            final ImageView iconImageView = holder.menuIcon;
            // A long press forwards to the menu icon's click, which opens the same context menu
            // when that icon has a click listener. Returning false leaves the long press
            // unconsumed.
            holder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (iconImageView != null) {
                        iconImageView.performClick();
                    }
                    return false;
                }
            });
        }

        // Only the row at the last position hides its divider, judged by getCount at bind time.
        boolean isLastItem = position == getCount() - 1;
        boolean showBottomLine = !isLastItem;

        if (holder.bottomLine != null) {
            // The divider starts to the right of the icon column: 1 dp, then the icon size, then
            // 10 dp. At a density of 2 with an iconSize of 96, this gives 2 + 96 + 20 = 118.
            int leftMargin = ViewUtils.dpToPx(1.0f, activity) + ResourceUtils.getScreenSize().iconSize + ViewUtils.dpToPx(10.0f, activity);
            setLeftMargin(holder.bottomLine, leftMargin);

            holder.bottomLine.setVisibility(showBottomLine ? View.VISIBLE : View.GONE);
        }
        return view;
    }
}
