// Stand-in for the host server's per-request context: the current thread's request.
package coldfusion.filter;

import javax.servlet.http.HttpServletRequest;

public class FusionContext {
	// Null: the stand-in host serves no requests, so no thread has a request context.
	public static FusionContext getCurrent() {
		return null;
	}

	public HttpServletRequest getRequest() {
		return null;
	}
}
