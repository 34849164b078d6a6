/*
 * Drives BackgroundPlay under Robolectric with station intents shaped like the ones RadioActivity
 * sends, against local HTTP servers serving a playlist or an endless stream of zero bytes. Each
 * test binds a service, pumps the main looper until BackgroundPlay.isPlaying changes or a pause
 * passes, and destroys the service, checking that playback stops at once and that bytes arriving
 * later start nothing. The last test follows the foreground notification's content intent back
 * into RadioActivity.
 */
package com.lanlevia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanlevia.radio2.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayTest {
    private HttpServer server;

    @After
    public void tearDown() {
	if (server != null) {
	    server.stop(0);
	}
    }

    private static Intent station(String name, String link, String codec) {
	Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundPlay.class)
		.putExtra("stationStreamLink", link).putExtra("stationStreamName", name)
		.putExtra("stationStreamImage", "http://localhost/" + name + ".png").putExtra("destination", "house");
	return codec == null ? intent : intent.putExtra("stationStreamCodec", codec);
    }

    /**
     * Binds the service as Android does for RadioActivity.
     */
    private static ServiceController<BackgroundPlay> bind(Intent station) {
	// Creates and binds the service without starting it, the path a BIND_AUTO_CREATE binding
	// takes.
	return Robolectric.buildService(BackgroundPlay.class, station).create().bind();
    }

    /**
     * Stopping a server started on port 0 leaves a link to a port that was just free, with nothing
     * listening on it.
     */
    private static String unreachable() throws Exception {
	HttpServer closed = LocalServer.serve(0);
	closed.stop(0);
	return LocalServer.url(closed, "/deep.aac");
    }

    @Test
    public void mp3ThenAacStationPlayUntilDestroyed() throws Exception {
	// The .pls answer lists entries at localhost without this server's port; the other paths get
	// the slow stream.
	server = LocalServer.serve(0, exchange -> {
	    if (exchange.getRequestURI().getPath().equals("/deep.pls")) {
		LocalServer.reply(exchange, "[playlist]\nFile1=http://localhost/deep.mp3\nFile2=http://localhost/other.mp3\n".getBytes());
		return;
	    }
	    // an endless AAC stream at 128 kbit/s, ended after five seconds
	    exchange.sendResponseHeaders(200, 0);
	    try (OutputStream stream = exchange.getResponseBody()) {
		// Each write is 1000 bytes followed by 50 ms, so the 8000 bytes of half a second at 128
		// kbit/s are out only after seven sleeps, 350 ms.
		for (int i = 0; i < 100; i++) {
		    stream.write(new byte[1000]);
		    stream.flush();
		    Thread.sleep(50);
		}
	    } catch (Exception listenerLeft) {
	    }
	});
	// Registers the first playlist entry with the shadow media player so it can prepare it, with a
	// 60-second duration and no preparation delay.
	ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/deep.mp3"), new ShadowMediaPlayer.MediaInfo(60_000, 0));
	List<ShadowMediaPlayer> players = new ArrayList<>();
	// Keeps each shadow player as it is created, so the mp3 station's player can be checked after
	// the next station binds.
	ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

	// a station without a codec plays as mp3
	ServiceController<BackgroundPlay> service = bind(station("Deep", LocalServer.url(server, "/deep.pls"), null));
	LocalServer.waitFor(BackgroundPlay::isPlaying);
	// isPlaying is checked with no looper idle in between, so destroy must clear it by itself.
	service.destroy();
	assertFalse(BackgroundPlay.isPlaying());

	service = bind(station("Deep", LocalServer.url(server, "/deep.aac"), "aac"));
	// END is the state a released MediaPlayer is in.
	assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	// half a second of the stream takes at least 350 ms to arrive
	assertFalse(BackgroundPlay.isPlaying());
	LocalServer.waitFor(BackgroundPlay::isPlaying);
	service.destroy();
	// Runs whatever the service posted to the main thread before the last check.
	shadowOf(Looper.getMainLooper()).idle();
	assertFalse(BackgroundPlay.isPlaying());
    }

    @Test
    public void aacStationDestroyedWhileBufferingStopsReading() throws Exception {
	// The latches order the handler and the test: requested after the first bytes, the rest held
	// back until destroyed, and sent once the handler is done.
	CountDownLatch requested = new CountDownLatch(1), destroyed = new CountDownLatch(1), sent = new CountDownLatch(1);
	server = LocalServer.serve(0, exchange -> {
	    exchange.sendResponseHeaders(200, 0);
	    try (OutputStream stream = exchange.getResponseBody()) {
		// 250 ms at 128 kbit/s, then a second once the service is gone
		stream.write(new byte[4000]);
		stream.flush();
		requested.countDown();
		destroyed.await();
		stream.write(new byte[16000]);
	    } catch (Exception listenerLeft) {
	    }
	    // Reached also when the write fails because the reader went away.
	    sent.countDown();
	});

	ServiceController<BackgroundPlay> service = bind(station("Deep", LocalServer.url(server, "/deep.aac"), "aac"));
	requested.await(5, TimeUnit.SECONDS);
	service.destroy();
	destroyed.countDown();
	sent.await(5, TimeUnit.SECONDS);
	// Gives the service's reader time to take in the later 16,000 bytes, 20,000 in all, before the
	// looper runs what it posted.
	Thread.sleep(300);
	shadowOf(Looper.getMainLooper()).idle();

	assertFalse(BackgroundPlay.isPlaying());
    }

    @Test
    public void unreachableAacStreamDoesNotPlay() throws Exception {
	ServiceController<BackgroundPlay> service = bind(station("Deep", unreachable(), "aac"));
	// Gives the refused connection time to fail before the looper runs.
	Thread.sleep(500);
	shadowOf(Looper.getMainLooper()).idle();

	assertFalse(BackgroundPlay.isPlaying());
	service.destroy();
    }

    @Test
    public void notificationReopensTheLatestStation() throws Exception {
	// The first service is never destroyed; the second one bound is the latest station.
	bind(station("Deep", unreachable(), "aac"));
	String link = unreachable();
	BackgroundPlay second = bind(station("Soulful", link, "aac")).get();

	// The shadows expose the intent saved inside the PendingIntent of the second service's last
	// foreground notification.
	Intent reopen = shadowOf(shadowOf(second).getLastForegroundNotification().contentIntent).getSavedIntent();
	assertEquals(RadioActivity.class.getName(), reopen.getComponent().getClassName());
	assertEquals(link, reopen.getStringExtra("stationStreamLink"));
	assertEquals("http://localhost/Soulful.png", reopen.getStringExtra("stationStreamImage"));
	assertEquals("aac", reopen.getStringExtra("stationStreamCodec"));
	assertEquals("house", reopen.getStringExtra("destination"));
	assertEquals("notification", reopen.getStringExtra("intentSource"));

	// Built from that intent, the player shows the station name carried in it.
	RadioActivity player = Robolectric.buildActivity(RadioActivity.class, reopen).setup().get();
	assertEquals("Soulful", ((TextView) player.findViewById(R.id.stationName)).getText().toString());
    }
}
