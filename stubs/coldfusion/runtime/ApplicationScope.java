// Stand-in for the host server's application scope.
package coldfusion.runtime;

public class ApplicationScope extends Scope {
}
