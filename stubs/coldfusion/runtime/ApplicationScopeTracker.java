// Stand-in for the host server's application scope registry.
package coldfusion.runtime;

import java.util.Enumeration;
import java.util.Hashtable;

public class ApplicationScopeTracker {
	private static final Hashtable<String, ApplicationScope> scopes = new Hashtable<>();

	public static void putApplicationScope(String appName, ApplicationScope scope) {
		scopes.put(appName, scope);
	}

	public static Enumeration<String> getApplicationKeys() {
		return scopes.keys();
	}

	public static ApplicationScope getApplicationScope(String appName) {
		return scopes.get(appName);
	}
}
