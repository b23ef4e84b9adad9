/*
 * Shows the printing preferences screen, with default settings initialised first and the app
 * version appended to the title.
 */
package cz.calnora.elio.vrpdriver;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ActivitySettings extends PreferenceActivity{
	
	public static String getAppVersionName(Context c){
	    try{
	    	PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
	        return packageInfo.versionName;
	    }catch(Exception e){
			// Any lookup failure yields an empty version, leaving only a trailing space in the
			// title.
			return "";
	    }
	}
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		
        DeviceSettings.initDefaults(this);

        setTitle(getTitle()+ " "+getAppVersionName(this));
		
        addPreferencesFromResource(R.xml.pref_printing);
    }
}
