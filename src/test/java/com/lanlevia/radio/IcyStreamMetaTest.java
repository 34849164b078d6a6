/*
 * Checks IcyStreamMeta's artist and title against a local server that answers either the status
 * page /7.html or an inline ICY stream at /stream. Each meta() call builds a fresh reader aimed at
 * /stream on the current server, so every getter call does its own fetch.
 */
package com.lanlevia.radio;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcyStreamMetaTest {
    private HttpServer server;

    @After
    public void tearDown() {
	server.stop(0);
    }

    private IcyStreamMeta meta() throws Exception {
	IcyStreamMeta meta = new IcyStreamMeta();
	meta.setStreamUrl(new URL(LocalServer.url(server, "/stream")));
	return meta;
    }

    @Test
    public void statusPageTitleIsUtf8AndWholeWithoutDash() throws Exception {
	// With no dash in the title, artist and title are both the whole UTF-8 text at the end of the
	// page.
	server = LocalServer.serve(0, "/7.html", "<html><body>1,1,5,9,128,1,Jóga</body></html>");

	assertEquals("Jóga", meta().getArtist());
	assertEquals("Jóga", meta().getTitle());
    }

    @Test
    public void inlineTitleFillingItsBlocksKeepsApostrophes() throws Exception {
	byte[] metadata = "StreamTitle='Guns N' Roses - You Could Be Mine';".getBytes(StandardCharsets.UTF_8);
	// The metadata length byte counts 16-byte units; this title is 48 bytes, exactly 3 units, so
	// no zero padding follows it.
	assertEquals(0, metadata.length % 16);
	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	// the ICY headers come inside the stream, then 16 bytes of audio before each metadata block
	stream.write("ICY 200 OK\r\nicy-metaint: 16\r\n\r\n".getBytes(StandardCharsets.UTF_8));
	stream.write(new byte[16]);
	// The length byte, 48 / 16 = 3.
	stream.write(metadata.length / 16);
	stream.write(metadata);
	stream.write(new byte[16]);
	// Every byte here is below 0x80, so the ISO-8859-1 string turns back into the same bytes when
	// serve encodes it as UTF-8.
	server = LocalServer.serve(0, "/stream", stream.toString("ISO-8859-1"));
	// /7.html answers 404

	assertEquals("Guns N' Roses", meta().getArtist());
	// The split is at " - ", so the apostrophe in "Guns N' Roses" stays in the artist.
	assertEquals("You Could Be Mine", meta().getTitle());
    }
}
