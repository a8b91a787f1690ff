// Stand-in for the host server's JSP engine error.
package org.apache.jasper;

/**
 * Extends Exception here, unlike Tomcat's JasperException, which extends ServletException.
 */
public class JasperException extends Exception {
	public JasperException(String message, Throwable cause) {
		super(message, cause);
	}
}
