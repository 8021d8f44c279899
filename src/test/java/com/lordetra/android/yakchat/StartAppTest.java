/*
 * Builds MainActivity from the manifest's launch intent and prints its screen text and latest
 * toast. It then checks that home started LoginActivity for a result, with request code 8000, and
 * builds and prints that login screen.
 */
package com.lordetra.android.yakchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: the launcher activity as the manifest names it, and the login screen that
 * opens over it for a new user.
 */
public class StartAppTest extends AppTestCase {

	@Test
	public void startShowsHomeAndLoginForNewUser() {
		Intent launch = launchIntent();
		MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		System.out.println("== home screen ==\n" + screenText(home.getWindow().getDecorView())
				+ "(toast) " + ShadowToast.getTextOfLatestToast());

		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		assertNotNull(login);
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// The request code is fixed, so home's result handling must expect this same value.
		assertEquals(8000, login.requestCode);
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		System.out.println("== login screen ==\n" + screenText(loginScreen.getWindow().getDecorView()));
	}
}
