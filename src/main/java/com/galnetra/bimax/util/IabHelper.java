/*
 * Binds the billing service in startSetup and keeps the binder in mService, which queries,
 * consumption and purchases all call directly, so they need the connection to have been made
 * first. Inventory queries and consumption each run on a new thread and post their listener
 * through mMainHandler. A purchase starts a screen whose result must be handed to
 * handleActivityResult, which matches it by the stored request code and listener. Owned items and
 * new purchases both pass verifyPurchase before becoming Purchase objects, and dispose unbinds and
 * drops the binder and any pending purchase listener.
 */
package com.galnetra.bimax.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks Play's in-app billing API, version 3, for in-app items: binds the billing service, asks
 * what is owned and what is on sale, buys and consumes. A purchase counts only when its signature
 * verifies with the app's public key.
 */
public class IabHelper {
	/**
	 * Codes the billing service returns; 0 is the only success, and 3 is also what setup reports
	 * when it cannot ask the service at all.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own failure codes are all negative, so IabResult.isSuccess, which checks for 0,
	 * treats each of them as a failure.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * The version and item type sent with every service call, and the keys under which the
	 * service's bundles carry their answers.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);

		/**
		 * Called with the screen's purchase data and signature, null where absent, before
		 * onIabPurchaseFinished.
		 */
		void onIabPurchaseSignature(String purchaseData, String dataSignature);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so the listeners of the asynchronous calls run on the main thread
	 * whatever thread did the work.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private ServiceConnection mServiceConn;
	/**
	 * Written by the connection callbacks and read on worker threads; volatile makes the write
	 * visible to those threads.
	 */
	private volatile IInAppBillingService mService;

	// The purchase flow awaiting its screen's result
	private int mRequestCode;
	/**
	 * Null when no purchase flow is pending; handleActivityResult clears it before notifying, so a
	 * repeated result for the same request returns false.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Binds nothing. The key is decoded only when a signature is checked, so a malformed key shows
	 * up as every verification failing rather than here.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The listener hears either from this callback once the service connects or, when
		// bindService refuses, straight away below.
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// Leaves mService null until the service connects again.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Preset to 3 so that a null binder from asInterface reports billing as
				// unavailable.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing setup answered " + response);
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 setup"));
			}
		};
		// setPackage limits the bind to the com.android.vending package; Android refuses implicit
		// service intents in bindService.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// A refused bind reports unavailable synchronously, on the caller's thread.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	/**
	 * Clearing mPurchaseListener makes a purchase result that arrives after disposal fall through
	 * handleActivityResult as false.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Asks for the owned purchases and, with querySkuDetails, for the details of moreSkus, on a
	 * worker thread; the listener runs on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// A fresh Inventory for each call; on failure the listener still gets it, holding
				// whatever was added before the failing step.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
					// Details are asked for only after the owned-items query succeeded, so the
					// first failing step's result is the one reported.
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(inv, moreSkus);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Passes null as the continuation token, so only the first page of owned items that the
	 * service returns is read.
	 */
	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		// Bundle.getInt gives 0 when the key is missing, so a bundle without a response code
		// passes as success.
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error querying owned items");
		}
		ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
		if (data == null || signatures == null) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items response lacks its lists");
		}
		// The two lists are paired by index. The first purchase whose signature fails ends the
		// query with -1003, and earlier ones have already been added: with three items and the
		// third bad, inv keeps two.
		for (int i = 0; i < data.size(); i++) {
			if (!verifyPurchase(data.get(i), signatures.get(i))) {
				return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item");
			}
			// A Purchase whose JSON does not parse throws JSONException, which queryInventoryAsync
			// turns into -1002.
			inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
	}

	private IabResult querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error querying item details");
		}
		ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		if (list == null) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Item details response lacks its list");
		}
		// Each entry is one item's JSON; SKUs the service returns no entry for are simply absent
		// from inv.
		for (String json : list) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Item details refresh successful");
	}

	/**
	 * Consumes an owned purchase on a worker thread; the listener runs on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The token comes from the purchase JSON's purchaseToken and is empty when
					// that field was missing; the service's code goes into the result unchanged.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consuming " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Opens the purchase screen for sku; its result comes back through handleActivityResult with
	 * requestCode. A refused buy intent ends the flow at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		IabResult result;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
				// Stored before the screen starts so that handleActivityResult can match its
				// result.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The screen's result reaches the activity's onActivityResult, which has to pass
				// it to handleActivityResult for the listener to be called.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy " + sku);
		} catch (SendIntentException e) {
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow");
		}
		// Every failure to open the screen reports here, synchronously and with a null purchase.
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Takes the purchase screen's result; returns false for any other request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared on a local copy before any callback runs, so a listener that starts a new
		// purchase flow from its callback keeps the new listener.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		// Absent data or extras give nulls, which onIabPurchaseSignature receives as they are,
		// even when the purchase goes on to fail.
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		listener.onIabPurchaseSignature(purchaseData, dataSignature);

		// A missing RESPONSE_CODE extra counts as 0, and no data at all counts as -1002. A non-OK
		// result code is checked first, so RESULT_CANCELED with null data gives -1005.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		IabResult result;
		if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase screen closed without a purchase");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item");
		} else if (!verifyPurchase(purchaseData, dataSignature)) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
		} else {
			try {
				purchase = new Purchase(purchaseData, dataSignature);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * SHA1withRSA over the purchase JSON, checked with the base64 X.509 RSA public key.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// A null or empty data string or signature fails without touching the key.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// The signature covers the JSON string exactly as the service sent it, so it is
			// checked over those bytes and not over a reparsed form.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
