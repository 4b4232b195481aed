/*
 * Renders a list of file items as ListView rows. getView inflates a row once, caches its child
 * views in a RowViews stored as the row's tag, and hands every bind to the static bindRow. bindRow
 * takes all its state as arguments and styles the row. Whether an item is a folder decides its
 * background, icon, caption truncation and divider lines. The item object is set as the tag of
 * every clickable part, so the shared item and menu listeners can tell which row was touched.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import app.about.DrawableFactory;
import app.about.FileListModel;
import app.about.FontSettings;
import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;

import app.text.StringUtils;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

public class WebdavResAdapter extends ArrayAdapter {

    private final BaseActivity activity;
    private List<FileListModel.FileItem> items;

    private View.OnClickListener itemClickListener;
    private View.OnClickListener menuClickListener;
    private boolean showSource;

    public WebdavResAdapter(BaseActivity activity, List<FileListModel.FileItem> items,
                            View.OnClickListener itemClickListener,
                            View.OnClickListener menuClickListener,
                            boolean showSource) {
        // The items are held by reference instead of being passed to the superclass; getCount and
        // getItem read them directly, so changes to that list appear after notifyDataSetChanged.
        super(activity, R.layout.one_webdav_res_row_layout);
        this.activity = activity;
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.menuClickListener = menuClickListener;
        this.showSource = showSource;
    }

    /**
     * Lookups for one row's children; a field is null when the row view lacks that id, and bindRow
     * checks each field before use.
     */
    public static final class RowViews {
        ImageView icon;
        TextView caption;
        TextView source;
        LinearLayout captionLayout;
        RelativeLayout statusLayout;
        ImageView statusIcon;
        RelativeLayout menuButtonLayout;
        ImageView menuButton;
        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageLayout;
        LinearLayout bottomLineLayout;
        ImageView topColorLine;
        ImageView bottomColorLine;
    }

    public static RowViews findRowViews(View v) {
        if (v == null) {
            // A null view yields a null holder, which bindRow then treats as nothing to bind.
            return null;
        }
        RowViews rv = new RowViews();
        rv.icon = v.findViewById(R.id.oneWebdavResImageView);
        rv.caption = v.findViewById(R.id.oneWebdavResCaptionTextView);
        rv.source = v.findViewById(R.id.oneWebdavResSourceTextView);
        rv.captionLayout = v.findViewById(R.id.oneWebdavResCaptionLayout);
        rv.statusLayout = v.findViewById(R.id.oneWebdavResStatusLayout);
        rv.statusIcon = v.findViewById(R.id.oneWebdavResStatusImg);
        rv.menuButtonLayout = v.findViewById(R.id.oneWebdavResMenuBtnLayout);
        rv.menuButton = v.findViewById(R.id.oneWebdavResMenuBtn);
        rv.totalLayout = v.findViewById(R.id.oneWebdavResTotalLayout);
        rv.contentLayout = v.findViewById(R.id.oneWebdavResContentLayout);
        rv.imageLayout = v.findViewById(R.id.oneWebdavResImageRelativeLay);
        rv.bottomLineLayout = v.findViewById(R.id.oneWebdavResBottomLineLayout);
        rv.topColorLine = v.findViewById(R.id.oneWebdavResBottomLineTopColor);
        rv.bottomColorLine = v.findViewById(R.id.oneWebdavResBottomLineBottomColor);
        return rv;
    }

    public static void bindRow(Context ctx, FileListModel.FileItem item, RowViews r,
                               int position, int count, List<FileListModel.FileItem> allItems,
                               View.OnClickListener itemClickListener,
                               View.OnClickListener menuClickListener,
                               boolean showSource) {
        if (r == null) {
            return;
        }

        // An item with no file counts as a file, not a folder.
        boolean itemIsFolder = item.file != null && item.file.isDirectory();
        // Files get 0, which is the fully transparent color.
        final int bgColor = backgroundFor(itemIsFolder);

        if (r.contentLayout != null) {
            r.contentLayout.setBackgroundColor(bgColor);
        }

        if (r.captionLayout != null) {
            // The item is set as the tag so one shared listener can find out which row was
            // clicked.
            r.captionLayout.setTag(item);
            r.captionLayout.setOnClickListener(itemClickListener);
        }

        ResourceUtils resUtils = ResourceUtils.getInstance();
        int imageSize = resUtils.getImageSize();

        if (r.icon != null && r.imageLayout != null) {
            if (itemIsFolder) {
                String res = "$user_image;@drawable;vmg_empty_scale=1.0f;" + "vmg_mark_folder_simple";
                // The icon is cleared because a recycled file row's image would otherwise still
                // show above the folder background.
                r.icon.setImageDrawable(null);
                DrawableHelper.setBackground(r.imageLayout, ResourceUtils.getDrawable(res));
            } else {
                String res = String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", PathEncoder.encode(item.path));
                // File icons are forced to a square of the shared image size and centered.
                ViewUtils.setSize(r.icon, imageSize, imageSize);
                r.icon.setScaleType(ImageView.ScaleType.CENTER);
                r.icon.setImageDrawable(ResourceUtils.getDrawable(res));
                r.icon.setVisibility(View.VISIBLE);
                DrawableFactory.SolidColorDrawable emptyBackground = new DrawableFactory.SolidColorDrawable("#E2E6F1");
                DrawableHelper.setBackground(r.imageLayout, emptyBackground);
            }
        }

        if (r.caption != null) {
            ViewUtils.applyTextStyle(r.caption, ctx);
            ViewUtils.setTextSize(r.caption, FontSettings.getTextSize());
            r.caption.setTextColor(Color.parseColor("#000000"));
            r.caption.setTypeface(r.caption.getTypeface(), Typeface.BOLD);
            r.caption.setSingleLine(true);

            r.caption.setTag(item);
            r.caption.setOnClickListener(itemClickListener);

            // Folders truncate at the end, while files truncate in the middle so that both ends of
            // the path stay visible.
            r.caption.setEllipsize(itemIsFolder ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MIDDLE);
            // A null path shows as empty text.
            String path = StringUtils.orDefault(item.path, "");
            r.caption.setText(path);
        }

        if (r.source != null) {
            // Visibility is set on every bind, but styling and text are only applied when the
            // source line is shown.
            r.source.setVisibility(showSource ? View.VISIBLE : View.GONE);
            if (showSource) {
                ViewUtils.applyTextStyle(r.source, ctx);
                // The source text is half the caption size, for example 8 when the caption is 16.
                ViewUtils.setTextSize(r.source, FontSettings.getTextSize() * 0.5f);
                r.source.setTextColor(Color.parseColor("#000000"));
                r.source.setTypeface(r.source.getTypeface(), Typeface.ITALIC);
                r.source.setSingleLine(true);
                r.source.setText(item.name);
                r.source.setTag(item);
                r.source.setOnClickListener(itemClickListener);
            }
        }

        if (r.menuButton != null) {
            String res = "@drawable;vmg_message_menu";
            r.menuButton.setImageDrawable(ResourceUtils.getDrawable(res));
            r.menuButton.setTag(item);
            // The button always gets the menu listener, even a null one, while the surrounding
            // layout below only gets it when the listener is non-null.
            r.menuButton.setOnClickListener(menuClickListener);
            r.menuButton.setVisibility(View.VISIBLE);
        }

        if (menuClickListener != null && r.menuButtonLayout != null) {
            r.menuButtonLayout.setTag(item);
            r.menuButtonLayout.setOnClickListener(menuClickListener);
        }

        if (r.statusLayout != null && r.statusIcon != null) {
            boolean isAnimate = false;
            boolean isShowStatus = item.showStatus;
            if (isShowStatus) {
                String res;
                // Loading shows an animated preloader, success shows a yes mark, and anything else
                // shows a no mark.
                if (item.isLoading()) {
                    isAnimate = true;
                    res = "@drawable;vmg_preloader";
                } else if (item.isSuccess()) {
                    res = "@drawable;vmg_yes";
                } else {
                    res = "@drawable;vmg_no";
                }
                Drawable res_d = ResourceUtils.getDrawable(res);
                // A new mutated instance keeps this row's drawable from sharing mutable state with
                // other users of the same resource.
                Drawable s_d = res_d.getConstantState().newDrawable().mutate();
                r.statusIcon.setImageDrawable(s_d);
            }
            else {
                r.statusIcon.setImageDrawable(null);
            }
            View statusView = r.statusIcon;
            // Starts or stops animation 444 on the status icon according to isAnimate; the
            // returned state is not used here.
            ViewAnimations.updateTarget(444, r.statusIcon, isAnimate, "", ctx);

            if (!isAnimate) {
                // When not animating, the pivot moves to the icon's center and the rotation goes
                // back to 0, so a stopped preloader sits upright.
                statusView.setPivotX(statusView.getWidth() * 0.5f);
                statusView.setPivotY(statusView.getHeight() * 0.5f);
                statusView.setRotation(0.0f);
            }

            r.statusLayout.setVisibility(isShowStatus ? View.VISIBLE : View.GONE);
        }

        if (r.totalLayout != null) {
            ViewUtils.applyTextStyle(r.totalLayout, ctx);
            r.totalLayout.setBackgroundColor(bgColor);
        }

        if (r.bottomLineLayout != null) {
            // The last row never shows a divider.
            boolean bottomLineVisible = position != (count - 1);
            // a folder row keeps its line only when the next item is a folder too
            if (itemIsFolder && bottomLineVisible) {
                if (position < (count - 1)) {
                    FileListModel.FileItem nextItem = allItems.get(position + 1);
                    if (nextItem != null && nextItem.file != null) {
                        boolean nextItemIsFolder = nextItem.file.isDirectory();
                        bottomLineVisible = nextItemIsFolder;
                    }
                }
            }
            int paddingLeft = ViewUtils.dpToPx(5.0f, ctx);
            int paddingRight = 0;

            r.bottomLineLayout.setPadding(paddingLeft, 0, paddingRight, 0);
            // INVISIBLE rather than GONE keeps the line's space, so rows keep the same height
            // whether or not they show a divider.
            r.bottomLineLayout.setVisibility(bottomLineVisible ? View.VISIBLE : View.INVISIBLE);

            if (bottomLineVisible) {
                if (r.topColorLine != null) {
                    String topLineColor = "#DEE5EB";
                    // Folder rows use one shared color for both lines.
                    if (itemIsFolder) {
                        topLineColor = "#F3F4F7";
                    }
                    r.topColorLine.setBackgroundColor(Color.parseColor(topLineColor));
                }
                if (r.bottomColorLine != null) {
                    String bottomLineColor = "#D3D7DD";
                    if (itemIsFolder) {
                        bottomLineColor = "#F3F4F7";
                    }
                    r.bottomColorLine.setBackgroundColor(Color.parseColor(bottomLineColor));
                }
            }
        }
    }

    public static int backgroundFor(boolean itemIsFolder) {
        // Both bindRow and the total layout use this value, so folder rows get one uniform
        // background.
        return itemIsFolder ? Color.parseColor("#E1E7F2")
                : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reporting false makes the ListView ask isEnabled for each position; isEnabled is not
        // overridden here.
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int posi) {
        return items.get(posi);
    }

    @Override
    public View getView(int posi, View v, ViewGroup parent) {
        FileListModel.FileItem item = (FileListModel.FileItem) getItem(posi);
        // A null item returns the given view unchanged, which may itself be null.
        if (item == null) {
            return v;
        }

        RowViews r;
        // Only a new row pays for the child lookups; recycled rows reuse the RowViews stored in
        // their tag.
        if (v == null) {
            LayoutInflater inflater = BaseActivity.getInflater(activity);
            v = inflater.inflate(R.layout.one_webdav_res_row_layout, parent, false);
            r = findRowViews(v);
            v.setTag(r);
        } else {
            r = (RowViews) v.getTag();
        }

        // The count is passed along so bindRow can tell the last row and look ahead to the next
        // item.
        bindRow(activity, item, r, posi, getCount(), items, itemClickListener, menuClickListener, showSource);

        return v;
    }
}
