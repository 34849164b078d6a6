/*
 * Opens the house station list against a local server at the app's configured address, checks the
 * names shown and the extras a tap hands to RadioActivity, then checks the screen stays empty when
 * nothing answers.
 */
package com.lanlevia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lanlevia.radio2.R;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RadioStationListActivityTest {
    private static RadioStationListActivity open() {
	Intent intent = new Intent().putExtra("destination", "house");
	return Robolectric.buildActivity(RadioStationListActivity.class, intent).setup().get();
    }

    @Test
    public void showsHouseStationsAndTapOpensPlayer() throws Exception {
	URL list = new URL(RuntimeEnvironment.getApplication().getString(R.string.house_station_url));
	// Listens on the port and path of house_station_url, so the activity's own request reaches it.
	HttpServer server = LocalServer.serve(list.getPort(), list.getPath(), LocalServer.stations("Deep", "Soulful"));
	try {
	    RadioStationListActivity screen = open();
	    ListView stations = (ListView) screen.findViewById(R.id.stationList);
	    // The adapter appears only once onPostExecute has run on the main looper.
	    LocalServer.waitFor(() -> stations.getAdapter() != null);

	    // Lays out the rows, so the child count is the number of stations.
	    shadowOf(stations).populateItems();
	    assertEquals(2, stations.getChildCount());
	    assertEquals("Deep", stations.getItemAtPosition(0).toString());
	    assertEquals("Soulful", stations.getItemAtPosition(1).toString());

	    // Taps the second row, Soulful.
	    shadowOf(stations).performItemClick(1);
	    Intent player = shadowOf(screen).getNextStartedActivity();
	    assertEquals(RadioActivity.class.getName(), player.getComponent().getClassName());
	    // The values are those stations() wrote for Soulful.
	    assertEquals("http://localhost/Soulful.pls", player.getStringExtra("stationStreamLink"));
	    assertEquals("Soulful", player.getStringExtra("stationStreamName"));
	    assertEquals("http://localhost/Soulful.png", player.getStringExtra("stationStreamImage"));
	    assertEquals("aac", player.getStringExtra("stationStreamCodec"));
	    assertEquals("house", player.getStringExtra("destination"));
	} finally {
	    server.stop(0);
	}
    }

    @Test
    public void unreachableListLeavesScreenEmpty() {
	// the download runs on the main thread, so that it is over when onCreate returns
	ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	// No server listens on the house address here, so the load fails and onPostExecute gets null.
	RadioStationListActivity screen = open();

	assertNull(((ListView) screen.findViewById(R.id.stationList)).getAdapter());
    }
}
