// Stand-in for the host server's struct type (a plain map).
package coldfusion.runtime;

import java.util.HashMap;

/**
 * Keys here are case-sensitive, unlike ColdFusion's struct, which matches keys regardless of case.
 */
public class Struct extends HashMap<Object, Object> {
	public Struct() {
	}
}
