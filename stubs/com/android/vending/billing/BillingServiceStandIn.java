// Stand-in for the Play Store's billing service, which cannot be had off a device. It answers
// unpaid: it sells what addProduct lists, owns nothing but the purchases that a caller's own
// addPurchase hands it (signed by that caller), and never completes a purchase itself: whoever
// plays the user delivers the purchase screen's result.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	// sku -> its details as JSON
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	// each owned purchase as { sku, token, JSON, signature }
	private final List<String[]> mOwned = new ArrayList<String[]>();

	public BillingServiceStandIn(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String sku, String title, String description, String price) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("productId", sku).put("type", "inapp").put("title", title).put("description", description).put("price", price);
		mProducts.put(sku, o.toString());
	}

	public synchronized void addPurchase(String purchaseJson, String signature) throws JSONException {
		JSONObject o = new JSONObject(purchaseJson);
		mOwned.add(new String[] { o.getString("productId"), o.getString("purchaseToken"), purchaseJson, signature });
	}

	/**
	 * Only inapp at API 3 or later is reported as supported, and packageName is ignored; subs gets
	 * billing unavailable, unlike the Play Store service, which also supports subscriptions.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku)) {
				details.add(mProducts.get(sku));
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!mProducts.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return answer;
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * Returns every owned purchase in one answer, ignoring type and continuationToken and never
	 * adding INAPP_CONTINUATION_TOKEN, whereas the Play Store service filters by type and may page
	 * its list.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : mOwned) {
			skus.add(purchase[0]);
			data.add(purchase[2]);
			signatures.add(purchase[3]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = mOwned.iterator(); it.hasNext();) {
			if (it.next()[1].equals(purchaseToken)) {
				it.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
