package com.priviza.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class SSOHelper
{

    public static Intent checkInstalledPriviZaApps(Context context, List<String> failedURIsList)
    {
            String actionViewFinal = null;

            final PackageManager pm = context.getPackageManager();
            int versionCode = 0;

            List<PackageInfo> packs = pm.getInstalledPackages(0);
			
			Intent intentFinal = null;
			
            for (PackageInfo pack : packs)
            {
                if (pack.packageName.contains("com.priviza."))
                {
					String URIFinal = pack.packageName;
					if(!URIFinal.contains("com.priviza.pregnancy"))
					{
						if(URIFinal.contains(".debug"))
							URIFinal = URIFinal.replace(".debug","");
						
						Intent intent = new Intent(URIFinal + ".sso");

						if(!failedURIsList.contains(URIFinal + ".sso"))
						{
							if(intent.resolveActivity(pm) != null)
							{
								if(pack.versionCode > versionCode)
								{
									actionViewFinal = intent.getAction();
									versionCode = pack.versionCode;
								}
							}
						}
					}
                }
            }
			
			if(actionViewFinal != null)
				intentFinal = new Intent(actionViewFinal);
            return intentFinal;
    }

	public static String createCredentials()
	{
		return "YOUR_SSO_CREDENTIALS";
	}
}
