// Stand-in for Kiip's reward notice: the moment that earned it.
package me.kiip.sdk;

public class Poptart {

	final String momentId;

	Poptart(String momentId) {
		this.momentId = momentId;
	}
}
