/*
 * Wraps in-app billing for a Unity activity behind start-then-poll calls. initialize creates an
 * IabHelper and starts setup. Once setup succeeds, purchaseItem, consumeItem, isHaveItem,
 * getItemInfo and the getItemsInfo_Init sequence each post an asynchronous helper request to the
 * UI thread and return at once. The matching listener fields write their outcome into the last*
 * fields, and the getters expose those fields for polling. Result integers follow one scheme: -1
 * while a request is pending, 0 for failure or missing setup, 1 for success, and 2 when the wanted
 * purchase is not owned.
 */
package com.galnetra.bimax;

import android.content.Intent;

import com.galnetra.bimax.util.IabHelper;
import com.galnetra.bimax.util.IabResult;
import com.galnetra.bimax.util.Inventory;
import com.galnetra.bimax.util.Purchase;
import com.galnetra.bimax.util.SkuDetails;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;

//-------------------------------------------
// IabManager
//-------------------------------------------

	public class IabManager {
		
		/**
		 * Setup starts out as not succeeded, so every request method reports 0 until the setup
		 * callback in initialize succeeds.
		 */
		public IabManager( UnityPlayerNativeActivity activityObject ) {
			mActivity = activityObject;
			isSetupSuccess = false;
		}
		
//-------------------------------------------
// 初期化処理
//-------------------------------------------

		public void initialize(String base64EncodedPublicKey) {

			// Some sanity checks to see if the developer (that's you!) really followed the
			// instructions to run this sample (don't put these checks on your app!)
			if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
				// A key still containing the placeholder text, or the untouched sample package
				// name, stops initialization with an unchecked exception before any helper is
				// created.
				throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
			}
			if (mActivity.getPackageName().startsWith("com.example")) {
				throw new RuntimeException("Please change the sample's package name! See README.");
			}
			
			// Clearing the finished-purchase SKU here makes purchaseItemGetResult_purchaseEndSku
			// return an empty string rather than null before any purchase completes.
			lastPurchase_purchaseEndSku = "";
			mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
			
			mHelper.enableDebugLogging(false);
			
			logDebug("Starting setup.");
			// Setup runs asynchronously and initialize returns before this listener runs, so
			// isSetupSuccess stays false until the callback.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					logDebug("Setup finished.");
					
					if (!result.isSuccess()) {
						isSetupSuccess = false;
						complain("Problem setting up in-app billing: " + result);
						return;
					}
					
					logDebug("Setup successful. Querying inventory.");
					mHelper.queryInventoryAsync(mGotInventoryListener);
					// The flag is raised as soon as the inventory query is issued, not when it
					// finishes; mGotInventoryListener only logs that query's outcome.
					isSetupSuccess = true;
				}
			});
		}

//-------------------------------------------
// 後始末
//-------------------------------------------
		void terminate() {
			logDebug("Destroying helper.");
			
			// The null check lets terminate run more than once; afterwards the helper must be
			// recreated by initialize before further requests.
			if (mHelper != null) {
				mHelper.dispose();
			}
			mHelper = null;
		}
		
		public boolean isSetupSuccess() {
			return isSetupSuccess;
		}
		
		/**
		 * logDebug and complain have empty bodies, so every log and complaint message in this
		 * class is discarded.
		 */
		void logDebug(String message) {
		}
	
		void complain(String message) {
		}

//-------------------------------------------
// 勝手に呼ばれる
//-------------------------------------------

	    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	        // Runs once after successful setup; the inventory it receives is not stored anywhere.
	        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	            logDebug("Query inventory finished.");

	            if (result.isFailure()) {
	                complain("Failed to query inventory: " + result);
	                return;
	            }

	            logDebug("Query inventory was successful.");
	            logDebug("Initial inventory query finished; enabling main UI.");
	        }
	    };

