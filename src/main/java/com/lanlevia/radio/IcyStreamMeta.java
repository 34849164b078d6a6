package com.lanlevia.radio;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the current stream title. It first tries the server's /7.html status page, then falls
 * back to reading ICY metadata inline from the stream.
 */
public class IcyStreamMeta {
    protected URL streamUrl;
    private Map<String, String> metadata;
    private boolean isError;

    public IcyStreamMeta() {
	isError = false;
    }

    public String getArtist() throws IOException {
	String streamTitle = getStreamTitle();
	String ret = "";
	int dashPosition = streamTitle.indexOf(" - ");

	// Without " - " the whole title is returned as the artist.
	ret = (dashPosition > 0) ? streamTitle.substring(0, dashPosition) : streamTitle;
	
	return ret.trim();
    }

    public String getTitle() throws IOException {
	String streamTitle = getStreamTitle();
	// Without " - " the whole title is returned, as getArtist does. With "A - B", the +2 keeps the
	// leading space of " B", which trim removes.
	String ret = (streamTitle.indexOf(" - ") > 0) ? streamTitle.substring(streamTitle.indexOf(" - ")+2) : streamTitle;

	return ret.trim();
    }

    private String getStreamTitle() throws IOException {
	String ret = "";
	
	data = getMetadata();
	
	if (data != null && data.containsKey("StreamTitle")) {
	    ret = data.get("StreamTitle").replace("&apos;", "’").replace("&amp;","&");
	}
	
	return ret;
    }
    
    private Map<String, String> data;

    private Map<String, String> getMetadata() throws IOException {
	//check if meta data has been set, or has changed
	if (metadata == null || !metadata.containsKey("StreamTitle") || metadata.get("StreamTitle").isEmpty()) {
	    refreshMeta(); 
	}

	return metadata;
    }

    public synchronized void refreshMeta() throws IOException {
	retrieveMetadata();
    }

