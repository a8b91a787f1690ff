// Stand-in for the host server's edition feature names.
package coldfusion.featurerouter;

public class EFRConstants {
	public static final String server_monitoring_and_api = "server_monitoring_and_api";
}
