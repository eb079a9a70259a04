package edu.garsalio.ric.plugins.mangoplugin.sn;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static helpers for query parsing, path encoding and URL reachability.
 */
public class URLUtilities {
	//splits a URL query into decoded key/value pairs
	public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
	    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	    // The key is the text before the first '=' and the value is the rest, so "a=b=c" maps a
	    // to "b=c"; a pair without '=' maps to "". A repeated key keeps its first position with the
	    // last value. URLDecoder turns '+' into a space.
	    String[] pairs = query.split("&");
	    for (String pair : pairs) {
	        int idx = pair.indexOf("=");
	        query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
	    }
	    return query_pairs;
	}
	
	/** Encodes special characters of a path (e.g., spaces).
	 * Returns null if no buffer is given and the path needs no encoding.
	 * 
	 * @param buf
	 * @param path
	 * @return
	 */
	public static StringBuffer encodePath (StringBuffer buf, String path) {
        // With no buffer, a first pass checks whether any character needs encoding. Returning null
        // tells the caller the path can be used as is.
        if (buf == null) {
            boolean needToChange = false;
            for (int i=0; i<path.length(); i++) {
                char c = path.charAt(i);
                switch (c) {
                case '%':
                case '?':
                case ';':
                case '#':
                case ' ':
                    // Capacity is twice the path length, e.g. 10 chars reserves 20.
                    buf = new StringBuffer(path.length() << 1);
                    needToChange = true;      // The path contains chars that
                    break;                    // need encoding
                }
                if (needToChange)
                    break;
            }
            if (buf == null)
                return null; // so we can differentiate the 2 cases.
        }
        // Locks the caller's buffer so this call's appends do not interleave with other threads
        // that lock the same buffer.
        synchronized (buf) {
            for (int i=0; i<path.length(); i++) {
                char c = path.charAt(i);
                switch (c) {
                case '?':
                    buf.append("%3F");
                    break;
                case '#':
                    buf.append("%23");
                    break;
                case ';':
                    buf.append("%3B");
                    break;
                case ' ':
                    buf.append("%20");
                    break;
                // '%' is always escaped, so an already-encoded "%20" becomes "%2520".
                case '%':
                    buf.append("%25");
                    break;
                default:
                    buf.append(c);
                    break;
                }
            }
        }
        return buf;
    }
	
	/**
	 * Checks whether a URL is reachable by sending a HEAD request, with a 4000 ms timeout.
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static boolean urlExists(String url) throws Exception {
		return urlExists(url, 4000);
	}

	/**
	 * Checks whether a URL is reachable by sending a HEAD request and testing for an OK response.
	 * 
	 * @param url
	 * @param timeout
	 * @return
	 * @throws Exception
	 */
	public static boolean urlExists(String url, int timeout) throws Exception {
		// The cast requires an http or https URL; other schemes fail here.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The timeout is in milliseconds and applies separately to connecting and reading; 0 means
		// no limit.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod("HEAD");
		
		// Only 200 counts as existing; any other code, including 204 or 404, gives false.
		return (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
	}
}
