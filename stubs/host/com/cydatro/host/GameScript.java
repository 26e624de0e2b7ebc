/*
 * Stand-in for the game engine's script side, the example that starts the program:
 *   mvn -q test -Dtest=GameScript -Dcalls="getVersion;showShare:title,some text"
 * It starts the launcher activity, calls each named Manager method with the given arguments, prints what it
 * returns, runs the main looper, plays Android's part for a started pay screen, and prints the activities
 * started and the latest dialog or toast. Not named like a test, so a plain mvn test skips it.
 */
package com.cydatro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.cydatro.adapter.Manager;
import com.cydatro.adapter.StartActivity;
import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameScript {
	private StartActivity start;
	private AlertDialog dialogShown;
	private Toast toastShown;

	@Test
	public void run() throws Exception {
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		for (String call : System.getProperty("calls", "").split(";")) {
			if (call.isBlank())
				continue;
			String[] nameArgs = call.split(":", 2);
			String[] args = nameArgs.length > 1 ? nameArgs[1].split(",", -1) : new String[0];
			Method method = null;
			for (Method m : Manager.class.getMethods())
				if (m.getName().equals(nameArgs[0].trim()) && m.getParameterCount() == args.length)
					method = m;
			if (method == null) {
				System.out.println(call + ": Manager has no such method");
				continue;
			}
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++)
				values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.valueOf(args[i].trim()) : args[i];
			System.out.println(call + " -> " + method.invoke(null, values));
			playAndroid();
		}
		Thread.sleep(2000);
		playAndroid();
	}

	private void playAndroid() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent it; (it = shadowOf(start).getNextStartedActivity()) != null;) {
			System.out.println("started: " + it + " " + it.getExtras());
			if (it.getComponent() != null && it.getComponent().getClassName().equals(DangBeiPayActivity.class.getName())) {
				ShadowActivity pay = shadowOf(Robolectric.buildActivity(DangBeiPayActivity.class, it).setup().get());
				shadowOf(start).receiveResult(it, pay.getResultCode(), pay.getResultIntent());
			}
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != dialogShown) {
			dialogShown = dialog;
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toastShown) {
			toastShown = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
