package net.lansaria.mobileelogbook;

import android.app.Application;
import android.content.Context;

/**
 * The application object. The field tables read their strings from the static instance and
 * context, so both are set before any activity starts.
 */
public class MobileTelterexApplication extends Application {
	public static MobileTelterexApplication instance;
	public static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application's onCreate runs before any activity's, so both fields are set whenever a
		// screen reads them.
		instance = this;
		appContext = getApplicationContext();
	}
}