//-------------------------------------------
// 消費用リスナー
//-------------------------------------------
	    IabHelper.QueryInventoryFinishedListener mConsumeInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	        // This is the second stage of consumeItem: the fresh inventory is searched for
	        // lastConsumeTargetSku.
	        public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
	            logDebug("Query inventory finished.");

	            if (result.isFailure()) {
	                logDebug("Failed to query inventory: " + result);
	                lastConsumeResult = 0;
	                return;
	            }
	            
	            // If the SKU is owned, consumption continues in mConsumeFinishedListener, which
	            // sets the final result; otherwise the result is 2, e.g. consumeItem("x") with no
	            // purchase of x ends at 2.
	            if(inventory.hasPurchase(lastConsumeTargetSku)){
	            	mHelper.consumeAsync(inventory.getPurchase(lastConsumeTargetSku),mConsumeFinishedListener);
	            } else {
	            	lastConsumeResult = 2;
	            }
	        }
	    };

//-------------------------------------------
// 所持確認リスナー
//-------------------------------------------
	    IabHelper.QueryInventoryFinishedListener mHaveItemInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	        // Completes isHaveItem, using the target SKU stored before the query was posted.
	        public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
	            logDebug("Query inventory finished.");

	            if (result.isFailure()) {
	                logDebug("Failed to query inventory: " + result);
	                lastIsHaveItemResult = 0;
	                return;
	            }
	            if(inventory.hasPurchase(lastIsHaveItemTargetSku)){
	            	lastIsHaveItemResult = 1;
	            	
	            	// The owned purchase's JSON and signature replace the lastPurchase_ fields, so
	            	// the purchase-data getters then describe this owned item rather than the
	            	// latest purchase flow.
	            	Purchase p = inventory.getPurchase(lastIsHaveItemTargetSku);
                    lastPurchase_PurchaseData = p.getOriginalJson();
                    lastPurchase_DataSignature = p.getSignature();
	            } else {
	                lastIsHaveItemResult = 2;
	            }
	        }
	    };

//-------------------------------------------
// 購入用リスナー
//-------------------------------------------
	    // Callback for when a purchase is finished
	    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	        // The helper calls this after handleActivityResult passes it the flow's result.
	        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

	            // On failure lastPurchase and the end SKU keep their earlier values.
	            if (result.isFailure()) {
	                complain("Error purchasing: " + result);
	                lastPurchaseResult = 0;
	                return;
	            }
	            logDebug("Purchase successful.");
	            lastPurchaseResult = 1;
	            lastPurchase = purchase;
	            // The end SKU stays set until purchaseItemGetResult_purchaseEndSku_Cls clears it,
	            // whereas purchaseItem resets lastPurchaseResult for each new flow.
	            lastPurchase_purchaseEndSku = purchase.getSku();
	        }

	        // Receives the raw signed data from the helper; a null argument leaves the matching
	        // field as purchaseItem left it, an empty string.
	        @Override
	        public void onIabPurchaseSignature(String purchaseData,String dataSignature) {
	            if (purchaseData != null) {
		            logDebug("purchaseSig purchaseData " +purchaseData);
	                lastPurchase_PurchaseData = purchaseData;
	            } else {
		            logDebug("purchaseSig purchaseData NULL");
	            }

	            if (dataSignature != null) {
		            logDebug("purchaseSig dataSignature " +dataSignature);
	                lastPurchase_DataSignature = dataSignature;
	            } else {
		            logDebug("purchaseSig dataSignature NULL");
	            }
	        }

	    };

//-------------------------------------------
// 消費用リスナー
//-------------------------------------------
	    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	        public void onConsumeFinished(Purchase purchase, IabResult result) {
	            logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);
	            // lastConsume is stored before the success check, so consumeItemGetSku names the
	            // purchase that was attempted whether or not consumption worked.
	            lastConsume = purchase;
	            
	            if (result.isSuccess()) {
	                logDebug("Consumption successful. Provisioning.");
		            lastConsumeResult = 1;
	            }
	            else {
	                complain("Error while consuming: " + result);
	                lastConsumeResult = 0;
	            }

	            logDebug("End consumption flow.");
	        }
	    };

