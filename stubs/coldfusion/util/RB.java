// Stand-in for the host server's resource bundle: formats the messages it knows, else the key and its arguments.
package coldfusion.util;

import java.text.MessageFormat;
import java.util.Map;

public class RB {
	private static final Map<String, String> messages = Map.of(
			"CFService.server.initfailed", "Unable to initialize {0} service: {1}");

	public static String getString(Object caller, String key, String arg0, String arg1) {
		String pattern = messages.get(key);
		if (pattern == null) {
			return key + " " + arg0 + " " + arg1;
		}
		return MessageFormat.format(pattern, arg0, arg1);
	}
}
