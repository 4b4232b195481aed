/*
 * Shows the services tab as a list of app items or, in forum mode, forum items, and reacts to
 * taps, reorder and delete requests on its rows. reloadServices rebuilds the shared items list on
 * the UI thread and updateEmptyState swaps between the list and an "add service" placeholder.
 * setupViews runs once per inflated view and builds the adapter with four listeners that launch
 * WebAppUrlActivity, persist a new order through AppRegistry, confirm and perform removal, or open
 * an element. Lifecycle callbacks and handleMessage codes trigger full reloads or plain adapter
 * redraws.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.adapter.ServiceListAdapter;

import apps.AppRegistry;
import app.item.AppItems.AppItem;

import app.marks.BaseFragment;

import core.AppRuntime;
import core.RequestCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import model.Element;
import app.element.ElementFactory;
import app.element.ForumItem;

import ru.talvovan.app_288000040891.utils.MessageDialog;

import app.about.FontSettings;

import app.text.StringUtils;

import app.animation.AppSettings;
import app.animation.BundleUtils;
import app.animation.ElementActions;
import app.animation.ListViewStyler;
import app.animation.Logger;
import app.animation.ViewUtils;

public class ServicesFragment extends BaseFragment implements View.OnClickListener {

    //==============================================================================================
    // static part
    //==============================================================================================

    public static final class ServiceOrderComparator implements Comparator<Object>{

        /**
         * Orders rows with nulls last, then higher priority first, then ascending sortOrder, then
         * display name ignoring case; any pair that is not two AppItems compares as equal, so such
         * rows keep no defined relative order.
         */
        @Override
        public int compare(Object o1, Object o2) {
            // Both null are equal; a single null goes after the non-null side, which pushes nulls
            // to the end of the sorted list.
            if( o1 == null && o2 == null )
                return 0;
            else if( o2 == null )
                return -1;
            else if( o1 == null )
                return +1;
            else if( o1 instanceof AppItem && o2 instanceof AppItem) {

                AppItem m1 = (AppItem) o1;
                AppItem m2 = (AppItem) o2;

                //сначала сортируем по приоритету (раньше вылезут те что приоритетнее)
                int delta = m1.priority - m2.priority;
                // The delta is negated so the larger priority sorts earlier: priorities 5 and 2
                // give delta 3 and a result of -3, putting the priority-5 item first.
                if( delta != 0 )
                    return -delta;

                //потом сортируем по ручной перегруппировке
                delta = m1.sortOrder - m2.sortOrder;
                // Not negated, so sortOrder runs ascending, e.g. 1 before 4 when priorities tie.
                if( delta != 0 )
                    return delta;

                //потом по имени
                return m1.getDisplayName().compareToIgnoreCase(m2.getDisplayName());
            } else {
                return 0;
            }
        }
    }

    //==============================================================================================
    // local variable
    //==============================================================================================

    private String tabName;
    /**
     * Set in setupViews; may be null before that, so every use in callbacks is null-checked.
     */
    private ListView listView;
    private RelativeLayout emptyLayout;
    /**
     * Created only at the end of setupViews, so reloads before then refill items without
     * notifying.
     */
    private ServiceListAdapter adapter;
    /**
     * Only ever cleared and refilled, never reassigned, so the list handed to the adapter stays
     * the same object the fragment edits.
     */
    private List<Object> items = new ArrayList<Object>();
    /**
     * Guards setupViews against running twice for the same view; onCreateView resets it to false
     * whenever a fresh view is inflated.
     */
    private boolean initialized=false;

    //==============================================================================================
    // methods
    //==============================================================================================

    private void reloadServices(final boolean updateUI){
        // The whole rebuild runs as one posted runnable so items is changed and the adapter
        // notified together, from the UI thread.
        BaseActivity.runOnUi(this, new Runnable(){
            public void run(){
                ArrayList<Object> objects = new ArrayList<Object>();

                //
                // взять все сервисы
                //
                if (AppRuntime.isForumMode()){
                    //пока все по старому
                    List<ForumItem> forumItems = AppSettings.getForumItems();
                    // In forum mode the items are taken as returned, with no manual order or
                    // comparator applied.
                    if (forumItems != null)
                        objects.addAll(forumItems);
                } else {
                    HashSet<Object> hashObjects = AppRegistry.getApps();
                    // Null or non-AppItem entries of the registry set are skipped; an AppItem
                    // without a name is logged but still shown.
                    if (hashObjects != null && hashObjects.size() > 0) {
                        for (Object object : hashObjects) {
                            if (object != null && object instanceof AppItem) {
                                AppItem appItem = (AppItem) object;
                                if (appItem.name == null || appItem.name.length() == 0) {
                                    Logger.warn("Services", String.format("no name of app for %d:%d", appItem.itemId, appItem.groupId));
                                }
                                objects.add(appItem);
                                Logger.debug("Services", "added app -> " + appItem.toString());
                            }
                        }
                    }

                    //
                    // помним о ручной сортировке
                    //
                    AppRegistry.applyManualOrder(objects);

                    //
                    // сортируем компаратором
                    //
                    Collections.sort(objects, new ServiceOrderComparator());
                }

                //
                // обновить табу
                //
                items.clear();
                // Replaced in place rather than reassigned, keeping the adapter's list reference
                // valid.
                items.addAll(objects);

                // обновляем наличие вкладок
                updateEmptyState();

                //
                // обновить адаптер
                //
                if( updateUI && adapter != null ) {
                    // updateUI is false on the first load from setupViews, where the adapter does
                    // not exist yet.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * имя таба
     */
    public static String getTabName(){
        // Also used as the screen tag via getScreenTag.
        return "main:services";
    }

    /**
     * обновить состояние (показывать лейаут и скрывать список или наоборот)
     */
    private void updateEmptyState(){

        // Empty and placeholder views always get opposite visibility: with at least one item the
        // list shows and the placeholder hides, with none the reverse.
        boolean someElements =  ( items != null && items.size() > 0 );

        if( emptyLayout != null ){
            int newVisibleValue= someElements?View.GONE:View.VISIBLE;
            emptyLayout.setVisibility(newVisibleValue);
        }

        if( listView != null ){
            int newVisibleValue= someElements ?View.VISIBLE:View.GONE;
            listView.setVisibility(newVisibleValue);
        }
    }

    /**
     * метод для создания фрагмента
     *
     * @param tabName имя для вкладки
     */
    public static ServicesFragment newInstance(String tabName){
        // The "tab_name" key matches the one read back in setupViews, saveState and restoreState.
        Bundle parameters = new Bundle();
        parameters.putString("tab_name", tabName);

        ServicesFragment fragment = new ServicesFragment();
        fragment.setArguments(parameters);
        return fragment;
    }

    //---------------------------------------------------------------------------------------------
    // View method's
    //---------------------------------------------------------------------------------------------

    /**
     * вызывается из onCreateView() для инициализации всяких вьюшек
     */
    @SuppressWarnings("unchecked")
    public void setupViews(View root, Bundle savedInstanceState){
        // Returns early on a second call so listeners and the adapter are not rebuilt over an
        // already configured view.
        if( initialized )
            return;

        if( root == null )
            return;

        //восстановить сохраненное состояние
        Bundle bundle=resolveBundle(savedInstanceState);
        if( bundle != null ){
            // Falls back to an empty name when the bundle lacks the key.
            tabName = BundleUtils.getString(bundle, "tab_name", "");
        }

        //настроить список

        listView = (ListView)root.findViewById(R.id.servicesView);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        // A fixed light background is set before the shared styler is applied, so the styler's
        // settings take effect after it.
        listView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewStyler.apply(listView, getMainActivity(), true);
        emptyLayout = (RelativeLayout) root.findViewById(R.id.noServicesLayout);

        LinearLayout noServicesCaptionViewLayout = (LinearLayout) root.findViewById(R.id.servicesNoServicesCaptionViewLayout);
        TextView noServicesCaptionView = (TextView) root.findViewById(R.id.servicesNoServicesCaptionView);
        ViewUtils.applyTextStyle(noServicesCaptionView, getMainActivity());
        float size=FontSettings.getTextSize();
        ViewUtils.setTextSize(noServicesCaptionView, size);
        noServicesCaptionView.setIncludeFontPadding(false);//  Flag allows to strip vertical padding
        ViewUtils.applyTextColor(noServicesCaptionView, getMainActivity());
        // Padding on all four sides equals the caption's text size in pixels, so it scales with
        // the chosen font size.
        int dp=(int)noServicesCaptionView.getTextSize();
        noServicesCaptionViewLayout.setPadding(dp, dp, dp, dp);
        noServicesCaptionViewLayout.setBackground(null);

        LinearLayout noServicesAddServiceLayout = (LinearLayout) root.findViewById(R.id.servicesNoServicesAddServiceLayout);
        TextView noServicesAddServiceText = (TextView) root.findViewById(R.id.servicesNoServicesAddServiceText);
        ViewUtils.applyTextStyle(noServicesAddServiceText, getMainActivity());
        ViewUtils.setTextSize(noServicesAddServiceText, size);
        noServicesAddServiceText.setIncludeFontPadding(false);//  Flag allows to strip vertical padding
        // Half the text size is used as the vertical padding and twice that horizontally: a 32px
        // text size gives dp 16 and padding 32,16,32,16.
        dp=(int)(noServicesAddServiceText.getTextSize()*0.5f);
        noServicesAddServiceLayout.setPadding(dp*2, dp, dp*2, dp);
        // The same listener goes on both the layout and its text so a tap anywhere on the button
        // opens the add-service screen.
        View.OnClickListener noServicesAddServiceClick_2=new View.OnClickListener(){
            public void onClick(View v){
                openAddService();
            }
        };
        noServicesAddServiceLayout.setOnClickListener(noServicesAddServiceClick_2);
        noServicesAddServiceText.setOnClickListener(noServicesAddServiceClick_2);

        // Hidden until reloadServices calls updateEmptyState, which decides the real visibility.
        emptyLayout.setVisibility(View.GONE);

        //
        // загрузка сервисов
        //
        reloadServices(false);

        // создать адаптер
        adapter = new ServiceListAdapter(
                getMainActivity(),
                items,
                new View.OnClickListener(){
                    // Row tap handler; the row's tag carries the AppItem or ForumItem it shows,
                    // and any other tag is ignored.
                    public void onClick (View view){
                        Object obj=view.getTag();
                        if( obj == null )
                            return;
                        if( obj instanceof AppItem){
                            AppItem appItem=(AppItem)obj;

                            // A custom action on the item takes precedence and replaces the web
                            // launch entirely.
                            BaseActivity.ServiceAction action = appItem.action;
                            if( action != null ){
                                action.execute(getMainActivity());
                                return;
                            }

                            String title=appItem.name;
                            String startUrl=appItem.startUrl;
                            String ownUrls=appItem.ownUrls;
                            // The ids are sent as "itemId:groupId", e.g. item 12 in group 3
                            // becomes "12:3".
                            String elementIds=String.format("%d:%d",appItem.itemId,appItem.groupId);
                            //
                            // запустить WebAppUrlActivity со стартовым урлом
                            // передав в него текстовые параметры о приложении
                            //
                            if(startUrl==null || startUrl.length() == 0){

                                // Without a start URL nothing is launched; the user gets a long
                                // toast with the item ids and a warning is logged.
                                Toast.makeText(
                                        getMainActivity(),
                                        String.format("Не задана стартовая ссылка для сервиса (%d:%d)", appItem.itemId, appItem.groupId),
                                        Toast.LENGTH_LONG
                                ).show();

                                Logger.warn("Services","! no startUrl for "+appItem.toString());
                            }else{
                                //
                                // запускаем отдельное представление в виде акшивити
                                //
                                Intent intent = new Intent(getMainActivity(), WebAppUrlActivity.class);
                                // Every extra is sent as a non-null string, using an empty string
                                // when the source value is null.
                                BundleUtils.putString(intent, "web_app_title_param", StringUtils.orDefault(title, ""));
                                BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
                                BundleUtils.putString(intent, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
                                BundleUtils.putString(intent, "web_app_element_ids_param", StringUtils.orDefault(elementIds, ""));
                                BaseActivity.launchActivity(ServicesFragment.this, intent, "sf:start_app");
                            }

                        } else if( obj instanceof ForumItem ){
                            ForumItem forumItem=(ForumItem)obj;
                            String title=forumItem.getTitle();
                            String startUrl=forumItem.getStartUrl();
                            // Forum items have no own URL list, so an empty string is passed for
                            // that extra.
                            String ownUrls="";
                            String elementIds=String.format("%d:%d",forumItem.getItemId(),forumItem.getGroupId());
                            //
                            // запустить WebAppUrlActivity со стартовым урлом
                            // передав в него текстовые параметры о приложении
                            //
                            if(startUrl==null || startUrl.length() == 0){

                                Toast.makeText(
                                        getMainActivity(),
                                        String.format("Не задана стартовая ссылка для сервиса (%d:%d)", forumItem.getItemId(), forumItem.getGroupId()),
                                        Toast.LENGTH_LONG
                                ).show();

                                Logger.warn("Services","! no startUrl for "+forumItem.toString());
                            }else{
                                //
                                // запускаем отдельное представление в виде акшивити
                                //
                                Intent intent = new Intent(getMainActivity(), WebAppUrlActivity.class);
                                BundleUtils.putString(intent, "web_app_title_param", StringUtils.orDefault(title, ""));
                                BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
                                BundleUtils.putString(intent, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
                                BundleUtils.putString(intent, "web_app_element_ids_param", StringUtils.orDefault(elementIds, ""));
                                BaseActivity.launchActivity(ServicesFragment.this, intent, "sf:start_app");
                            }

                        }
                    }
                },
                new ServiceListAdapter.MoveListener(){
                    // direction 0 moves the item one row up and any other value one row down;
                    // forum mode ignores reordering.
                    public void onMove(AppItem appItem, int direction){
                        //в режиме форума порядок не меняем
                        if(AppRuntime.isForumMode())return;

                        if( items == null || appItem == null )
                            return;

                        int index = items.indexOf(appItem);
                        // An item not found in items keeps index -1 and the range check below ends
                        // the call.
                        if( index >= 0 ){
                            if(direction==0 ) index-=1;
                            else index+=1;
                        }

                        final ArrayList<Object> reordered = new ArrayList<Object>();
                        reordered.addAll(items);

                        // Moving the first row up or the last row down leaves the index out of
                        // range, so nothing changes.
                        if( index < 0 || index >= reordered.size() )
                            return;

                        //
                        // в случае новой позиции в конце - сначала удаляем, потом добавляем в конец все
                        //
                        int delta = index == reordered.size() - 1 ? 1 : 0;

                        // When the target is the last slot the item is removed and appended;
                        // otherwise it is reinserted at the target. In a 4-item list, moving row 1
                        // down gives index 2: removal leaves 3 rows and inserting at 2 puts it
                        // third.
                        reordered.remove(appItem);
                        if( delta != 0 )
                            reordered.add(appItem);
                        else
                            reordered.add(index, appItem);

                        //
                        // сохраним порядок
                        //
                        AppRegistry.saveOrder(reordered);

                        //
                        // ну и обновляем представление
                        //
                        if( listView != null && adapter != null) {
                            // The new order is saved first, then items is swapped on the list
                            // view's thread so the adapter sees the change together with its
                            // notify.
                            listView.post(new Runnable() {
                                              public void run() {

                                                  items.clear();
                                                  items.addAll(reordered);
                                                  adapter.notifyDataSetChanged();
                                              }
                                          }
                            );

                        }
                    }
                },
                new ServiceListAdapter.RemoveListener(){
                    // Only length 0 opens the confirmation dialog; other values do nothing. Forum
                    // mode never removes.
                    public void onRemove (final AppItem appItem, int length){
                        //в режиме форума ничего не удаляем
                        if(AppRuntime.isForumMode())return;

                        if( appItem == null )
                            return;

                        MessageDialog messageDialog=null;
                        BaseActivity parentActivity=null;
                        MessageDialog.AlertDialogListener mListener=null;

                        if( length == 0 ){
                            // Items with itemId -3 are removed from AppRegistry and the list only;
                            // all other items go through ElementActions after the list update is
                            // posted.
                            if(appItem.itemId==-3){
                                messageDialog= new MessageDialog(
                                        "Сервисы",
                                        "Удалить сервис?",
                                        2,
                                        -1
                                );
                                parentActivity = getMainActivity();
                                mListener = new MessageDialog.AlertDialogListener(){
                                    public void onDialogResult( MessageDialog dialog, int buttonId){
                                        // удаляем
                                        if( buttonId == 2 && listView != null && adapter != null) {
                                            listView.post(new Runnable() {
                                                              public void run() {
                                                                  // Registry removal and list removal happen in the
                                                                  // same posted runnable, before the adapter redraw.
                                                                  AppRegistry.remove(appItem);
                                                                  items.remove(appItem);
                                                                  adapter.notifyDataSetChanged();
                                                              }
                                                          }
                                            );
                                        }
                                    }
                                };

                            }else{
                                messageDialog= new MessageDialog(
                                        "Сервисы",
                                        "Удалить сервис?",
                                        2,
                                        -1
                                );
                                parentActivity = getMainActivity();
                                mListener = new MessageDialog.AlertDialogListener(){
                                    public void onDialogResult( MessageDialog dialog, int buttonId){
                                        if( buttonId == 2 ){
                                            // удаляем
                                            Element element = ElementFactory.getElement(appItem.groupId, appItem.itemId);
                                            if( listView != null && adapter != null) {
                                                listView.post(new Runnable() {
                                                                  public void run() {
                                                                      items.remove(appItem);
                                                                      adapter.notifyDataSetChanged();
                                                                  }
                                                              }
                                                );
                                            }
                                            // Runs even when the list view or adapter is missing,
                                            // so the element is removed though the row stays.
                                            ElementActions.remove(element, getMainActivity(), false, "Сервисы", true);
                                        }
                                    }
                                };
                            }

                            // Both branches build the dialog the same way; only the removal work
                            // in the listener differs.
                            DialogActivity.showDialog(parentActivity, messageDialog, mListener, false);
                        }
                    }
                },
                new View.OnClickListener(){
                    // Opens the element behind a row; ids stay -1 for tags of other types, and the
                    // check below then skips the call.
                    public void onClick(View view){
                        if(view == null )
                            return;
                        Object obj=view.getTag();
                        if(obj==null)return;
                        int groupId=-1;
                        int itemId=-1;
                        if( obj instanceof AppItem){
                            AppItem appItem=(AppItem)obj;
                            groupId=appItem.groupId;
                            itemId=appItem.itemId;
                        }else if( obj instanceof ForumItem){
                            ForumItem forumItem=(ForumItem)obj;
                            groupId=forumItem.getGroupId();
                            itemId=forumItem.getItemId();
                        }
                        // Negative ids, including the -3 marker used by removal, never open an
                        // element.
                        if(groupId>=0 && itemId>=0 ){
                            BaseActivity.openElement(getMainActivity(),groupId,itemId);
                        }
                    }
                },
                this
        );

        // Dividers are removed before the adapter is attached.
        listView.setDivider(null);
        listView.setAdapter(adapter);

        ( (ContactsMainMenuActivity) getActivity() ).onTabEvent(tabName, "services_create");

        // Set last, so an early return above leaves the setup to be retried on the next call.
        initialized=true;
    }

    /**
     * Shared by the placeholder's layout and text click handlers.
     */
    private void openAddService(){
        ( (ContactsMainMenuActivity) getActivity() ).showAddService();
    }

    /**
     * клики по самому фрагменту не обрабатываем
     */
    public void onClick(View view){

    }

    /**
     * обновление представления списка
     */
    public void refreshAdapter(){

        //
        // обновить адаптер
        //
        BaseActivity.runOnUi(getMainActivity(), new Runnable() {
            // Only redraws the rows; items is left as it is, unlike reloadServices.
            public void run() {
                if(adapter != null )
                    adapter.notifyDataSetChanged();
            }});
    }

    //---------------------------------------------------------------------------------------------
    // life cycle
    //---------------------------------------------------------------------------------------------

    /**
     * выполняем когда создается активити
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The inner trace call runs first and its return value becomes the second argument of the
        // outer one.
        Logger.trace("SF.onActivityCreated<", Logger.trace("SF.onActivityCreated>", 0L));
    }

    /**
     * выключить
     */
    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * включить обратно
     */
    @Override
    public void onResume(){
        // Every resume reloads the list and notifies the adapter, and then, only in forum mode,
        // asks AppSettings to reload.
        super.onResume();
        ( (ContactsMainMenuActivity) getActivity() ).onTabEvent(tabName, "services_resume");
        // Runs before the forum settings reload, so in forum mode the list is built from the forum
        // items held at that moment.
        reloadServices(true);
        if (AppRuntime.isForumMode()) {
            AppSettings.reload(true);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        ( (ContactsMainMenuActivity) getActivity() ).onTabEvent(tabName, "services_start");
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * создать вью
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        //
        // создание представления с нуля
        //
        if( getCachedView() == null ){

            // Inflated without attaching to the container; the fragment manager attaches the
            // returned view.
            View itemsView = inflater.inflate(R.layout.fragment_services_list, container, false);

            // A fresh view must be configured again, so the guard is cleared before setupViews.
            initialized=false;

            //
            // сохраняем свежесозданный вид для повторного использования
            //
            cacheView(itemsView);

            //
            // вызвать настройку вью
            //
            setupViews(itemsView, savedInstanceState);

        }else{

            //
            // иначе используем кэшированный вид
            //
            removeCachedView();

        }

        // вернуть созданный вью
        return getCachedView();
    }

    //---------------------------------------------------------------------------------------------
    // save/restore
    //---------------------------------------------------------------------------------------------

    /**
     * сохранение состояния
     */
    @Override
    public void saveState(Bundle state){
        // A null bundle is skipped; any exception while writing the tab name is swallowed so
        // saving never fails here.
        if( state == null )
            return;

        try {
            BundleUtils.putString(state, "tab_name", StringUtils.orDefault(tabName, ""));
        } catch( Exception e){
        }

    }

    /**
     * восстановление состояния
     */
    @Override
    protected void restoreState(Bundle savedInstanceState){
        // The parent's restore runs first, then only the tab name is restored.
        super.restoreState(savedInstanceState);

        if(savedInstanceState==null)
            return;

        BundleUtils.BundleValue value;

        // настройки таба
        value = BundleUtils.getStringValue(savedInstanceState, "tab_name", tabName);
        // tabName is overwritten only when the key is present, leaving the current value
        // otherwise.
        if( value != null && value.present )
            tabName = value.stringValue;

    }

    //---------------------------------------------------------------------------------------------
    // overridden methods
    //---------------------------------------------------------------------------------------------

    /**
     * тег экрана
     */
    @Override
    public String getScreenTag()
    {
        return getTabName();
    }

    /**
     * просто описание
     */
    @Override
    public String getDescription()
    {
        return "ServicesFragment";
    }


    /**
     * обработчик/хэндлер сообщений
     */
    @Override
    public boolean handleMessage(Message message) {
        // Messages the base class consumes stop here; the remaining codes fall through to this
        // switch.
        if( super.handleMessage(message) )
            return true;

        int messageCode=message.what;

        switch (messageCode){

            //
            // перечитываем список сервисов
            //
            case 3:
                // Code 3 always rebuilds the list and redraws it.
                reloadServices(true);
                break;

            case 185:
                // Code 185 rebuilds only in forum mode and is ignored otherwise.
                if( AppRuntime.isForumMode() )
                    reloadServices(true);
                break;

            case 66:
                // Code 66 rebuilds only when arg1 is the services list request code or 333.
                if( message.arg1 == RequestCodes.SERVICES_LIST || message.arg1 == 333 )
                    reloadServices(true);
                break;

            //
            // просто перерисовываем адаптер
            //
            case 64:
            case 65:
            case 67:
            case 86:
            case 192:
                // These codes redraw the current rows without re-reading the services.
                refreshAdapter();
                break;

        }

        // Returns false for every code handled in this switch as well, so such messages are not
        // reported as consumed.
        return false;
    }

}