//-------------------------------------------
// 商品タイトル取得用
//-------------------------------------------
	    IabHelper.QueryInventoryFinishedListener mItemInfoInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	        // Completes getItemInfo; the details query requested there is what lets hasDetails
	        // find the SKU.
	        public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
	            logDebug("Query inventory finished.");

	            if (result.isFailure()) {
	                logDebug("Failed to query inventory: " + result);
	                lastIsHaveItemResult = 0;
	                return;
	            }
	            if(inventory.hasDetails(lastIsHaveItemTargetSku)){
		            SkuDetails skuDet = inventory.getSkuDetails(lastIsHaveItemTargetSku);
		            logDebug(skuDet.getTitle() + " / " + skuDet.getSku());
	            	lastIsHaveItemResult = 1;
		            lastGetItemTitle = skuDet.getTitle();
		            lastGetItemDiscription = skuDet.getDescription();
		            lastGetItemPrice = skuDet.getPrice();

	            } else {
	                // Missing details count as failure (0), and the three text fields are blanked
	                // so values from an earlier SKU are not returned.
	                lastIsHaveItemResult = 0;
	                lastGetItemTitle = "";
	                lastGetItemDiscription = "";
	                lastGetItemPrice = "";
	            }
	        }
	    };

//-------------------------------------------
// 複数商品情報取得用
//-------------------------------------------
	    IabHelper.QueryInventoryFinishedListener mItemsInfoInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	        public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
	            logDebug("Query inventory finished.");

	            if (result.isFailure()) {
	                logDebug("Failed to query inventory: " + result);
	                lastIsHaveItemResult = 0;
	                return;
	            }
	            
    			// The arrays are rebuilt at the target list's size on every successful run,
    			// index-aligned with lastIsHaveItemTargetSkus.
    			lastGetItemSkus = new String[lastIsHaveItemTargetSkus.length];
    			lastGetItemTitles = new String[lastIsHaveItemTargetSkus.length];
    			lastGetItemDiscriptions = new String[lastIsHaveItemTargetSkus.length];
    			lastGetItemPrices = new String[lastIsHaveItemTargetSkus.length];
    			lastGetInfoItemsNum = 0;

    			for ( int i = 0; i < lastIsHaveItemTargetSkus.length; i++) {
    				if(inventory.hasDetails(lastIsHaveItemTargetSkus[i])){
			            SkuDetails skuDet = inventory.getSkuDetails(lastIsHaveItemTargetSkus[i]);
			            logDebug(skuDet.getTitle() + " / " + skuDet.getSku());
	    				lastGetItemSkus[i] = skuDet.getSku();
	    				lastGetItemTitles[i] = skuDet.getTitle();
	    				lastGetItemDiscriptions[i] = skuDet.getDescription();
	    				lastGetItemPrices[i] = skuDet.getPrice();
			        } else {
	    				// A SKU without details keeps its slot with empty strings so indexes stay
	    				// aligned: with targets a, b, c and no details for b, index 1 is all ""
	    				// and the count is 3.
	    				lastGetItemSkus[i] = "";
	    				lastGetItemTitles[i] = "";
	    				lastGetItemDiscriptions[i] = "";
	    				lastGetItemPrices[i] = "";
			        }
	    			// Incremented on every iteration, so the count ends equal to the number of
	    			// target SKUs.
	    			lastGetInfoItemsNum++;
			    }
    			// The batch reports 1 even when some SKUs had no details; callers tell those apart
    			// by the empty strings.
    			lastIsHaveItemResult = 1;
	        }
	    };


