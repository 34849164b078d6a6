/*
 * Reads the "destination" extra, downloads that station list on a background AsyncTask through
 * MainActivity.loadXmlFromNetwork, and sets the list's adapter from the result back on the main
 * thread. A tap copies the tapped item's link, name, image and codec, plus the destination, into
 * the intent that starts RadioActivity. Taps can only reach items once onPostExecute has set the
 * adapter; a failed load leaves the list without one.
 */
package com.lanlevia.radio;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanlevia.radio2.R;

import java.util.List;

/**
 * Shows the stations of its "destination" list; a tap on one opens the player.
 */
public class RadioStationListActivity extends AppCompatActivity {
    private ListView stationList;
    private String destination;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_station_list);

	destination = getIntent().getStringExtra("destination");
	stationList = (ListView) findViewById(R.id.stationList);

	stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast holds because the only adapter ever set holds StationListXmlParser.Item
		// objects, shown by name through Item.toString.
		StationListXmlParser.Item station = (StationListXmlParser.Item) parent.getItemAtPosition(position);
		Intent intent = new Intent(RadioStationListActivity.this, RadioActivity.class);

		// RadioActivity copies all of its extras into the intent that binds BackgroundPlay, so
		// these values travel on to the service.
		intent.putExtra("stationStreamLink", station.link);
		intent.putExtra("stationStreamName", station.name);
		intent.putExtra("stationStreamImage", station.image);
		intent.putExtra("stationStreamCodec", station.codec);
		intent.putExtra("destination", destination);

		startActivity(intent);
	    }
	});

	// Only the house list has an address; an empty one loads nothing.
	new fetchStationList().execute("house".equals(destination) ? getString(R.string.house_station_url) : "");
    }

    /**
     * Downloads the station list in the background; a list that can't be had leaves the screen
     * empty.
     */
    private class fetchStationList extends AsyncTask<String, Void, List<StationListXmlParser.Item>> {
	@Override
	protected List<StationListXmlParser.Item> doInBackground(String... urls) {
	    try {
		// Any exception thrown while loading becomes null, which onPostExecute takes as "show
		// nothing".
		return MainActivity.loadXmlFromNetwork(urls[0]);
	    } catch (Exception e) {
		e.printStackTrace();

		return null;
	    }
	}

	@Override
	protected void onPostExecute(List<StationListXmlParser.Item> stations) {
	    // With null no adapter is set, so getAdapter() keeps returning null and the list stays
	    // blank.
	    if (stations != null) {
		stationList.setAdapter(new ArrayAdapter<StationListXmlParser.Item>(RadioStationListActivity.this,
			android.R.layout.simple_list_item_1, stations));
	    }
	}
    }
}
