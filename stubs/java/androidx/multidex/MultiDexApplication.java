// Stand-in for androidx.multidex (not served by the registries here): a plain Application.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