//-------------------------------------------
// 外部から呼び出す
//-------------------------------------------
		
	    public void purchaseItem(final String skustring){
	        // Without successful setup the result goes straight to 0 and nothing is posted.
	        if(!isSetupSuccess){
	            logDebug("Purchase not setup.");
		        lastPurchaseResult = 0;
	            return;
	        }
			 
	        mActivity.runOnUiThread(new Runnable() { 
	            public void run() {
	    	        // The reset to -1 and the cleared data fields happen inside the runnable, so a
	    	        // poll made before it runs still sees the previous purchase's values.
	    	        lastPurchaseResult = -1;
	    			lastPurchase_PurchaseData = "";
	                lastPurchase_DataSignature = "";
	            	
	                logDebug("Launching purchase flow for " + skustring);
		            // RC_REQUEST tags the flow's activity result; the result reaches the helper
		            // through handleActivityResult, after which mPurchaseFinishedListener fires.
		            mHelper.launchPurchaseFlow(mActivity, skustring, RC_REQUEST, mPurchaseFinishedListener);
		        } 
		    }); 

		}

	    public int purchaseItemGetResult(){
	    	return lastPurchaseResult;
	    }
	    
	    public String purchaseItemGetSku(){
	    	// lastPurchase is set only by a successful purchase in mPurchaseFinishedListener.
	    	return lastPurchase.getSku();
	    }
	    
	    public String purchaseItemGetResult_PurchaseData() {
	    	return lastPurchase_PurchaseData;
	    }
	    
	    public String purchaseItemGetResult_DataSignature(){
	    	return lastPurchase_DataSignature;
	    }

	    public String purchaseItemGetResult_purchaseEndSku(){
	    	return lastPurchase_purchaseEndSku;
	    }

	    /**
	     * Clearing the end SKU lets a caller tell a newly finished purchase from one it has
	     * already handled.
	     */
	    public void purchaseItemGetResult_purchaseEndSku_Cls(){
	    	lastPurchase_purchaseEndSku = "";
	    }

		public void consumeItem(final String skustring) {
			if(!isSetupSuccess){
	            logDebug("Purchase not setup.");
	            lastConsumeResult = 0;
	            return;
	        }
			// Unlike purchaseItem, the pending state and target are set before posting, so a poll
			// made right after this call already reads -1.
			lastConsumeResult = -1;
			lastConsumeTargetSku = skustring;
			
		    // Consumption takes two asynchronous steps: an inventory query here, then consumeAsync
		    // from mConsumeInventoryListener.
		    mActivity.runOnUiThread(new Runnable() { 
	            public void run() {
					// イベントを発生させるメソッド		
					mHelper.queryInventoryAsync(mConsumeInventoryListener);
		        } 
	        }); 		
	    }
		
		public int consumeItemGetResult(){
	    	return lastConsumeResult;
	    }
	    
	    public String consumeItemGetSku(){
	    	return lastConsume.getSku();
	    }

		public void isHaveItem(final String skustring) {
			if(!isSetupSuccess){
	            logDebug("Purchase not setup.");
	            lastIsHaveItemResult = 0;
	            return;
	        }
			lastIsHaveItemResult = -1;
			// A later isHaveItem or getItemInfo call made before this query completes replaces
			// this target, and both calls report through the same result field.
			lastIsHaveItemTargetSku = skustring;
			
			// イベントを発生させるメソッド		
		    mActivity.runOnUiThread(new Runnable() { 
	            public void run() {
					mHelper.queryInventoryAsync(mHaveItemInventoryListener);
		        } 
	        });	
	    }

		public int isHaveItemGetResult(){
	    	return lastIsHaveItemResult;
	    }
	    
	    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
           	// A true result means the helper took the activity result as its own purchase flow's;
           	// the activity passes on all other results.
           	return mHelper.handleActivityResult(requestCode, resultCode, data);
        }
	    
		public void getItemInfo(final String skustring) {
			if(!isSetupSuccess){
	            logDebug("Purchase not setup.");
	            lastIsHaveItemResult = 0;
	            return;
	        }
			
			lastIsHaveItemResult = -1;
			lastIsHaveItemTargetSku = skustring;
			
			// イベントを発生させるメソッド		
		    mActivity.runOnUiThread(new Runnable() { 
	            public void run() {
					List<String> lst = new ArrayList<String>();
		   	        lst.add(lastIsHaveItemTargetSku);
					// Passing true asks the helper to fetch SKU details for the listed SKUs along
					// with the inventory.
					mHelper.queryInventoryAsync(true, lst, mItemInfoInventoryListener);
		        } 
	        });
		}

		/**
		 * This is step one of a three-step batch: size the target array, fill each index with
		 * getItemsInfo_Init_SetItemSku, then call getItemsInfo_Init_Start. Calling it again
		 * discards the earlier SKUs.
		 */
		public void getItemsInfo_Init_SetItemNum(int num) {
			lastIsHaveItemTargetSkus = new String[num];
		}
		public void getItemsInfo_Init_SetItemSku(int no ,String sku) {
			// no must lie in 0..num-1; any other index throws ArrayIndexOutOfBoundsException.
			lastIsHaveItemTargetSkus[no] = sku;
			logDebug("getItemsInfo: " + no + " : " + lastIsHaveItemTargetSkus[no]);
		}
		public void getItemsInfo_Init_Start() {
			if(!isSetupSuccess){
	            logDebug("Purchase not setup.");
	            lastIsHaveItemResult = 0;
	            return;
	        }
			
			lastIsHaveItemResult = -1;
			// イベントを発生させるメソッド		
		    mActivity.runOnUiThread(new Runnable() { 
	            public void run() {
					List<String> lst = new ArrayList<String>();
					// Slots that were never filled stay null and go into the query list as null.
					for ( int i = 0; i < lastIsHaveItemTargetSkus.length; i++) {
			   	        lst.add(lastIsHaveItemTargetSkus[i]);
			        }
					mHelper.queryInventoryAsync(true, lst, mItemsInfoInventoryListener);
		        } 
	        });
		}

		/**
		 * This field is shared by isHaveItem, getItemInfo and getItemsInfo, so it reflects
		 * whichever of those queries ran last.
		 */
		public int getItemInfo_GetResult(){
	    	return lastIsHaveItemResult;
	    }

		public String getItemInfo_GetTitle(){
	    	return lastGetItemTitle;
	    }

		public String getItemInfo_GetDiscription(){
	    	return lastGetItemDiscription;
	    }

		public String getItemInfo_GetPrice(){
	    	return lastGetItemPrice;
	    }

		/**
		 * When a batch query fails this keeps the previous batch's count, because the arrays are
		 * rebuilt only on success.
		 */
		public int getItemsInfo_GetInfoItemsNum(){
	    	return lastGetInfoItemsNum;
	    }

		/**
		 * no indexes match those given to getItemsInfo_Init_SetItemSku; the entry is "" where that
		 * SKU had no details.
		 */
		public String getItemsInfo_GetTitle(int no){
	    	return lastGetItemTitles[no];
	    }

		public String getItemsInfo_GetDiscription(int no){
	    	return lastGetItemDiscriptions[no];
	    }

		public String getItemsInfo_GetPrice(int no){
	    	return lastGetItemPrices[no];
	    }

		public String getItemsInfo_GetSku(int no){
	    	return lastGetItemSkus[no];
	    }


