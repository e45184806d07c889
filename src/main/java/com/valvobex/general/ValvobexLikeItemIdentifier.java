/*
 * Value key for a liked app object: two identifiers are equal when both ids match, with null
 * matching only null.
 */
package com.valvobex.general;

import java.io.Serializable;

/**
 * Names a liked app object by app and object id in the liked-items set.
 */
public class ValvobexLikeItemIdentifier implements Serializable {
	private static final long serialVersionUID = -6072870985474622913L;

	public String appId;
	public String itemId;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ValvobexLikeItemIdentifier))
			return false;
		ValvobexLikeItemIdentifier other = (ValvobexLikeItemIdentifier) obj;
		return (appId == null ? other.appId == null : appId.equals(other.appId)) &&
				(itemId == null ? other.itemId == null : itemId.equals(other.itemId));
	}

	@Override
	public int hashCode() {
		// Null ids count as 0, so appId null with itemId "a" hashes to "a".hashCode().
		return 31 * (appId == null ? 0 : appId.hashCode()) + (itemId == null ? 0 : itemId.hashCode());
	}
}
