/*
 * Feeds StationListXmlParser XML from strings and PlsParser playlists from a local server,
 * checking field values, order, trimming, entity decoding, missing tags, broken XML and empty or
 * missing playlists.
 */
package com.lanlevia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    private static List<StationListXmlParser.Item> parse(String xml) throws Exception {
	return new StationListXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void stationListGivesEachItemsValues() throws Exception {
	// The first item spreads over lines with a padded name; the second puts codec first, has no
	// image and holds an entity.
	List<StationListXmlParser.Item> stations = parse("<?xml version=\"1.0\"?>\n<stations>\n"
		+ " <item>\n  <name> Deep </name>\n  <link>http://a/1.pls</link>\n  <image>http://a/1.png</image>\n  <codec>mp3</codec>\n </item>\n"
		+ " <item><codec>aac</codec><name>Soulful &amp; Co</name><link>http://a/2.m3u</link></item>\n</stations>");

	assertEquals(2, stations.size());
	StationListXmlParser.Item first = stations.get(0), second = stations.get(1);
	assertEquals(Arrays.asList("Deep", "http://a/1.pls", "http://a/1.png", "mp3"), Arrays.asList(first.name, first.link, first.image, first.codec));
	// &amp; comes back decoded, and the absent image is null.
	assertEquals(Arrays.asList("Soulful & Co", "http://a/2.m3u", null, "aac"), Arrays.asList(second.name, second.link, second.image, second.codec));
	assertTrue(parse("<stations></stations>").isEmpty());
    }

    @Test
    public void brokenStationListThrows() throws Exception {
	try {
	    // Closing item while name is still open is not well-formed XML, so the parser throws.
	    parse("<stations><item><name>Deep</item></stations>");
	    fail();
	} catch (XmlPullParserException expected) {
	}
    }

    @Test
    public void playlistsGiveTheirUrlsInOrder() throws Exception {
	// The .pls uses CRLF and extra keys that don't match FileN=; the .m3u has # lines, a blank
	// line and a padded URL; the .xspf wraps one location over lines.
	HttpServer server = LocalServer.serve(0,
		"/a.pls", "[playlist]\r\nNumberOfEntries=2\r\nFile1=http://s/one\r\nTitle1=One\r\nFile2=http://s/two\r\nVersion=2\r\n",
		"/a.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://s/one\n\n  http://s/two  \n",
		"/a.xspf", "<playlist><trackList><track><location>http://s/one</location></track>\n<track><location>\nhttp://s/two\n</location></track></trackList></playlist>",
		"/empty.pls", "[playlist]\nNumberOfEntries=0\n");
	try {
	    List<String> both = Arrays.asList("http://s/one", "http://s/two");
	    assertEquals(both, new PlsParser(LocalServer.url(server, "/a.pls")).getUrls());
	    // .m3u matches neither .pls nor .xspf, so each non-comment line is taken.
	    assertEquals(both, new PlsParser(LocalServer.url(server, "/a.m3u")).getUrls());
	    assertEquals(both, new PlsParser(LocalServer.url(server, "/a.xspf")).getUrls());
	    assertTrue(new PlsParser(LocalServer.url(server, "/empty.pls")).getUrls().isEmpty());
	    // The 404 answer ends as an empty list, not an exception.
	    assertTrue(new PlsParser(LocalServer.url(server, "/missing.pls")).getUrls().isEmpty());
	} finally {
	    server.stop(0);
	}
    }
}
