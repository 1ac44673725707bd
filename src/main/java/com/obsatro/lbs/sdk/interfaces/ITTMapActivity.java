/*
 * Declares the activity lifecycle callbacks and the two display-state queries that an implementing
 * map activity must provide.
 */
package com.obsatro.lbs.sdk.interfaces;

import android.content.Intent;
import android.os.Bundle;

public interface ITTMapActivity {

	void onCreate(Bundle savedInstanceState);

	void onDestroy();

	void onNewIntent(Intent intent);

	void onResume();

	void onPause();

	boolean isLocationDisplayed();

	boolean isRouteDisplayed();

}
