/*
 * Opens RadioActivity with the extras a station list sends, then checks the play control binds and
 * unbinds BackgroundPlay with those extras and that the now-playing line follows the stream's
 * title over the five-second refresh.
 */
package com.lanlevia.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.lanlevia.radio2.R;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {
    /**
     * The five extras RadioActivity must hand on unchanged.
     */
    private static final String[] EXTRAS = {"stationStreamLink", "stationStreamName", "stationStreamImage", "stationStreamCodec", "destination"};

    private static RadioActivity open(String link) {
	Intent station = new Intent().putExtra("stationStreamLink", link).putExtra("stationStreamName", "Deep")
		.putExtra("stationStreamImage", "http://localhost/deep.png").putExtra("stationStreamCodec", "mp3")
		.putExtra("destination", "house");
	return Robolectric.buildActivity(RadioActivity.class, station).setup().get();
    }

    @Test
    public void playBindsBackgroundPlayWithStationAndStopUnbinds() {
	// Port 1 has no server here; only the binding is under test.
	RadioActivity player = open("http://localhost:1/deep.pls");
	Button control = (Button) player.findViewById(R.id.playButton);
	assertEquals("Deep", ((TextView) player.findViewById(R.id.stationName)).getText().toString());
	assertEquals("Play", control.getText().toString());

	control.performClick();
	ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	// The bind intent is read back through the shadow application's record of started services.
	Intent bound = application.getNextStartedService();
	assertEquals(BackgroundPlay.class.getName(), bound.getComponent().getClassName());
	for (String extra : EXTRAS) {
	    assertEquals(player.getIntent().getStringExtra(extra), bound.getStringExtra(extra));
	}
	// Stop shows as soon as the bind succeeds, before any playback.
	assertEquals("Stop", control.getText().toString());

	control.performClick();
	// Stop unbinds the connection kept from the earlier bind.
	assertEquals(1, application.getUnboundServiceConnections().size());
	assertEquals("Play", control.getText().toString());
    }

    @Test
    public void nowPlayingShowsAndRefreshesTheStreamTitle() throws Exception {
	// An array lets the handler read the title the test changes later.
	String[] title = {"Deep Crew - Night Drive"};
	// Every path gets the status page, so the reader finds the title there whatever it asks for.
	HttpServer server = LocalServer.serve(0, exchange -> LocalServer.reply(exchange,
		("<html><body>1,1,5,9,128,1," + title[0] + "</body></html>").getBytes(StandardCharsets.UTF_8)));
	try {
	    TextView nowPlaying = (TextView) open(LocalServer.url(server, "/stream")).findViewById(R.id.nowPlaying);
	    LocalServer.waitFor(() -> nowPlaying.getText().toString().equals("Deep Crew - Night Drive"));

	    title[0] = "Jingle";
	    // Running five seconds of looper time fires the refresh posted with REFRESH_MS delay.
	    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	    // "Jingle" has no dash, so artist equals title and the line shows it alone.
	    LocalServer.waitFor(() -> nowPlaying.getText().toString().equals("Jingle"));
	} finally {
	    server.stop(0);
	}
    }
}
