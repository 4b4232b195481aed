/*
 * Shows the change history of one forum message in a ListView. onCreate reads the element id,
 * which Element.parseId splits into group and index, and two message ids from the start
 * parameters. It passes them to a ForumMsgChangesController, which supplies the title, fills the
 * list and handles messages the base class leaves unprocessed. saveState writes the same keys so
 * the same message can be reopened.
 */
package ru.talvovan.app_288000040891;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import model.Element;

import app.about.ForumMsgChangesController;

import app.animation.Logger;

import app.animation.BundleUtils;

public class ForumOneMsgChangesActivity extends BaseActivity implements View.OnClickListener {
  /**
   * -1 means not supplied. changesFilter is never read from the parameters, so this activity
   * always passes -1 to the controller.
   */
  private int elementIndex = -1;
  private int elementGroup = -1;
  private int msgSerId = -1;
  private int msgNumId = -1;
  private int changesFilter = -1;

  private ForumMsgChangesController controller;

  @Override public void updateTitle() {
    super.updateTitle();
    setActionBarTitle(controller.getTitle());
    refreshOptionsMenu();
  }

  /**
   * When the base class leaves a message unprocessed, the controller's result is returned. If
   * there is no controller, a warning is logged and false is returned.
   */
  @Override public boolean handleMessage(Message message) {
    boolean processed = super.handleMessage(message);
    if (!processed) {
      if (controller != null) {
        return controller.handleMessage(message);
      } else {
        Logger.warn("forumOneMsgChangesRepresentationController", "handleMessage");
      }
    }
    return processed;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LayoutInflater inflater = getInflater(this);
    int layoutResID = R.layout.activity_one_forum_msg_changes_history;
    View fragmentView = inflater.inflate(layoutResID, null);
    setContentView(fragmentView);
    Bundle params;
    ListView lvMsgChanges = (ListView)fragmentView.findViewById(R.id.forumMsgChangesListView);
    elementIndex = elementGroup = -1;
    msgSerId = -1;
    msgNumId = -1;
    changesFilter = -1;
    params = getStartParams(savedInstanceState);
    if (params != null) {
      String recId = BundleUtils.getString(params, "bundle_param_element", "");
      Logger.ElementId recData = Element.parseId(recId);
      elementGroup = recData.type;
      elementIndex = recData.id;
      msgSerId = BundleUtils.getInt(params, "forum_msg_ser_id", -1);
      msgNumId = BundleUtils.getInt(params, "forum_msg_num_id", -1);
    }
    controller = new ForumMsgChangesController(this, elementIndex,
          elementGroup, msgSerId, msgNumId, changesFilter);
    controller.attachListView(lvMsgChanges);
  }

  /**
   * Uses the same keys onCreate reads. A null bundle is ignored and any exception while writing is
   * dropped.
   */
  @Override public void saveState(Bundle params) {
    if (params == null) return;
    try {
      BundleUtils.putString(params, "bundle_param_element", Element.formatParam(elementGroup, elementIndex));
      BundleUtils.putInt(params, "forum_msg_ser_id", msgSerId);
      BundleUtils.putInt(params, "forum_msg_num_id", msgNumId);
    } catch (Exception ignored) {}
  }

  @Override public void onClick(View v) {
  }

  @Override public String getLogTag() {
    return String.format("FontAdjustmentActivity:element=%d:%d;msg=%d:%d",
        elementGroup, elementIndex, msgSerId, msgNumId);
  }
}
