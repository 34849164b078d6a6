/*
 * Shows the home screen with a house-radio button and four link icons, each opening another
 * activity with a "destination" extra. On the first creation in the process, it downloads the
 * station list XML in the background. When that list has exactly one item, it goes straight to the
 * station list screen and closes itself. The static helpers downloadUrl and loadXmlFromNetwork
 * return null instead of throwing on connection failures. An uncaught exception on any thread ends
 * the whole process.
 */
package com.lanlevia.radio;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lanlevia.radio2.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this activity and is cleared before the fetch; a later MainActivity
     * in the same process does not fetch again.
     */
    static boolean firstRun = true;
    
    private Button houseRadioButton;
    private Button danceRadioButton;
    private Button clubRadioButton;
    
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView youtubeButton;
    private ImageView homepageButton;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Replaces the process-wide default handler each time the screen is created, covering every
	// thread that has no handler of its own.
	Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler());
	setContentView(R.layout.activity_main);
	
	houseRadioButton = (Button) findViewById(R.id.buttonHouse);
	
	facebookButton = (ImageView) findViewById(R.id.fbLink);
	twitterButton = (ImageView) findViewById(R.id.twitterLink);
	youtubeButton = (ImageView) findViewById(R.id.youtubeLink);
	homepageButton = (ImageView) findViewById(R.id.aboutLink);

	houseRadioButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		startActivity(makeIntent("house", RadioStationListActivity.class));
		// Finishing removes the home screen from the back stack, so backing out of the station
		// list does not return here.
		finish();
	    }
	});
	
	facebookButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {		
		startActivity(makeIntent("facebook", SocialsActivity.class));
	    }
	});
	
	twitterButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		startActivity(makeIntent("twitter", SocialsActivity.class));
	    }
	});
	
	youtubeButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		startActivity(makeIntent("youtube", SocialsActivity.class));
	    }
	});
	
	homepageButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		startActivity(makeIntent("homepage", SocialsActivity.class));
	    }
	});
	
	if(firstRun) {
	    firstRun = false;
	    
	    // doInBackground reads the same URL resource itself rather than using this argument.
	    new fetchStationList().execute(getResources().getString(R.string.house_station_url));
	}
    }

    /**
     * For example, one item opens the station list from the background thread and finishes this
     * activity. An empty list, several items, null or an exception leave the home screen as it is.
     */
    private class fetchStationList extends AsyncTask<String, Void, List<StationListXmlParser.Item>> {
	@Override
	protected List<StationListXmlParser.Item> doInBackground(String... urls) {
	    List<StationListXmlParser.Item> result = null;
	    
	    try {
		result = loadXmlFromNetwork(getResources().getString(R.string.house_station_url));
		
		if(result != null) {
		    if(result.size() == 1) {
			startActivity(makeIntent("house", RadioStationListActivity.class));
			finish();
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
		result = null;
	    }
	    
	    return result;
	}
    }
    
    /**
     * The destination tells the target activity which station group or social link to show.
     */
    private Intent makeIntent(String destination, Class<?> className) {
	Intent intent = new Intent(MainActivity.this, className);
	intent.putExtra("destination", destination);
	
	return intent;
    }
    
    /**
     * A null stream gives null items. Parser and IO exceptions propagate to the caller, but only
     * after the finally block closes the stream.
     */
    static List<StationListXmlParser.Item> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
	InputStream stream = null;
	
	StationListXmlParser stationListXmlParser = new StationListXmlParser();
	List<StationListXmlParser.Item> items = null;
		
	try {
	    stream = downloadUrl(urlString);       
	    
	    if(stream != null) {
		items = stationListXmlParser.parse(stream);
	    }

	    // Makes sure that the InputStream is closed after the app is
	    // finished using it.
	} finally {
	    if (stream != null) {
		stream.close();
	    } 
	}

	return items;
    }

    /**
     * Waits up to 45 s to connect and 30 s per read. An empty URL, a failed connection, or an HTTP
     * error status that makes getInputStream throw all give null.
     */
    static InputStream downloadUrl(String connectUrl) throws IOException {
	InputStream stream = null;
	
	try {
	    if(!connectUrl.isEmpty()) {
		URL url = new URL(connectUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(30000 /* milliseconds */);
		conn.setConnectTimeout(45000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		stream = conn.getInputStream();
	    }
	} catch (Exception e) {/* Error connecting */}

	return stream;
    }
    
    @Override
    public void onBackPressed() {
	// Back asks for confirmation, and only "Yes" finishes the activity; "No" just closes the
	// dialog.
	new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("")
		.setMessage("Are you sure you want to exit?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			MainActivity.this.finish();
		    }
		})
		.setNegativeButton("No", null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Returns true without adding any items.
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Handle action bar item clicks here. The action bar will
	// automatically handle clicks on the Home/Up button, so long
	// as you specify a parent activity in AndroidManifest.xml.
	int id = item.getItemId();

	// The settings item is consumed with no action; other items go to the default handling.
	return id == R.id.action_settings ? true : super.onOptionsItemSelected(item);
    }

    public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
	    ex.printStackTrace();
	    
	    // Killing the process ends every thread; System.exit runs only if killProcess returns.
	    android.os.Process.killProcess(android.os.Process.myPid());
	    
	    System.exit(1);
	}
    }
}
