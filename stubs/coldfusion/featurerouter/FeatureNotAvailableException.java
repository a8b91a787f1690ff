// Stand-in for the host server's error for a feature its edition lacks.
package coldfusion.featurerouter;

import coldfusion.runtime.ApplicationException;

public class FeatureNotAvailableException extends ApplicationException {
	public FeatureNotAvailableException(String feature) {
		super("The feature " + feature + " is not available in this edition.");
	}
}
