// Stand-in for the host server's cache: the global switch for cache statistics.
package coldfusion.util;

public class SoftCache {
	private static volatile boolean statsEnabled;

	public static void setStatsEnabled(boolean enabled) {
		statsEnabled = enabled;
	}

	public static boolean isStatsEnabled() {
		return statsEnabled;
	}
}
