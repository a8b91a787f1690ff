// Stand-in for the host server's URL encoder.
package coldfusion.util;

import java.io.UnsupportedEncodingException;

public class URLEncoder {
	// With spaceAsPercent20 a space becomes %20 instead of +, as a URL path needs.
	public static String encode(String s, String enc, boolean spaceAsPercent20) throws UnsupportedEncodingException {
		String encoded = java.net.URLEncoder.encode(s, enc);
		return spaceAsPercent20 ? encoded.replace("+", "%20") : encoded;
	}
}