    private synchronized void retrieveMetadata() throws IOException {
	try {
	    URLConnection con = new URL("http://" + streamUrl.getAuthority() + "/7.html").openConnection();
	    con.setRequestProperty("User-Agent", "Mozilla/5.0");

	    Map<String, List<String>> headers = con.getHeaderFields();

	    if (headers.size() <= 0) {
		return;
	    } else if ( headers.containsKey(null) && (headers.get(null).get(0).startsWith("HTTP/1.0 200") || headers.get(null).get(0).startsWith("HTTP/1.1 200")) ) {
		InputStream stream = con.getInputStream();
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		StringBuilder stringBuffer = new StringBuilder();

		int read = 0;

		while ((read = reader.read()) >= 0) {
		    // The response is capped at about 5000 characters, decoded as UTF-8.
		    if(stringBuffer.length() > 5000){
			break;
		    }

		    stringBuffer.append((char) read);
		}

		stream.close();

		String response = stringBuffer.toString();

		Log.d("HTML", "7.html:" + response);

		// The <body> of 7.html holds comma-separated fields; the last of up to 7 is the current title.
		Pattern pattern = Pattern.compile("^.*<body>(.*)</body>.*$");
		Matcher matcher = pattern.matcher(response);

		if (matcher.find()) {
		    response = matcher.group(1).trim();

		    int maxSplit = 7;
		    
		    // A limit of 7 keeps any commas after the sixth inside the last part. For example
		    // "1,1,5,9,128,1,Artist - Song, Live" gives "Artist - Song, Live".
		    String[] parts = response.split(",", maxSplit);
		    response = parts[parts.length - 1];
		    Map<String, String> map = new HashMap<String, String>();
		    map.put("StreamTitle", response);
		    
		    metadata = map;

		    return;
		}
	    }
	} catch (Exception e) {}

	try {
	    URLConnection con = streamUrl.openConnection();
	    con.setRequestProperty("Icy-MetaData", "1");
	    con.setRequestProperty("Connection", "close");
	    con.setRequestProperty("User-Agent", "Winamp 2.81");
	    // Sets a null Accept header, so the request carries no Accept value.
	    con.setRequestProperty("Accept", null);
	    con.connect();

	    Map<String, List<String>> headers;
	    int metaDataOffset = 0;
	    headers = con.getHeaderFields();
	    InputStream stream = con.getInputStream();

	    if (headers.containsKey("icy-metaint")) { // Headers are sent via HTTP
		metaDataOffset = Integer.parseInt(headers.get("icy-metaint").get(0));
	    } else { // Headers are sent within a stream
		StringBuilder strHeaders = new StringBuilder();
		int read;

		while ((read = stream.read()) != -1) {
		    char c = (char) read;

		    if(strHeaders.length() >= 5000){
			break;
		    }

		    strHeaders.append(c);
		    
		    // Stops when the last four characters are CRLF CRLF, the end of the header block.
		    if (strHeaders.length() > 5 && (strHeaders.substring((strHeaders.length() - 4), strHeaders.length()).equals("\r\n\r\n"))) {
			//end of headers
			break;
		    }
		}

		Pattern pattern = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
		Matcher matcher = pattern.matcher( strHeaders.toString() );
		
		if (matcher.find()) {
		    metaDataOffset = Integer.parseInt(matcher.group(2));
		}
	    }

	    if (metaDataOffset != 0) {
		int count = 0;
		// Placeholder bound for the first metaint bytes; it is replaced by the length byte times
		// 16 as soon as that byte is read.
		int metaDataLength = 4080; // 4080 is the max length

		boolean inData = false;
		
		byte[] metaData = new byte[8096];

		int i = 0;
		
		int b;

		while ((b = stream.read()) != -1) {
		    count++;
		    
		    if (count == metaDataOffset + 1) {
			// The metadata length byte counts 16-byte blocks: 2 means 32 bytes.
			metaDataLength = b * 16;
		    }
		    
		    // With offset N and length L, the L bytes N+2 through N+L+1 are kept and zero padding
		    // is dropped; the loop stops after byte N+L+1.
		    inData = count > metaDataOffset + 1 && count <= (metaDataOffset + 1 + metaDataLength);
		    
		    if (inData) {
			if (b != 0) {
			    metaData[i] = (byte) b;
			    i++;
			}
		    }
		    
		    if (count > (metaDataOffset + metaDataLength)) {
			break;
		    }
		}

		String metaString = new String(metaData, 0, i, "UTF-8").trim();
		metadata = parseMetadata(metaString);
	    } else {
		// Set error flag on
		isError = true;
	    }

	    // Close
	    stream.close();
	} catch (Exception e) {}
    }

    public boolean isError() {
	return isError;
    }

    public URL getStreamUrl() {
	return streamUrl;
    }

    /**
     * Clears the cached metadata and the error flag so the next read fetches data for the new URL.
     */
    public void setStreamUrl(URL url) {
	this.metadata = null;
	this.streamUrl = url;
	this.isError = false;
    }

    public static Map<String, String> parseMetadata(String metaString) {
	Map<String, String> metaData = new HashMap<String, String>();

	// The lazy group stops at the first "';" or at the end of the metadata, so a title containing
	// an apostrophe is kept whole.
	Pattern pattern = Pattern.compile(".*?StreamTitle=\\'(.*?)(?:\\';|\\'?$)", Pattern.DOTALL);
	
	if (! metaString.contains("StreamTitle=")) {
	    return metaData;
	}
	
	Matcher matcher = pattern.matcher(metaString);
	
	if (matcher.find()) {
	    metaData.put("StreamTitle", matcher.group(1));
	}
	
	return metaData;
    }

    public static Map<String, String> parseMetadata_or(String metaString) {
	Map<String, String> metaData = new HashMap<String, String>();
	String[] metaParts = metaString.split(";");
	Pattern pattern = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
	
	for (int i = 0; i < metaParts.length; i++) {
	    Matcher matcher = pattern.matcher(metaParts[i]);
	    
	    if (matcher.find()) {
		metaData.put(matcher.group(1), matcher.group(2));
	    }
	}
	
	return metaData;
    }
}
