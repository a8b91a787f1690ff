// Stand-in for the host server's runtime service: root dir, port and the server scope.
package coldfusion.server;

import coldfusion.runtime.Scope;

public class RuntimeService {
	private final Scope serverScope = new Scope();

	public String getRootDir() {
		return System.getProperty("coldfusion.rootdir", System.getProperty("user.dir"));
	}

	public int getServerPort() {
		return Integer.parseInt(System.getProperty("coldfusion.port", "8500"));
	}

	public Scope getServerScope() {
		return serverScope;
	}
}
