/*
 * Filled by IabHelper's queries and read by callers by SKU. Both maps are keyed by SKU and keep
 * insertion order, so there is at most one purchase and one detail record per SKU, and the list
 * getters return copies in that order.
 */
package com.ar.sollelor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store told about the user's products: the owned purchases and the SKU details, each
 * keyed by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	/** Null when the SKU's details are not known. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/** Null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// A new list on each call, so callers can change it without touching the map.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}

	/** Adds or replaces the purchase of its SKU. */
	public void addPurchase(Purchase p) {
		// A later purchase of the same SKU replaces the earlier one.
		mPurchaseMap.put(p.getSku(), p);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}
}
