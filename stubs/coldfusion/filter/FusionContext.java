// Stand-in for the host server's per-request context: the current thread's request.
package coldfusion.filter;

import javax.servlet.http.HttpServletRequest;

public class FusionContext {
	private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();
	private final HttpServletRequest request;

	public FusionContext(HttpServletRequest request) {
		this.request = request;
	}

	// Null when this thread is not serving a request.
	public static FusionContext getCurrent() {
		return current.get();
	}

	public static void setCurrent(FusionContext context) {
		current.set(context);
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
