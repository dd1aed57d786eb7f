/*
 * Parses a product's JSON once in the constructor and keeps only its productId and price.
 */
package com.ar.sollelor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the store's JSON.
 */
public class SkuDetails {
	String mSku;
	String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		// optString gives an empty string, not an error, for a missing key; only JSON that does
		// not parse throws.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	/** The formatted price, currency included, e.g. "$0.99". */
	public String getPrice() {
		return mPrice;
	}
}
