/*
 * Stand-in for the Play billing store (the in-app billing service that IabHelper talks to).
 *
 * It answers as the store does for a buyer who pays nothing: every SKU asked about is on sale at
 * one plain price, nothing is owned, and a purchase ends unpaid (the buyer backs out of the
 * purchase screen). Only a test changes that, by calling markPaid(sku): a purchase of that SKU then
 * goes through, and the SKU is owned from then on (until consumed), for the life of the process.
 * Nothing in the app calls markPaid.
 */
package com.ar.sollelor;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingStoreStandIn {
	/** Response codes of the store's API, as this stand-in gives them. */
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
	static final int RESPONSE_ITEM_NOT_OWNED = 8;

	/** Extras of the intent the purchase screen returns. */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** Every SKU of the catalogue is listed at this price. */
	static final String PLAIN_PRICE = "$0.99";

	private static final String ITEM_TYPE_INAPP = "inapp";

	/** SKUs whose purchase will be paid; only tests add to it. */
	private static final Set<String> sPaidSkus = new HashSet<String>();
	/** Owned SKUs, each with the purchase JSON the store issued for it. */
	private static final Map<String, String> sOwned = new LinkedHashMap<String, String>();

	private BillingStoreStandIn() {
	}

	/**
	 * For tests only: from now on a purchase of this SKU is paid and goes through.
	 */
	public static synchronized void markPaid(String sku) {
		sPaidSkus.add(sku);
	}

	/**
	 * The catalogue entry of a SKU, as the store's JSON (productId, type, price, title,
	 * description). Any SKU is listed, at the plain price, with the SKU as its title.
	 */
	static synchronized String skuDetailsJson(String sku) {
		try {
			// The store's own details JSON also carries price_amount_micros and
			// price_currency_code; this stub writes only the five fields put below, so code
			// reading those two fields finds nothing.
			JSONObject o = new JSONObject();
			o.put("productId", sku);
			o.put("type", ITEM_TYPE_INAPP);
			o.put("price", PLAIN_PRICE);
			o.put("title", sku);
			o.put("description", "");
			return o.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The purchase JSON of every owned SKU (none unless a paid purchase went through). */
	static synchronized List<String> ownedPurchasesJson() {
		return new ArrayList<String>(sOwned.values());
	}

	/**
	 * Runs the purchase screen for a SKU and gives back the intent it returns: RESPONSE_CODE, and
	 * for a paid purchase INAPP_PURCHASE_DATA (the purchase JSON) and INAPP_DATA_SIGNATURE (empty:
	 * the stand-in signs nothing). A SKU not marked paid ends with RESPONSE_USER_CANCELED; an owned
	 * SKU with RESPONSE_ITEM_ALREADY_OWNED.
	 */
	static synchronized Intent purchase(Context context, String sku, String developerPayload) {
		// No purchase screen is shown, unlike the store: the outcome is decided at once from the
		// owned and paid sets, before this call returns.
		Intent data = new Intent();
		if (sOwned.containsKey(sku)) {
			data.putExtra(RESPONSE_CODE, RESPONSE_ITEM_ALREADY_OWNED);
		} else if (!sPaidSkus.contains(sku)) {
			data.putExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED);
		} else {
			String json;
			try {
				JSONObject o = new JSONObject();
				o.put("orderId", "standin." + UUID.randomUUID());
				o.put("packageName", context.getPackageName());
				o.put("productId", sku);
				o.put("purchaseTime", System.currentTimeMillis());
				o.put("purchaseState", 0);
				o.put("developerPayload", developerPayload == null ? "" : developerPayload);
				o.put("purchaseToken", UUID.randomUUID().toString());
				json = o.toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			sOwned.put(sku, json);
			data.putExtra(RESPONSE_CODE, RESPONSE_OK);
			data.putExtra(INAPP_PURCHASE_DATA, json);
			data.putExtra(INAPP_DATA_SIGNATURE, "");
		}
		return data;
	}

	/**
	 * Consumes the owned purchase with this token, so its SKU is no longer owned. Gives
	 * RESPONSE_ITEM_NOT_OWNED when no owned purchase has the token.
	 */
	static synchronized int consume(String purchaseToken) {
		for (Map.Entry<String, String> e : sOwned.entrySet()) {
			try {
				if (new JSONObject(e.getValue()).optString("purchaseToken").equals(purchaseToken)) {
					sOwned.remove(e.getKey());
					return RESPONSE_OK;
				}
			} catch (JSONException ignored) {
				// The store wrote every entry itself, so each one parses.
			}
		}
		return RESPONSE_ITEM_NOT_OWNED;
	}
}
