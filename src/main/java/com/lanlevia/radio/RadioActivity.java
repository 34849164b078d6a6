package com.lanlevia.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanlevia.radio2.R;

import java.net.URL;

/**
 * The player: the station's name, a play/stop control and the now-playing line.
 */
public class RadioActivity extends AppCompatActivity {
    /**
     * Kept for the process and bound through the application context, so playback goes on when
     * this screen closes and a screen reopened from the notification can stop it. BackgroundPlay's
     * onBind returns null, so neither method is ever called.
     */
    private static final ServiceConnection connection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {}

	@Override
	public void onServiceDisconnected(ComponentName name) {}
    };
    /**
     * Static like the connection, so a reopened screen still shows Stop while the binding lasts.
     */
    private static boolean isBound;

    //the now-playing line is fetched again this often while the screen shows
    private static final int REFRESH_MS = 5000;

    private Button playButton;
    private TextView nowPlaying;
    private final IcyStreamMeta streamMeta = new IcyStreamMeta();
    private final Handler handler = new Handler();

    private final Runnable refresh = new Runnable() {
	@Override
	public void run() {
	    // The fetch result arrives later through onPostExecute. showPlaying runs on every round so
	    // the button follows playback that started or ended outside this screen.
	    new fetchNowPlaying().execute(getIntent().getStringExtra("stationStreamLink"));
	    showPlaying();
	    // Reschedules itself every 5 s until onPause removes it.
	    handler.postDelayed(this, REFRESH_MS);
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_radio);

	((TextView) findViewById(R.id.stationName)).setText(getIntent().getStringExtra("stationStreamName"));
	nowPlaying = (TextView) findViewById(R.id.nowPlaying);
	playButton = (Button) findViewById(R.id.playButton);

	playButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// The binding and its unbind must use the same context. The application context outlives
		// this screen.
		Context context = getApplicationContext();

		if (isBound) {
		    // With the binding gone, a service that was only bound may be destroyed, which stops
		    // playback.
		    context.unbindService(connection);
		    isBound = false;
		} else {
		    Intent intent = new Intent(context, BackgroundPlay.class);
		    // Hands every extra of this screen's intent to the service: link, name, image, codec
		    // and destination.
		    intent.putExtras(getIntent());
		    // bindService returns false when the service can't be bound; the button then stays at
		    // Play.
		    isBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}

		showPlaying();
	    }
	});
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Starts at once on every resume; onPause removes it, so only one refresh loop runs and none
	// while hidden.
	handler.post(refresh);
    }

    @Override
    protected void onPause() {
	super.onPause();
	handler.removeCallbacks(refresh);
    }

    /**
     * Stop while the station plays or is being prepared for it, else Play.
     */
    private void showPlaying() {
	// isBound covers the time between binding and the service reporting playback.
	playButton.setText(BackgroundPlay.isPlaying() || isBound ? R.string.stop : R.string.play);
    }

    /**
     * Fetches "artist - title" of the stream in the background; an empty line when there is none.
     */
    private class fetchNowPlaying extends AsyncTask<String, Void, String> {
	@Override
	protected String doInBackground(String... links) {
	    try {
		streamMeta.setStreamUrl(new URL(links[0]));
		String artist = streamMeta.getArtist();
		String title = streamMeta.getTitle();

		// When both give the same text, it is shown once, e.g. "Jóga" rather than "Jóga - Jóga". A
		// null artist throws and ends as an empty line.
		return artist.equals(title) ? title : artist + " - " + title;
	    } catch (Exception e) {
		return "";
	    }
	}

	@Override
	protected void onPostExecute(String line) {
	    nowPlaying.setText(line);
	}
    }
}
