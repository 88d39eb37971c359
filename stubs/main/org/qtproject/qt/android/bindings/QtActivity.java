// Stand-in for Qt for Android's QtActivity, which the Qt host supplies and no registry serves.
// A plain Activity, so that the appcommon bridges compile and the app has its main activity.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
