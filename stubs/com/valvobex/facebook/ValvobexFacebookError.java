// Stand-in for the embedded Facebook client's API error.
package com.valvobex.facebook;

public class ValvobexFacebookError extends RuntimeException {

	public ValvobexFacebookError(String message) {
		super(message);
	}
}
