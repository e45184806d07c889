package com.valvobex.api;

import java.io.Serializable;

/**
 * A point in degrees; distance is in metres from the asking user, NaN when unknown.
 */
public class ValvobexLocation implements Serializable {
	private static final long serialVersionUID = 6563127000932532512L;

	public double longitude;
	public double latitude;
	/**
	 * NaN never equals itself, so test it with Double.isNaN rather than ==.
	 */
	public double distance = Double.NaN;
}
