package com.valvobex.api;

/**
 * An app advertised in the panel strip or the pop-in banner. vendor 0 comes from the Valvobex
 * server, 1 from the ad exchange.
 */
public class ValvobexAppAd {
	public int vendor;
	public int id;
	public String name;
	public String icon;
	public String price;
	public boolean isFree;
	public String category;
	public String developer;
	public float rating;
	public String url;
	public String impressUrl;
	public int installs;
	public String description;
}
