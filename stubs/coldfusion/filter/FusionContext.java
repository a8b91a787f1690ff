// Stand-in for the host server's per-request context: the current thread's request.
package coldfusion.filter;

import javax.servlet.http.HttpServletRequest;

public class FusionContext {
	private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();
	private HttpServletRequest request;

	// Null when this thread is not serving a request; the stand-in host serves none.
	public static FusionContext getCurrent() {
		return current.get();
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