//-------------------------------------------
// クラス変数群
//-------------------------------------------
		
	    private UnityPlayerNativeActivity mActivity = null;
	    
	    // The helper object
	    private IabHelper mHelper;
	    
	    // (arbitrary) request code for the purchase flow
	    static final int RC_REQUEST = 10001;
	    
	    /**
	     * Written by the setup callback and checked by every request method before it posts work.
	     */
	    boolean isSetupSuccess;
	    
	    static final String TAG = "IAB";
	    
	    /**
	     * -1 while a flow is pending, 0 on failure or when setup has not succeeded, 1 on success.
	     */
	    int lastPurchaseResult = 0;
	    Purchase lastPurchase;
	    String lastPurchase_PurchaseData;
	    String lastPurchase_DataSignature;
	    String lastPurchase_purchaseEndSku;

	    int lastConsumeResult = 0;
	    Purchase lastConsume;
	    String lastConsumeTargetSku;

	    /**
	     * This is the shared result for ownership, single-item and batch detail queries.
	     */
	    int lastIsHaveItemResult = 0;
	    String lastIsHaveItemTargetSku;
	    String[] lastIsHaveItemTargetSkus;

	    String lastGetItemTitle;
	    String lastGetItemDiscription;
	    String lastGetItemPrice;

	    int lastGetInfoItemsNum = 0;
	    String[] lastGetItemSkus;
	    String[] lastGetItemTitles;
	    String[] lastGetItemDiscriptions;
	    String[] lastGetItemPrices;


	}
	// IabManager
