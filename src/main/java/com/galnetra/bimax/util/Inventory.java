/*
 * Holds the owned purchases and item details of one query in two maps keyed by SKU, filled by
 * IabHelper and read by SKU afterwards.
 */
package com.galnetra.bimax.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the item details of one inventory query, by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	/**
	 * A later purchase with the same SKU replaces the earlier one.
	 */
	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
