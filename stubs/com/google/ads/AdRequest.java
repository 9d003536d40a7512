// Stand-in for the ads SDK, which no registry serves: only the ErrorCode type that AdListener names.
package com.google.ads;

public class AdRequest {
	/**
	 * Has no constants here, while the SDK's ErrorCode lists codes such as NO_FILL.
	 */
	public enum ErrorCode {
	}
}
