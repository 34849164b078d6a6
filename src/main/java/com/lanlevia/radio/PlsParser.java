package com.lanlevia.radio;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads a playlist and reads its stream URLs in their order: .pls (FileN=...), .xspf
 * (<location>...</location>), and .m3u, .m3u8 and .txt (each line that is not a # comment).
 */
public class PlsParser {
    /**
     * Entries come in the order they appear in the file; the number after File is not used to sort
     * them, and Title, Length and other keys are skipped.
     */
    private static final Pattern PLS = Pattern.compile("^\\s*File\\d+=(.+)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern XSPF = Pattern.compile("<location>(.*?)</location>", Pattern.DOTALL);
    /**
     * A line counts when its first non-blank character is not '#', so blank lines and comments are
     * skipped.
     */
    private static final Pattern LINES = Pattern.compile("^\\s*([^#\\s].*)$", Pattern.MULTILINE);

    private final String url;

    public PlsParser(String url) {
	this.url = url;
    }

    /**
     * An empty list when the playlist can't be reached or holds no URL.
     */
    public ArrayList<String> getUrls() {
	ArrayList<String> urls = new ArrayList<String>();

	try {
	    InputStream stream = MainActivity.downloadUrl(url);

	    if (stream != null) {
		// The \A delimiter makes the whole stream one token; an empty body has none, hence "".
		Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
		String playlist = scanner.hasNext() ? scanner.next() : "";
		scanner.close();

		String type = url.toLowerCase();
		// The format is chosen from the URL, not the content. ".pls" is tested first, and anything
		// neither .pls nor .xspf is read line by line.
		Matcher matcher = (type.contains(".pls") ? PLS : type.contains(".xspf") ? XSPF : LINES).matcher(playlist);

		while (matcher.find()) {
		    // trim drops the \r of CRLF lines and the newlines around an XSPF location.
		    urls.add(matcher.group(1).trim());
		}
	    }
	} catch (Exception e) {/* Error reading the playlist */}

	return urls;
    }
}
