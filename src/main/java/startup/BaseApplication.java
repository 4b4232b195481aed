package startup;

import android.app.Application;

/**
 * The app's Application base; ApplicationCustom extends it.
 */
public class BaseApplication extends Application {
}
