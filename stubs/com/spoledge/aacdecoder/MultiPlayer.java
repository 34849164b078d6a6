/*
 * Stand-in for the player of the aacdecoder-android library (a native AAC decoder and player that
 * no package registry serves). It reads the stream and reports how much of it is buffered, worked
 * out from the bytes read and the stream's bit rate, but it decodes nothing and plays no sound.
 */
package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MultiPlayer {
    private static final int DEFAULT_BIT_RATE_KBPS = 128;

    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private boolean stopped;

    /**
     * decodeBufferCapacityMs is ignored here, unlike the library.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
	this.callback = callback;
	this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    /**
     * Returns at once; the stream is read on a thread of its own until it ends or stop() is called.
     */
    public void playAsync(final String url) {
	synchronized (this) {
	    stopped = false;
	}

	new Thread(new Runnable() {
	    @Override
	    public void run() {
		play(url);
	    }
	}).start();
    }

    private void play(String url) {
	try {
	    URLConnection connection = new URL(url).openConnection();
	    InputStream in = connection.getInputStream();
	    int bitRateKbps = connection.getHeaderFieldInt("icy-br", DEFAULT_BIT_RATE_KBPS);

	    // Unlike the library, this stub never calls playerMetadata or playerAudioTrackCreated.
	    callback.playerStarted();

	    byte[] buffer = new byte[4096];
	    long bytesRead = 0;
	    int read;

	    while ((read = in.read(buffer)) != -1) {
		bytesRead += read;
		// kbit/s are bits per millisecond
		int bufferedMs = (int) Math.min(bytesRead * 8 / bitRateKbps, audioBufferCapacityMs);

		synchronized (this) {
		    if (stopped) {
			break;
		    }
		    callback.playerPCMFeedBuffer(true, bufferedMs, audioBufferCapacityMs);
		}
	    }
	    in.close();
	} catch (Exception e) {
	    synchronized (this) {
		if (!stopped) {
		    callback.playerException(e);
		}
	    }
	}
    }

    public void stop() {
	// The reading thread ends at its next read.
	synchronized (this) {
	    stopped = true;
	}

	// Nothing was decoded, so there is no decoder performance to report.
	callback.playerStopped(0);
    }
}
