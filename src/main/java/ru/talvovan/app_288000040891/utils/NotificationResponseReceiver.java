/*
 * Turns taps on, and dismissals of, app notifications into navigation. A broadcast counts only if
 * its action begins with the package name plus NOTIFICATION_RESPONSE_ACTION. onReceive reads the
 * extras and splits the start tag into object type, category id and element id. A dismissal is
 * then recorded through ListenerRegistry. Otherwise processNotificationObject chooses a target
 * activity, fills its extras, sets its launch flags and starts it through
 * BaseActivity.launchActivity. Everything after the log lines runs between ListenerRegistry.open
 * and close.
 */
package ru.talvovan.app_288000040891.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.animation.BundleUtils;
import app.animation.ListenerRegistry;
import app.animation.Logger;

import app.data.DataUtils;
import app.data.ElementStore;

import model.Element;
import app.element.ElementFactory;

import app.marks.AllMarksFragment;
import app.marks.ChannelPage;
import app.marks.ChatSectionLinks;
import app.marks.DialogsLinks;
import app.marks.ForumFragment;
import fragments.NotificationTypes;
import app.marks.OneElementMarksFragment;
import app.marks.OtherUserMarksFragment;

import notifications.NotificationCategory;

import settings.AppState;

import i7.FavoriteStore;

import app.text.StringUtils;

import ru.talvovan.app_288000040891.AboutApplicationActivity;
import ru.talvovan.app_288000040891.ApplicationCustom;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.TalvovanNotificationsActivity;
import ru.talvovan.app_288000040891.ContactsMainMenuActivity;
import ru.talvovan.app_288000040891.MarkEditActivity;
import ru.talvovan.app_288000040891.NotesActivity;
import ru.talvovan.app_288000040891.NotificationResponseActivity;
import ru.talvovan.app_288000040891.OneElementActivity;
import ru.talvovan.app_288000040891.OneNoteActivity;
import ru.talvovan.app_288000040891.OtherUserActivity;
import ru.talvovan.app_288000040891.R;

public class NotificationResponseReceiver extends BroadcastReceiver
{
  /**
   * Action layout is "<package>.NOTIFICATION_RESPONSE_ACTION.<true|false>.<millis>", for example
   * "ru.talvovan.app_288000040891.NOTIFICATION_RESPONSE_ACTION.true.12345". The time suffix gives
   * each call a different string.
   */
  public static String CreateNotificationResponseIntentStartTag(boolean do_bundle_params_passed)
  {
    // The boolean only changes the text of the action. IsNotificationResponseIntent matches the
    // prefix, so it accepts both "true" and "false" actions and any time value.
    return (String.format("%s.%s.%s.%d", "ru.talvovan.app_288000040891", NOTIFICATION_RESPONSE_ACTION,
                     do_bundle_params_passed ? "true" : "false", System.currentTimeMillis()));
  }

  /**
   * Accepts any action that starts with "<package>.NOTIFICATION_RESPONSE_ACTION.", including the
   * trailing dot. A null intent, a null action or another action all give false.
   */
  public static boolean IsNotificationResponseIntent(Intent intent)
  {
    if(intent == null) return (false);
    String intent_action = intent.getAction();
    if(intent_action == null) return (false);
    // A bare "<package>.NOTIFICATION_RESPONSE_ACTION" without the trailing dot does not match.
    // Only actions carrying suffixes, as CreateNotificationResponseIntentStartTag builds them, are
    // accepted.
    return(intent_action.startsWith(String.format("%s.%s.", "ru.talvovan.app_288000040891", NOTIFICATION_RESPONSE_ACTION)));
  }


  /**
   * Both the builder and the matcher above read this segment, so a change here changes them
   * together.
   */
  private static final String NOTIFICATION_RESPONSE_ACTION = "NOTIFICATION_RESPONSE_ACTION";

