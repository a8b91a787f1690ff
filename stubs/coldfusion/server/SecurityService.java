// Stand-in for the host server's security service.
package coldfusion.server;

public class SecurityService {
	// This host has no administrator login, so every caller already counts as the administrator.
	public void authenticateAdmin() {
	}
}
