/*
 * Stand-in for the TV app store's pay screen (its pay SDK can't be had here). It bills nothing:
 * it finishes at once with the int extra "back", 0 (not paid). Only a test may set answer to 1 (paid).
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {
	public static int answer = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("back", answer));
		finish();
	}
}
