package app.animation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.about.WebDavPublicFilesController;

/**
 * Routes the answers of screens and permission requests that a files browser started back to
 * it: the chosen file of an upload (request 118) and the storage permission (request 119).
 */
public class ActivityResultDispatcher {

    /**
     * Hands the file chosen for an upload to the controller; other requests, a cancelled choice or
     * a missing controller are ignored.
     */
    public static boolean dispatch(int requestCode, int resultCode, Intent data, WebDavPublicFilesController controller) {
        if (requestCode != WebDavPublicFilesController.REQUEST_UPLOAD || controller == null) return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        controller.upload(data.getData());
        return true;
    }

    /**
     * Announces the answer to the files browser's storage permission request (message
     * MSG_PERMISSION_RESULT, arg2 1 when granted) to the browsers of the activity. False for other
     * requests.
     */
    public static boolean dispatchPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        if (requestCode != WebDavPublicFilesController.REQUEST_READ_PERMISSION) return false;
        boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        ActivityMessenger.send(WebDavPublicFilesController.MSG_PERMISSION_RESULT, requestCode, granted ? 1 : 0, activity);
        return true;
    }
}
