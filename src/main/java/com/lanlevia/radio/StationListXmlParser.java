/*
 * Walks the XML events of a station list with a pull parser, opening a new Item at each item start
 * tag, filling its fields from the trimmed text of the child tags inside it, and adding it to the
 * result when the item closes. The current item is the only state carried from event to event;
 * start tags met while no item is open, such as stations, are passed over.
 */
package com.lanlevia.radio;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a station list:
 * <stations><item><name>..</name><link>..</link><image>..</image><codec>mp3</codec></item>...</stations>
 */
public class StationListXmlParser {
    /**
     * One station, with the values that the player hands to BackgroundPlay.
     */
    public static class Item {
	/**
	 * A field stays null when its tag is absent from the item, as the image of a station listed
	 * without one.
	 */
	public String name, link, image, codec;

	/**
	 * The station list shows each station by its name.
	 */
	@Override
	public String toString() {
	    return name;
	}
    }

    public List<Item> parse(InputStream in) throws XmlPullParserException, IOException {
	XmlPullParser parser = Xml.newPullParser();
	// A null encoding lets the parser take it from the document itself.
	parser.setInput(in, null);

	List<Item> items = new ArrayList<Item>();
	Item item = null;

	for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
	    // getName is null on text events; the equals calls below run only after the event is known
	    // to be a tag.
	    String tag = parser.getName();

	    if (event == XmlPullParser.START_TAG && tag.equals("item")) {
		item = new Item();
	    } else if (event == XmlPullParser.START_TAG && item != null) {
		// nextText reads the element's text and leaves the parser on its end tag, so the loop's
		// next() moves past the whole element; an unknown child tag is read and dropped the same
		// way.
		String value = parser.nextText().trim();

		if (tag.equals("name")) {
		    item.name = value;
		} else if (tag.equals("link")) {
		    item.link = value;
		} else if (tag.equals("image")) {
		    item.image = value;
		} else if (tag.equals("codec")) {
		    item.codec = value;
		}
	    } else if (event == XmlPullParser.END_TAG && tag.equals("item")) {
		// Items are added in document order, which is the order the list shows them.
		items.add(item);
		item = null;
	    }
	}

	return items;
    }
}
