/*
 * Parses one item's JSON once, in the constructor, into four read-only strings.
 */
package com.galnetra.bimax.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the billing service tells of an item on sale, from its JSON.
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// optString gives an empty string for a missing field, so a missing price or title reads
		// as "" and not null.
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}
}
