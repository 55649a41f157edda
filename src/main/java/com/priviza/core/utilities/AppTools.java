/*
 * Reports whether a package is installed. The uri argument is passed to PackageManager as a
 * package name, and a NameNotFoundException means false.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppTools {
    public static boolean checkAppInstallation(Context context, String uri)
    {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try
        {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed ;
    }
}
