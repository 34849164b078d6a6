/*
 * Launches MainActivity the way the launcher does and checks its menu, the screen each button
 * starts, the first-run prefetch of the house station list, and the exit dialog.
 * MainActivity.firstRun is static and shared by all tests, so setUp clears it and only the
 * prefetch test sets it. The app replaces the default uncaught exception handler, so each test
 * puts back the one captured before launch.
 */
package com.lanlevia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanlevia.radio2.R;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Captured when the test object is built, before any launch installs
     * MainActivity.MyExceptionHandler.
     */
    private final Thread.UncaughtExceptionHandler testHandler = Thread.getDefaultUncaughtExceptionHandler();
    private HttpServer server;

    @Before
    public void setUp() {
	// the prefetch runs in its own test only
	MainActivity.firstRun = false;
    }

    @After
    public void tearDown() {
	Thread.setDefaultUncaughtExceptionHandler(testHandler);
	if (server != null) {
	    server.stop(0);
	}
    }

    /**
     * Starts the app as Android does: the manifest's launcher activity.
     */
    private static MainActivity launch() throws Exception {
	Context context = RuntimeEnvironment.getApplication();
	Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	// Taken from the manifest's launcher entry, so the cast fails if that entry names another
	// activity.
	Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private static Intent assertOpened(Activity from, Class<?> screen, String destination) {
	// Takes the next started intent off the shadow's queue; it is null when nothing was started.
	Intent intent = shadowOf(from).getNextStartedActivity();
	assertEquals(screen.getName(), intent.getComponent().getClassName());
	assertEquals(destination, intent.getStringExtra("destination"));
	return intent;
    }

    @Test
    public void launcherShowsMenu() throws Exception {
	MainActivity menu = launch();

	for (int id : new int[] {R.id.buttonHouse, R.id.fbLink, R.id.twitterLink, R.id.youtubeLink, R.id.aboutLink}) {
	    assertTrue(menu.findViewById(id).isShown());
	}
	assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MainActivity.MyExceptionHandler);
    }

    @Test
    public void houseButtonOpensHouseListAndClosesMenu() throws Exception {
	MainActivity menu = launch();
	menu.findViewById(R.id.buttonHouse).performClick();

	assertOpened(menu, RadioStationListActivity.class, "house");
	// The house button finishes the menu, while the links below leave it open.
	assertTrue(menu.isFinishing());
    }

    @Test
    public void socialLinksShowTheirPages() throws Exception {
	MainActivity menu = launch();
	int[] links = {R.id.fbLink, R.id.twitterLink, R.id.youtubeLink, R.id.aboutLink};
	String[] destinations = {"facebook", "twitter", "youtube", "homepage"};
	int[] pages = {R.string.facebook_url, R.string.twitter_url, R.string.youtube_url, R.string.homepage_url};

	for (int i = 0; i < links.length; i++) {
	    menu.findViewById(links[i]).performClick();
	    Intent intent = assertOpened(menu, SocialsActivity.class, destinations[i]);
	    Activity socials = Robolectric.buildActivity(SocialsActivity.class, intent).setup().get();
	    assertEquals(menu.getString(pages[i]), shadowOf((WebView) socials.findViewById(R.id.webView)).getLastLoadedUrl());
	}
	assertFalse(menu.isFinishing());
    }

    @Test
    public void prefetchOpensHouseListForOneStationOnly() throws Exception {
	URL list = new URL(RuntimeEnvironment.getApplication().getString(R.string.house_station_url));
	// Serves the app's own house list address and path with a single station.
	server = LocalServer.serve(list.getPort(), list.getPath(), LocalServer.stations("Deep"));
	MainActivity.firstRun = true;
	MainActivity menu = launch();

	// With one station the prefetch opens that list and finishes the menu on its own.
	LocalServer.waitFor(menu::isFinishing);
	assertOpened(menu, RadioStationListActivity.class, "house");

	// the rest run the download on the main thread, so that it is over when onCreate returns
	ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	server.stop(0);
	// Two stations, a cut-off list and no server at all each must start nothing and keep the menu
	// open; the answer is the failure message.
	for (String answer : new String[] {LocalServer.stations("Deep", "Soulful"), "<stations><item>", null}) {
	    // null leaves no server on that port, so the download fails.
	    server = answer == null ? null : LocalServer.serve(list.getPort(), list.getPath(), answer);
	    MainActivity.firstRun = true;
	    menu = launch();
	    shadowOf(Looper.getMainLooper()).idle();

	    assertNull(answer, shadowOf(menu).getNextStartedActivity());
	    assertFalse(menu.isFinishing());
	    if (server != null) {
		server.stop(0);
	    }
	}
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
	MainActivity menu = launch();

	menu.onBackPressed();
	// The dialog shown by onBackPressed, read from the shadow's record of the latest one.
	AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
	assertEquals("Are you sure you want to exit?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	// The negative button dismisses the dialog and the menu stays.
	dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	shadowOf(Looper.getMainLooper()).idle();
	assertFalse(menu.isFinishing());

	menu.onBackPressed();
	((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	shadowOf(Looper.getMainLooper()).idle();
	assertTrue(menu.isFinishing());
    }
}