  /**
   * Maps the object type, and for an element its category and id, to one screen. Types 1–5 and 8
   * open one element's page when id and type are both zero or more. Types 1, 2, 3, 4 and 7 open a
   * general page otherwise. Returns false when the app is disabled, the type is unknown or no
   * target can be built. Returns true after a launch, and also in the forum case when no forum
   * intent is built. notification_el is read only by type 8, as a fallback.
   */
  public static boolean processNotificationObject(int notification_el_id, int notification_el_cat_id, int notification_obj_type, Element.MessageRef notification_el,
                                                  Context context)
  {
    // When AppState reports the app disabled, nothing is opened and the caller gets false.
    if(AppState.isDisabled()) return(false);
    Logger.debug("NRR", String.format("processNotificationObject for id=%d cat_id=%d %s", notification_el_id, notification_el_cat_id, ListenerRegistry.describe(notification_obj_type)));

    Intent callIntent = null;
    String app_page_name = null;
    String tab_name = null;
    // adjust flags
    boolean clear_task_flag = false;
    // With no caller context, the application context is used. An activity started from a
    // non-activity context needs FLAG_ACTIVITY_NEW_TASK, so clear_task_flag makes every branch
    // below set NEW_TASK and skip the SINGLE_TOP check.
    Context processNotificationObjectContext = context;
    if(processNotificationObjectContext == null)
    {
      processNotificationObjectContext = ApplicationCustom.getContext();
      clear_task_flag = true;
    }

    // Both values must be zero or more. When onReceive gets an empty start tag, the element id
    // stays -1, so such calls always take the general-page branch below.
    if(notification_el_id >= 0 && notification_obj_type >= 0)
    {
      switch(notification_obj_type)
      {
        // Chat with one user. The element parameter is built with category 2, the same category
        // the reminder branches treat as a user. The -13 category marks the tap as coming from a
        // push, which adds the from_push extra.
        case 1:
        {
          Logger.debug("NRR", "processNotificationObject messages for " + String.valueOf(notification_el_id));
          callIntent = new Intent(processNotificationObjectContext, OtherUserActivity.class);

          BundleUtils.putString(callIntent, "bundle_param_element",
                                Element.formatParam(2, notification_el_id));
          BundleUtils.putString(callIntent, "user_activity",
                                StringUtils.getString(processNotificationObjectContext, R.string.action_messages_with_user));
          // Asks the user page to scroll to the first unread message on open.
          BundleUtils.putBoolean(callIntent, "need_to_scroll_to_first_unread", true);

          if(notification_el_cat_id == -13)
            BundleUtils.putBoolean(callIntent, "from_push", true);

          // try to change view of user page
          if(clear_task_flag)
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          else if(NotificationResponseActivity.isTabActive(ChatSectionLinks.buildUserKey(notification_el_id)))
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          // For the flags just set, setFlags replaces every flag. The result is NEW_TASK without a
          // caller context, SINGLE_TOP when this user's chat tab is already active so that page is
          // reused, and no flags otherwise. The label is passed to launchActivity at the end of
          // the method.
          app_page_name = "nrr:user_msgs";
        }break;

        // Forum of important messages. Its two ids come from the first row of the forum query
        // before the intent is built.
        case 2:
        {
          Logger.debug("NRR", String.format("processNotificationObject important messages in forum_id=%d forum_cat_id=%d", notification_el_id, notification_el_cat_id));

          int ser_id;
          int num_id;
          Cursor c = null;
          try
          {
            c = DataUtils.query(ElementStore.ForumQuery.ofForum(notification_el_id, notification_el_cat_id));
            // No cursor or no row leaves both ids at -1, so createForumIntent still runs, with -1
            // ids.
            if(c != null && c.moveToFirst())
            {
              ser_id = c.getInt(0);
              num_id = c.getInt(1);
            }
            else
            {
              ser_id = -1;
              num_id = -1;
            }
          }
          finally
          {
            // Closed in finally, so the cursor is released even when reading a column throws.
            if(c != null) c.close();
          }

          callIntent = BaseActivity.createForumIntent(processNotificationObjectContext,
                                                      notification_el_id, notification_el_cat_id, false, "",
                                                      ser_id, num_id);
          // A null forum intent ends here without launching anything, yet still reports true.
          if(callIntent == null) return(true);

          if(clear_task_flag)
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          else if(NotificationResponseActivity.isTabActive(ForumFragment.buildKey(notification_el_cat_id, notification_el_id)))
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          app_page_name = "nrr:one_forum";
        }break;

        // Types 3 and 7 share reminder handling. Category -10 is a note. Categories 4, 1 and 2 are
        // elements whose marks are looked up. Any other category, for example 5, builds no intent
        // and returns false at the null check below.
        case 3:
        case 7:
        {
          if(notification_el_cat_id != -10)
          {
            if(notification_el_cat_id == 4 || notification_el_cat_id == 1 || notification_el_cat_id == 2)
            {
              Logger.debug("NRR", String.format("processNotificationObject reminders for el=%d:%d",
                                                notification_el_cat_id, notification_el_id));

              String periodic_reminder = "";
              String periodic_reminder_id = "";
              int periodic_reminder_type = -1;
              int periodic_reminder_ser_id = -1;
              int periodic_reminder_num_id = -1;
              int periodic_reminder_increment_id = -1;
              int periodic_reminder_folder = -1;
              // Every value starts at -1 or "". So a missing row leaves
              // periodic_reminder_increment_id negative and selects the marks-list page.
              int mark_reminder = -1;
              int mark_date_modify = -1;

              Cursor c = null;
              try
              {
                c = DataUtils.query(ElementStore.MarkQuery.forElement(notification_el_cat_id, notification_el_id));
                // Columns are read by position: 0–2 are the mark ids, 8 the modify date, 11 the
                // flag, 12 the reminder, 13 the text and 14 the folder. The query's column order
                // must keep these indexes.
                if(c != null && c.getCount() > 0 && c.moveToFirst())
                {
                  periodic_reminder_ser_id = c.getInt(0);
                  periodic_reminder_num_id = c.getInt(1);
                  periodic_reminder_increment_id = c.getInt(2);

                  periodic_reminder_type = c.getInt(11);
                  mark_reminder = c.getInt(12);

                  mark_date_modify = c.getInt(8);
                  periodic_reminder = c.getString(13);
                  // The reminder key is derived from the same ser and num ids passed as
                  // mark_ser_id and mark_num_id.
                  periodic_reminder_id = FavoriteStore.getReminderKey(periodic_reminder_ser_id, periodic_reminder_num_id);

                  periodic_reminder_folder = c.getInt(14);

                  // more than one reminder found: no single mark to edit
                  if(c.moveToNext()) periodic_reminder_increment_id = -1;
                }
              }
              finally
              {
                if(c != null) c.close();
              }

              // Reached only with exactly one matching row whose increment id is zero or more.
              // This branch opens that one mark for editing.
              if(periodic_reminder_increment_id >= 0)
              {
                // The extras copy the row read above, so MarkEditActivity opens with the stored
                // values of the mark. tab_name is the key that the SINGLE_TOP check below compares
                // against.
                callIntent = new Intent(processNotificationObjectContext, MarkEditActivity.class);
                // set start parameter
                BundleUtils.putString(callIntent, "bundle_param_element",
                                      Element.formatParam(notification_el_cat_id, notification_el_id));
                BundleUtils.putInt(callIntent, "mark_ser_id", periodic_reminder_ser_id);
                BundleUtils.putInt(callIntent, "mark_num_id", periodic_reminder_num_id);

                BundleUtils.putInt(callIntent, "mark_increment_id", periodic_reminder_increment_id);
                BundleUtils.putInt(callIntent, "mark_flag", periodic_reminder_type);
                BundleUtils.putInt(callIntent, "mark_reminder", mark_reminder);

                BundleUtils.putString(callIntent, "mark_periodic_reminder",
                                      StringUtils.orDefault(periodic_reminder_id, ""));
                BundleUtils.putInt(callIntent, "mark_date_modify", mark_date_modify);

                BundleUtils.putString(callIntent, "mark_text", periodic_reminder);
                BundleUtils.putInt(callIntent, "mark_folder_id", periodic_reminder_folder);
                tab_name = MarkEditActivity.describeMark(periodic_reminder_increment_id);
              }
              else
              {// mark not found, create other page
                // No single mark. Category 2 opens the user page at its marks tab, and the other
                // two categories open the element page at its marks fragment.
                // marks_try_open_reminder is set in both.
                boolean is_user_activity = notification_el_cat_id == 2;
                if(is_user_activity)
                  callIntent = new Intent(processNotificationObjectContext, OtherUserActivity.class);
                else
                  callIntent = new Intent(processNotificationObjectContext, OneElementActivity.class);
                BundleUtils.putString(callIntent, "bundle_param_element",
                                      Element.formatParam(notification_el_cat_id, notification_el_id));

                String one_element_activity_name = StringUtils.getString(processNotificationObjectContext, is_user_activity ? R.string.action_marks_with_user : R.string.action_element_marks);
                if(is_user_activity)
                  BundleUtils.putString(callIntent, "user_activity", one_element_activity_name);
                else
                  BundleUtils.putString(callIntent, "one_element_start_fragment", one_element_activity_name);
                BundleUtils.putBoolean(callIntent, "marks_try_open_reminder", true);

                // The tab key must come from the same fragment that the intent opens, or the
                // SINGLE_TOP check never matches.
                tab_name = is_user_activity ? OtherUserMarksFragment.formatMarksKey(notification_el_cat_id,
                                                                                    notification_el_id) : OneElementMarksFragment.marksKey(notification_el_cat_id,
                                                                                                                                           notification_el_id);
              }
            }
          }
          else
          {
            // Notes are addressed by id alone; the category is used only to choose this path.
            Logger.debug("NRR", String.format("processNotificationObject reminders for note_id=%d", notification_el_id));
            callIntent = new Intent(processNotificationObjectContext, OneNoteActivity.class);
            BundleUtils.putInt(callIntent, "note_id", notification_el_id);
            tab_name = OneNoteActivity.formatNoteParam(notification_el_id);
          }

          // Null here means the category was neither -10 nor one of 4, 1 or 2.
          if(callIntent == null) return(false);

          // try to change view of finded reminders
          if(clear_task_flag)
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          else if(NotificationResponseActivity.isTabActive(tab_name))
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          app_page_name = "nrr:one_reminder";
        }break;

        // An app notification is opened only while its state is 0. Otherwise the method returns
        // false without launching.
        case 4:
        {
          Logger.debug("NRR", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d", notification_el_id, notification_el_cat_id));

          Element.NotificationElement notification = (Element.NotificationElement)ElementFactory.getElement(notification_el_id, notification_el_cat_id);
          if(notification != null && notification.state == 0)
          {
            callIntent = new Intent(processNotificationObjectContext, TalvovanNotificationsActivity.class);
            BundleUtils.putInt(callIntent, "talvovan_notification_id", notification_el_id);

            String talvovan_notification_type;
            // Priority is important, then needs-response, then all. The chosen label goes into the
            // extra and also into NotificationCategory.fromName for the tab key, so both use the
            // same text.
            if(notification.important) talvovan_notification_type = "Важные";
            else if(notification.needsResponse) talvovan_notification_type = "Нужен ответ";
            else talvovan_notification_type = "Все";

            BundleUtils.putString(callIntent, "talvovan_notification_type", talvovan_notification_type);
            tab_name = NotificationTypes.getTypeKey(NotificationCategory.fromName(talvovan_notification_type));

            if(clear_task_flag)
              callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            else if(NotificationResponseActivity.isTabActive(tab_name))
              callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Launched here rather than through the shared launch at the end, so this case returns
            // directly.
            BaseActivity.launchActivity(processNotificationObjectContext, callIntent, "nrr:one_talvovan_notification");
            return(true);
          }
          return(false);
        }

        case 5:
        {// go to page of app events
          // Only a version element keyed "BIM_VERSION" opens the about screen; any other element
          // returns false.
          Element.VersionElement ev_ver = (Element.VersionElement)ElementFactory.getElement(notification_el_id, notification_el_cat_id);
          if(ev_ver != null && ev_ver.key.equals("BIM_VERSION"))
          {
            callIntent = new Intent(processNotificationObjectContext, AboutApplicationActivity.class);
            app_page_name = "nrr:app_event";

            if(clear_task_flag)
              callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            else if(NotificationResponseActivity.isTabActive(AboutApplicationActivity.getScreenKey()))
              callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            BaseActivity.launchActivity(processNotificationObjectContext, callIntent, app_page_name);
            return(true);
          }
          return(false);
        }

        // Periodic-reminder mark. The query is the same one as for types 3 and 7. Here any row,
        // even one of several, counts as found and the first row is used; a negative increment id
        // is not checked.
        case 8:
        {
          String periodic_reminder;
          String periodic_reminder_id;
          int periodic_reminder_type;
          int periodic_reminder_ser_id;
          int periodic_reminder_num_id;
          int periodic_reminder_increment_id;
          int periodic_reminder_folder;
          int mark_reminder;
          int mark_date_modify;
          boolean mark_found;

          Cursor c = null;
          try
          {
            c = DataUtils.query(ElementStore.MarkQuery.forElement(notification_el_cat_id, notification_el_id));
            // The column positions are the same as in the type 3 and 7 branch.
            if(c != null && c.getCount() > 0 && c.moveToFirst())
            {
              periodic_reminder_ser_id = c.getInt(0);
              periodic_reminder_num_id = c.getInt(1);
              periodic_reminder_increment_id = c.getInt(2);

              periodic_reminder_type = c.getInt(11);
              mark_reminder = c.getInt(12);

              mark_date_modify = c.getInt(8);
              periodic_reminder = c.getString(13);
              periodic_reminder_id = FavoriteStore.getReminderKey(periodic_reminder_ser_id, periodic_reminder_num_id);

              periodic_reminder_folder = c.getInt(14);
              mark_found = true;
            }
            else
            {
              // Every local is assigned in both branches because these locals have no initial
              // values, and Java requires them to be definitely assigned before use below.
              periodic_reminder = "";
              periodic_reminder_id = "";
              periodic_reminder_ser_id = -1;
              periodic_reminder_increment_id = -1;
              mark_found = false;
              periodic_reminder_type = -1;
              periodic_reminder_num_id = -1;
              mark_reminder = -1;
              mark_date_modify = -1;
              periodic_reminder_folder = -1;
            }
          }
          finally
          {
            if(c != null) c.close();
          }

          if(mark_found)
          {
            callIntent = new Intent(processNotificationObjectContext, MarkEditActivity.class);
            // set start parameter
            BundleUtils.putString(callIntent, "bundle_param_element",
                                  Element.formatParam(notification_el_cat_id, notification_el_id));
            BundleUtils.putInt(callIntent, "mark_ser_id", periodic_reminder_ser_id);
            BundleUtils.putInt(callIntent, "mark_num_id", periodic_reminder_num_id);

            BundleUtils.putInt(callIntent, "mark_increment_id", periodic_reminder_increment_id);
            BundleUtils.putInt(callIntent, "mark_flag", periodic_reminder_type);
            BundleUtils.putInt(callIntent, "mark_reminder", mark_reminder);

            BundleUtils.putString(callIntent, "mark_periodic_reminder",
                                  StringUtils.orDefault(periodic_reminder_id, ""));
            BundleUtils.putInt(callIntent, "mark_date_modify", mark_date_modify);

            BundleUtils.putString(callIntent, "mark_text", periodic_reminder);
            BundleUtils.putInt(callIntent, "mark_folder_id", periodic_reminder_folder);
            tab_name = MarkEditActivity.describeMark(periodic_reminder_increment_id);
          }
          else if(notification_el != null)
          {// mark not found, open marks page of the element
            int element_type = notification_el.elementType;
            if(element_type > 0 && notification_el.elementId > 0)
            {
              // Type 2 is treated as a user here too, so OtherUserActivity is opened with the
              // marks-with-user action. Any other positive type opens OneElementActivity at its
              // marks fragment.
              boolean is_user_activity = element_type == 2;
              if(is_user_activity)
                callIntent = new Intent(processNotificationObjectContext, OtherUserActivity.class);
              else
                callIntent = new Intent(processNotificationObjectContext, OneElementActivity.class);
              BundleUtils.putString(callIntent, "bundle_param_element",
                                    Element.formatParam(notification_el.elementType, notification_el.elementId));

              if(is_user_activity)
                BundleUtils.putString(callIntent, "user_activity", StringUtils.getString(processNotificationObjectContext, R.string.action_marks_with_user));
              else
                BundleUtils.putString(callIntent, "one_element_start_fragment",
                                      StringUtils.getString(processNotificationObjectContext, R.string.action_element_marks));
              BundleUtils.putBoolean(callIntent, "marks_try_open_reminder", true);

              tab_name = is_user_activity ? OtherUserMarksFragment.formatMarksKey(notification_el.elementType, notification_el.elementId)
                                          : OneElementMarksFragment.marksKey(notification_el.elementType, notification_el.elementId);
            }
          }

          // Null when no mark was found and notification_el is null or has a type or id of zero or
          // below.
          if(callIntent == null) return(false);

          if(clear_task_flag)
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          else if(NotificationResponseActivity.isTabActive(tab_name))
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          app_page_name = "nrr:mark_periodic_reminder";
        }break;

        default:
          return(false);
      }// switch(...)
    }
    else
    {// not element, open the common page of the notification type
      // General pages by type alone. Types 5 and 8 have no general page and fall to the default,
      // returning false.
      switch(notification_obj_type)
      {
        // Messages history tab of the contacts menu. SINGLE_TOP is also set whenever the app is
        // visible, not only when the dialogs tab is active.
        case 1:
        {
          Logger.debug("NRR", "processNotificationObject show messages history");
          callIntent = new Intent(processNotificationObjectContext, ContactsMainMenuActivity.class);
          BundleUtils.putString(callIntent, "start_tab_activity", "messages_history_fragment_code");

          if(clear_task_flag)
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          else if(NotificationResponseActivity.isTabActive(DialogsLinks.getMainTag()) || NotificationResponseActivity.isAppVisible())
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          BaseActivity.launchActivity(processNotificationObjectContext, callIntent, "nrr:message_history");
          return(true);
        }

        // Forums tab. It uses the same visibility rule as message history.
        case 2:
        {
          callIntent = new Intent(processNotificationObjectContext, ContactsMainMenuActivity.class);
          BundleUtils.putString(callIntent, "start_tab_activity", "forums_fragment_code");

          Logger.debug("NRA", "processNotificationObject show forums");
          if(clear_task_flag)
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          else if(NotificationResponseActivity.isTabActive(ChannelPage.getMainTag()) || NotificationResponseActivity.isAppVisible())
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          BaseActivity.launchActivity(processNotificationObjectContext, callIntent, "nrr:forums");
          return(true);
        }

        // The marks tab, asked to show active reminders. The flag is passed as the string "true",
        // not as a boolean extra.
        case 3:
        {
          Logger.debug("NRR", "processNotificationObject show marks history");
          callIntent = new Intent(processNotificationObjectContext, ContactsMainMenuActivity.class);
          BundleUtils.putString(callIntent, "start_tab_activity", "all_marks_fragment_code");
          BundleUtils.putString(callIntent, "NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true));

          if(clear_task_flag)
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          else if(NotificationResponseActivity.isTabActive(AllMarksFragment.getTag2()))
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          BaseActivity.launchActivity(processNotificationObjectContext, callIntent, "nrr:marks_reminders");
          return(true);
        }

        // This case breaks instead of launching, so it is started by the shared launch at the end
        // of the method.
        case 4:
        {
          Logger.debug("NRR", "processNotificationObject show all talvovan notifications");
          callIntent = new Intent(processNotificationObjectContext, TalvovanNotificationsActivity.class);
          BundleUtils.putString(callIntent, "talvovan_notification_type", "Все");

          if(clear_task_flag)
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          else if(NotificationResponseActivity.isTabActive(NotificationTypes.getTypeKey(NotificationCategory.fromName("Все"))))
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          app_page_name = "nrr:talvovan_notifications";
        }break;

        // The all-notes page; SINGLE_TOP is set only when that tab is active.
        case 7:
        {
          Logger.debug("NRR", "processNotificationObject show all notes");
          callIntent = new Intent(processNotificationObjectContext, NotesActivity.class);

          if(clear_task_flag)
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          else if(NotificationResponseActivity.isTabActive(NotesActivity.getAllNotesTabName()))
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          BaseActivity.launchActivity(processNotificationObjectContext, callIntent, "nrr:old_notes");
          return(true);
        }

        default:
          return(false);
      }// switch(obj param)
    }

    // Only the element cases that break (1, 2, 3/7, 8) and general type 4 reach this point. Each
    // has a non-null intent by now.
    BaseActivity.launchActivity(processNotificationObjectContext, callIntent, app_page_name);
    return(true);
  }

  /**
   * Entry for notification broadcasts. Anything else is ignored before any extra is read.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if(!IsNotificationResponseIntent(intent)) return;

    // Defaults: -1 for ids and type, 0 for the date and "" for the tag. A missing extra therefore
    // reads as no object.
    int notification_obj_type = -1;
    int notification_el_id = -1;
    int notification_el_cat_id = -1;

    Element.MessageRef notification_el = null;
    long notification_obj_max_date_modify = 0;

    String notification_start_tag = "";
    boolean user_deleted_notification = false;

    if(intent != null)
    {
      notification_obj_type = BundleUtils.getInt(intent, "nrr_start_obj_type", -1);
      notification_start_tag = BundleUtils.getString(intent, "nrr_start_notification", "");

      user_deleted_notification = BundleUtils.getBoolean(intent, "nrr_user_deleted_notification",
                                                         false);
      // The date is read with getInt and widened to long, so it holds at most an int range.
      notification_obj_max_date_modify = BundleUtils.getInt(intent, "nrr_notification_type_max_date",
                                                            0);
      // The element reference goes to processNotificationObject; only the type 8 fallback reads
      // it.
      notification_el = Element.parseRef(BundleUtils.getString(intent, "nrr_element", ""));
    }
    // Handled only with a non-empty start tag or a positive type. With neither, for example type 0
    // or -1 and no tag, the broadcast is dropped.
    if((notification_start_tag != null && notification_start_tag.length() > 0) || notification_obj_type > 0)
    {
      // open is paired with close in finally, so both the deletion return and a thrown exception
      // still close.
      ListenerRegistry.open();
      try
      {
        StringBuilder notification_el_parse_code = new StringBuilder();
        notification_el_parse_code.append("processIntent ");
        notification_el_parse_code.append(ListenerRegistry.describe(notification_obj_type));
        notification_el_parse_code.append(" ");
        notification_el_parse_code.append("tag=");
        notification_el_parse_code.append(StringUtils.orDefault(notification_start_tag, "(null)"));

        Logger.debug("NRR", notification_el_parse_code.toString());
        Logger.record("NRR:" + notification_el_parse_code.toString());

        String notification_el_start_tag = StringUtils.orDefault(notification_start_tag, "");
        // Tag example "3:4:120": type 3, category 4, element 120. A missing or unparsable field
        // becomes -1, which for the id sends processing to the general-page branch.
        if(notification_el_start_tag.length() > 0)
        {// tag is "type:cat_id:id"
          StringUtils.Tokenizer el_tokenizer = new StringUtils.Tokenizer(notification_el_start_tag);
          notification_obj_type = el_tokenizer.nextInt(':', -1);
          notification_el_cat_id = el_tokenizer.nextInt(':', -1);
          notification_el_id = el_tokenizer.nextInt(':', -1);
        }
        else
        {// nothing to parse, work with object
          // Without a tag the type from the extras is kept and the category is cleared. The
          // element id stays -1, so only a general page can open.
          if(notification_obj_type < 0)
            notification_obj_type = -1;
          notification_el_cat_id = -1;
        }

        // A dismissal only records the deletion, with the latest date for the type, and logs it.
        // Nothing is opened.
        if(user_deleted_notification)
        {
          ListenerRegistry.recordDeletion(notification_obj_type, "delete notification",
                                          notification_obj_max_date_modify, true);
          StringBuilder on_delete_code = new StringBuilder();
          on_delete_code.append("deleteIntent for ");
          on_delete_code.append(ListenerRegistry.describe(notification_obj_type));
          on_delete_code.append(" ");
          on_delete_code.append("tag=");
          on_delete_code.append(StringUtils.orDefault(notification_start_tag, "(null)"));

          Logger.info("NRR", on_delete_code.toString());
          Logger.record("NRR:" + on_delete_code.toString());
          return;
        }

        // The receiver's context is passed, so processNotificationObject uses it rather than the
        // application context.
        processNotificationObject(notification_el_id, notification_el_cat_id, notification_obj_type, notification_el,
                                  context);
      }
      finally
      {
        ListenerRegistry.close();
      }
    }

  }
}
