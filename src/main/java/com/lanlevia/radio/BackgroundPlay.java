/*
 * Plays a radio station stream inside a foreground service, started when a client binds with the
 * station's extras. onBind stores those extras and shows a notification that reopens the radio
 * screen. It then creates a new MediaPlayer and MultiPlayer, takes a wifi lock and starts a thread
 * that calls play(). The codec string chooses the path: "aac" goes through MultiPlayer.playAsync,
 * and any other value goes through MediaPlayer's async prepare, whose onPrepared callback calls
 * play() again to start. The static codec, player and isRadioPlaying fields let isPlaying() report
 * state without a service instance, and the info, error, buffer and stop callbacks keep the flag
 * current.
 */
package com.lanlevia.radio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanlevia.radio2.R;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class BackgroundPlay extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

    //MediaPlayer object
    private static MediaPlayer mediaPlayer;

    //mPlayer wifi lock instance, in order to be able to lock wifi mode 
    private WifiManager.WifiLock wifiLock;

    //station data
    private String streamLink, streamName, streamImage, destination;

    //String constants instance
    private static String streamCodec = "mp3";
    /**
     * Only this exact lowercase value selects the AAC path, since equals is case-sensitive; "AAC"
     * or any other codec goes to MediaPlayer.
     */
    private static final String TYPE_AAC = "aac";

    //Multiplayer instance 
    private static final int AAC_BUFFER_CAPACITY_MS = 2500;
    /**
     * Passed, with the buffer size above, to the MultiPlayer constructor in onBind as millisecond
     * capacities.
     */
    private static final int AAC_DECODER_CAPACITY_MS = 700;
    private MultiPlayer multiPlayer;

    //new thread definition
    private Thread backgroundThread;
    /**
     * Set only when prepare() finds a playlist extension in the link.
     */
    private PlsParser parser;

    /**
     * volatile because it is written from prepare's worker thread, the MultiPlayer callbacks and
     * the main thread, and read through the static isPlaying(); for AAC it is the only playing
     * state.
     */
    private static volatile Boolean isRadioPlaying = false;
    private final int NOTIFICATION_ID = 4731;
    private final int REQUEST_CODE = 1321;

    /**
     * Set true by the playback thread right after play() returns, which is before sound starts
     * because prepare() hands off to yet another thread; cleared in onDestroy.
     */
    public static boolean isRunning;

    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    
    @Override
    public void onCreate() {
	super.onCreate();
    }

    /**
     * Stops the player for the current codec, interrupts the last playback thread, and releases
     * the wifi lock that only onBind creates, so a bind must have happened first.
     */
    public void onDestroy() {
	super.onDestroy();
	stop();

	if (backgroundThread != null) {
	    Thread proxy = backgroundThread;
	    backgroundThread = null;
	    
	    proxy.interrupt();
	}
	
	wifiLock.release();

	isRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
	// With no extras, the station fields and codec from the previous bind are kept.
	Bundle bundle = intent.getExtras();
	
	if(bundle != null) {
	    streamLink = bundle.getString("stationStreamLink");
	    streamName = bundle.getString("stationStreamName");
	    streamImage = bundle.getString("stationStreamImage");
	    // A bundle without this key keeps "mp3", so play() and stop() always have a codec.
	    streamCodec = bundle.getString("stationStreamCodec", "mp3");
	    destination = bundle.getString("destination");
	}
	
	// The notification is built after the fields are read, so its tap intent carries this
	// station's extras.
	startForeground(NOTIFICATION_ID, getCompatNotification());
	
	try {
	    // The player of the station bound before is released, not just dropped.
	    if (mediaPlayer != null) {
		mediaPlayer.release();
	    }
	    mediaPlayer = new MediaPlayer();
	    mediaPlayer.setOnCompletionListener(this);
	    mediaPlayer.setOnErrorListener(this);
	    mediaPlayer.setOnPreparedListener(this);
	    mediaPlayer.setOnInfoListener(this);
	    // Both players are created on every bind, whatever the codec, because stop() and play()
	    // pick one by reading the static codec.
	    multiPlayer = new MultiPlayer(multiPlayerCallback, AAC_BUFFER_CAPACITY_MS, AAC_DECODER_CAPACITY_MS);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	//set up a wifi lock for streaming
	wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mPlayerLock");
	// Held until onDestroy so the wifi radio stays in full mode while streaming.
	wifiLock.acquire();

	//start a new playback thread
	if (backgroundThread != null) {
	    Thread proxy = backgroundThread;
	    backgroundThread = null;
	    
	    proxy.interrupt();
	}

	backgroundThread = new Thread(new Runnable() {
	    @Override
	    public void run() {
		play();
		isRunning = true;
	    }
	});
	
	// The MediaPlayer was just recreated, so the MP3 path always reads false here and starts the
	// thread. The AAC path reads isRadioPlaying.
	if (!isPlaying()) {
	    backgroundThread.start();
	}
        
        final Runnable checker = new Runnable() {
            public void run() {
                if (isRunning && isPlaying() == false) {
                }
            }
        };
        
        // No binder is returned, so binding only triggers playback and gives the client nothing to
        // call.
        return null;
    }

    /**
     * getResponseCode returns -1 when no valid HTTP response arrives, so any real status counts. A
     * 404 gives true, while an empty string, a malformed URL or a timeout give false.
     */
    private boolean checkConnection(String client) {
	boolean result = false;

	try {
	    if(!client.isEmpty()) {
		URL url = new URL(client);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(5000);
		conn.addRequestProperty("User-Agent", "Mozilla/5.0");
		conn.setInstanceFollowRedirects(true);
		// This static call changes the redirect default for every HttpURLConnection opened
		// afterwards in the process.
		HttpURLConnection.setFollowRedirects(true);

		int status = conn.getResponseCode();

		if (status > 0) {
		    result = true;
		}
	    }
	} catch (Exception e) {
	    Log.w("WARN", "Check connection: " + e.getMessage());
	}

	return result;
    }

    /**
     * If the system kills the service after a start, it is restarted with the last intent
     * delivered again; playback itself only begins in onBind.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
	return START_REDELIVER_INTENT;
    }

    /**
     * For MP3, the first call prepares and onPrepared calls play() again, which now starts: bind
     * thread, play, prepare, prepareAsync, onPrepared sets isPrepared, play, start. AAC has no
     * prepared step here, so each call goes through prepare() to playAsync.
     */
    public void play() {
	if(streamCodec.equals(TYPE_AAC)) {	// AAC
	    prepare();
	} else {				// MP3
	    if(isPrepared) {
		isRadioPlaying = true;
		mediaPlayer.start();
	    } else {
		prepare();
	    }
	}
	
	
    }

    public void stop() {
	// Cleared for both codecs, or an AAC station bound after an MP3 one reads it as playing and
	// never starts.
	isRadioPlaying = false;

	if(streamCodec.equals(TYPE_AAC)) {
	    // Stopped even while under 500 ms is buffered and the flag is false, or the stream goes
	    // on after the service is gone.
	    multiPlayer.stop();
	} else {
	    mediaPlayer.stop();
	    mediaPlayer.reset();
	}
    }

    public void prepare() {
	Thread thread = new Thread(new Runnable() {
	    @Override
	    public void run() {
		// The match is a case-insensitive substring test, so "List.M3U8?id=2" matches; ".m3u"
		// already covers ".m3u8".
		if (streamLink.toLowerCase().contains(".pls") || streamLink.toLowerCase().contains(".m3u") || 
		    streamLink.toLowerCase().contains(".m3u8") || streamLink.toLowerCase().contains(".xspf") || 
		    streamLink.toLowerCase().contains(".txt")) {
		  
		    parser = new PlsParser(streamLink);
		    ArrayList<String> urls = parser.getUrls();

		    if (urls == null || urls.size() == 0) {
			stop();
			return;
		    }

		    // Only the first entry is used, and streamLink is overwritten, so later prepare()
		    // calls skip the parser.
		    streamLink = urls.get(0);
		}

		try {
		    if(streamCodec.equals(TYPE_AAC)) {	// AAC
			multiPlayer.playAsync(streamLink);
		    } else {				// MP3
			mediaPlayer.setDataSource(streamLink);
			mediaPlayer.prepareAsync();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    
		    stop();
		}
	    }
	});
	
	thread.start();
    }

    /**
     * Set by onPrepared and by the AAC buffer callback, and cleared by onCompletion; play() reads
     * it only on the MP3 path to choose between start and prepare.
     */
    private boolean isPrepared = false;
    
    @Override
    public void onPrepared(MediaPlayer mp) {
	isPrepared = true;
	play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
	// Stop and reset return the player to idle, and clearing isPrepared makes the next play()
	// prepare again instead of calling start.
	isRadioPlaying = false;

	mp.stop();
	mp.reset();

	isPrepared = false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
	// Mirrors buffering into the flag. The MP3 branch of isPlaying() asks mediaPlayer directly, so
	// there the flag is not what callers see.
	if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
	    isRadioPlaying = false;
	} else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
	    isRadioPlaying = true;
	}
	
	return false; 
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
	isRadioPlaying = false;
	
	stop();
	
	switch (what) {
	    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
		Log.v("ERROR", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);

		break;
		
	    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
		Log.v("ERROR", "MEDIA ERROR SERVER DIED " + extra);

		break;
		
	    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
		Log.v("ERROR", "MEDIA ERROR UNKNOWN " + extra);

		break;
	}
	
	// Returning false makes MediaPlayer also call onCompletion, which clears isPrepared.
	return false;
    }

    public static boolean isPlaying() {
	// The codec is static, so this reflects the station bound last. A null codec falls through to
	// the MediaPlayer checks.
	if(streamCodec != null && streamCodec.equals(TYPE_AAC)) {	// AAC MULTI PLAYER
	    return isRadioPlaying;
	} else if(mediaPlayer == null) {	// STATIC MEDIA PLAYER
	    return false;
	} else {				// MEDIA PLAYER
	    return mediaPlayer.isPlaying();
	}
    }
    
    /* -----------------------------------------------------------------------------------------------------
     * PlayerCallback implementation
     * -----------------------------------------------------------------------------------------------------
     */
    private final Handler handler = new Handler();

    /**
     * Stop and exception events are posted to the handler, which runs them on the thread where the
     * service was built. Buffer updates set the flags directly on the caller's thread.
     */
    public final PlayerCallback multiPlayerCallback = new PlayerCallback() {
	    @Override
	    public void playerStarted() {
	    }

	    @Override
	    public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
		// Integer division happens before the float conversion: 1250*100/2500 gives 50.0, but
		// 1249*100/2500 gives 49.0, not 49.96.
		float percentsFull = ((bufSizeMs)*100/bufCapacityMs);

		System.out.println("Buffer = "+percentsFull+"% , "+bufSizeMs+" / "+bufCapacityMs);
		
		if(isPlaying) {
		    isPrepared = true;
		    
		    // Less than 500 ms of audio counts as not playing. For example, 400 of 2500 ms gives
		    // false, and 500 gives true.
		    if(bufSizeMs < 500) {
			isRadioPlaying = false;
		    } else {
			isRadioPlaying = true;
		    }
		} else {
		    isRadioPlaying = false;
		}
	    }

	    @Override
	    public void playerStopped(int perf) {
		handler.post( new Runnable() {
		    public void run() { 
			isRadioPlaying = false; 
		    }
		});
	    }

	    @Override
	    public void playerException(final Throwable t) {
		handler.post( new Runnable() {
		    public void run() { 
			isRadioPlaying = false; 
		    }
		});
	    }

	    @Override
	    public void playerMetadata(String key, String value) {}

	    @Override
	    public void playerAudioTrackCreated(AudioTrack atrack) {}
    };
    
    /**
     * The fixed NOTIFICATION_ID makes each bind's startForeground replace the same notification.
     * The "intentSource" extra tells RadioActivity the tap came from here.
     */
    private Notification getCompatNotification() {
	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
	mBuilder.setSmallIcon(R.drawable.logotray)
		.setContentTitle(streamName)
		.setTicker("Music Playing")
		.setWhen(System.currentTimeMillis());

	Intent notificationIntent = new Intent(getApplicationContext(), RadioActivity.class);
	
	notificationIntent.putExtra("stationStreamLink", streamLink);
	notificationIntent.putExtra("stationStreamName", streamName);
	notificationIntent.putExtra("stationStreamImage", streamImage);
	notificationIntent.putExtra("stationStreamCodec", streamCodec);

	notificationIntent.putExtra("intentSource", "notification");
	notificationIntent.putExtra("destination", destination);

	// The request code is fixed, so FLAG_UPDATE_CURRENT is needed for a PendingIntent that already
	// exists to take the new station's extras.
	PendingIntent pendInt = PendingIntent.getActivity(this, REQUEST_CODE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	mBuilder.setContentIntent(pendInt);

	return mBuilder.build();
    }
}
