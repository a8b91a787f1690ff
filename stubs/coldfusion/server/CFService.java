// Stand-in for the host server's service helper: resolves settings files under the server root.
package coldfusion.server;

import java.io.File;

public class CFService {
	public static File getFile(String name) {
		return new File(ServiceFactory.getRuntimeService().getRootDir(), name);
	}
}
