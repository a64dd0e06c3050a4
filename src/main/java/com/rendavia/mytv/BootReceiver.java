package com.rendavia.mytv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app after boot when the "autoStart" setting is on.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context.getSharedPreferences("xctv", Context.MODE_PRIVATE).getBoolean("autoStart", false)) {
			Intent start = new Intent(context, SplashActivity.class);
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(start);
		}
	}
}
