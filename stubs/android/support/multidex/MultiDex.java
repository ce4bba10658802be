// Stand-in for the multidex support library's MultiDex: there is no secondary dex to install here.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /**
     * This does nothing here, unlike the library, which loads secondary dex files on older
     * platforms.
     */
    public static void install(Context context) {
    }
}
