/*
 * Application subclass that starts Crashlytics reporting, keeps itself in a static field, and
 * registers the device through the session's GCM manager at startup.
 */
package app.evrimex.android;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class AppController extends Application {
	
	private static AppController instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Fabric.with(this, new Crashlytics());
		
		instance = this;
		
		AppSession.getInstance(getApplicationContext()).getGcmManager().registerDevice();
	}	
	
}
