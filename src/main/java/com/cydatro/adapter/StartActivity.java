/*
 * Launcher activity that gives itself to Manager.init on creation, passes the int extra "back" of
 * any returned result to Pay.callback (0 when no intent came back), and calls
 * Manager.releaseDownload before it is destroyed.
 */
package com.cydatro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Manager.init(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Pay.callback(data == null ? 0 : data.getIntExtra("back", 0));
	}

	@Override
	protected void onDestroy() {
		Manager.releaseDownload();
		super.onDestroy();
	}
}
