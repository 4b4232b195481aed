package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.animation.Logger;
import app.animation.ResourceUtils;
import ru.talvovan.app_288000040891.BaseActivity;

import ru.talvovan.app_288000040891.R;

/**
 * Демо-адаптер.
 */
public class VmgDemoAdapter extends BaseAdapter {

    /**
     * Имена изображений.
     */
    private List<String> imageNames = new ArrayList<>();
    /**
     * Коэффициент увеличения изображения.
     */
    public float scalePercent = 100;
    /**
     * Контекст.
     */
    Context context;

    /**
     * Конструктор.
     * @param context контекст.
     * @param imageNames имена изображений.
     */
    public VmgDemoAdapter(Context context, List<String> imageNames) {
        this.context=context;
        // Names are copied into the adapter's own list, so later changes to the caller's list do
        // not affect it.
        this.imageNames.addAll(imageNames);
    }

    /**
     * Получение наименования изображения по индексу.
     *
     * @param pos индекс.
     *
     * @return наименование изображения
     *
     * @see android.widget.BaseAdapter#getItem(int)
     */
    @Override
    public String getItem(int pos) {
        return imageNames.get(pos);
    }

    /**
     * Изменение коэффициента увеличения изображения.
     *
     * @param delta величина на которую изменяется коэффициент увеличения изображения.
     */
    public void adjustScale(float delta) {
        // The scale must stay above zero. Example: at 10, a delta of -10 is ignored with no
        // redraw, while -5 gives 5.
        if(scalePercent+delta>0) {
            scalePercent+=delta;
            notifyDataSetChanged();
        }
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
        return imageNames.size();
    }

    /**
     * Получение индекса элемента в списке.
     *
     * @param position индекс элемента в списке.
     *
     * @return индекс элемента в списке.
     *
     * @see android.widget.BaseAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Получение view - контейнера.
     *
     * @param position позиция элемента в списке.
     * @param view переиспользуемый view.
     * @param vg родительский список.
     *
     * @return созданный контейнер view.
     *
     * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View view, ViewGroup vg) {
        if (view==null)
            view = BaseActivity.getInflater(context).inflate(R.layout.vmg_demo_layout,null);
        if(view==null)
            Logger.warn("getView", "!view null VMGDemoAdapter");
        String imgName=imageNames.get(position);
        ImageView iView=(ImageView)view.findViewById(R.id.vmgImageView);

        // The name is resolved to a drawable id in the app package at runtime; an unknown name
        // gives 0.
        int id=context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());

        Drawable dr= ResourceUtils.getDrawable(context,id);
        // When no drawable is found, the image view keeps the size and image of the row it last
        // showed.
        if(dr!=null) {
            ViewGroup.LayoutParams params = iView.getLayoutParams();
            // Example: a 64 px wide drawable at 150 becomes 96 px. The cast truncates, so 65 px at
            // 150 gives 97, not 97.5.
            params.width = (int) ((float) dr.getIntrinsicWidth()*scalePercent/100f);
            params.height = (int) ((float) dr.getIntrinsicHeight()*scalePercent/100f);
            iView.setLayoutParams(params);
            iView.setScaleType(ImageView.ScaleType.FIT_XY);
            iView.setImageDrawable(dr);
        }
        TextView tView = (TextView) view.findViewById(R.id.vmgImageFileName);
        if (tView != null) {
            tView.setText(imgName);
        }

        return view;
    }

} // VMGDemoAdapter
