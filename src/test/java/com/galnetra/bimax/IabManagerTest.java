/*
 * Robolectric tests of IabManager, taken from UnitySDKActivity, against a billing service binder
 * that setUp registers for the com.android.vending bind. Each test initializes with the base64 of
 * a freshly generated RSA public key and signs purchase JSON with the matching private key, so
 * signature checks pass. A second generated key plays the wrong signer. Results are read through
 * getters that stay -1 while a request runs. They then read 1 for success, 0 for failure and, for
 * ownership and consumption, 2 when the item is not owned.
 */
package com.galnetra.bimax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {
	/**
	 * Purchase JSON with just the two fields Purchase reads, productId and purchaseToken.
	 */
	private static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"token-1\"}";

	private final Application app = RuntimeEnvironment.getApplication();
	private KeyPair keys;
	private BillingServiceStandIn store;
	private ActivityController<UnitySDKActivity> controller;
	private IabManager iab;

	@Before
	public void setUp() throws Exception {
		keys = newKeys();
		store = new BillingServiceStandIn(app);
		store.addProduct("gem", "Gem", "A shiny gem", "$0.99");
		store.addProduct("coin", "Coin", "A gold coin", "$0.10");
		// Any bind to this component gets store's binder, so IabHelper.startSetup connects to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingService"), store);
		controller = Robolectric.buildActivity(UnitySDKActivity.class).setup();
		iab = UnitySDKActivity.getIabManager();
	}

	private void initialize() {
		iab.initialize(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		// Setup finishes on the connection callback, so the test waits for it before making
		// requests.
		Poll.until("billing setup", iab::isSetupSuccess);
	}

	private static KeyPair newKeys() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/**
	 * Signs over the string's bytes with SHA1withRSA, the same bytes and algorithm verifyPurchase
	 * checks, and returns base64 as the service sends it.
	 */
	private static String sign(String data, PrivateKey key) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	@Test
	public void initializeRefusesTheSampleKeyAndFailsWithoutTheBillingService() {
		assertThrows(RuntimeException.class, () -> iab.initialize("CONSTRUCT_YOUR_KEY"));
		assertFalse(iab.isSetupSuccess());

		// bindService now returns false, so setup fails at once and each request below is answered
		// 0 without waiting.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		iab.initialize(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		assertFalse(iab.isSetupSuccess());
		iab.getItemInfo("gem");
		iab.isHaveItem("gem");
		iab.purchaseItem("gem");
		iab.consumeItem("gem");
		assertEquals(0, iab.getItemInfo_GetResult());
		assertEquals(0, iab.isHaveItemGetResult());
		assertEquals(0, iab.purchaseItemGetResult());
		assertEquals(0, iab.consumeItemGetResult());
	}

	@Test
	public void getItemInfoTellsTitleDescriptionAndPrice() {
		initialize();
		iab.getItemInfo("gem");
		Poll.until("item info", () -> iab.getItemInfo_GetResult() != -1);
		assertEquals(1, iab.getItemInfo_GetResult());
		assertEquals("Gem", iab.getItemInfo_GetTitle());
		assertEquals("A shiny gem", iab.getItemInfo_GetDiscription());
		assertEquals("$0.99", iab.getItemInfo_GetPrice());

		// A SKU the store lacks gives 0 and empty strings rather than nulls.
		iab.getItemInfo("ruby");
		Poll.until("item info", () -> iab.getItemInfo_GetResult() != -1);
		assertEquals(0, iab.getItemInfo_GetResult());
		assertEquals("", iab.getItemInfo_GetTitle());
	}

	@Test
	public void getItemsInfoAnswersIndexForIndexWithBlanksForUnknownSkus() {
		initialize();
		// The count is set before the SKUs by index, and Start sends them; the answer keeps all
		// three slots, blank for the unknown ruby.
		iab.getItemsInfo_Init_SetItemNum(3);
		iab.getItemsInfo_Init_SetItemSku(0, "gem");
		iab.getItemsInfo_Init_SetItemSku(1, "ruby");
		iab.getItemsInfo_Init_SetItemSku(2, "coin");
		iab.getItemsInfo_Init_Start();
		Poll.until("items info", () -> iab.getItemInfo_GetResult() != -1);
		assertEquals(1, iab.getItemInfo_GetResult());
		assertEquals(3, iab.getItemsInfo_GetInfoItemsNum());
		assertEquals("gem", iab.getItemsInfo_GetSku(0));
		assertEquals("", iab.getItemsInfo_GetSku(1));
		assertEquals("", iab.getItemsInfo_GetTitle(1));
		assertEquals("Coin", iab.getItemsInfo_GetTitle(2));
		assertEquals("A gold coin", iab.getItemsInfo_GetDiscription(2));
		assertEquals("$0.10", iab.getItemsInfo_GetPrice(2));
	}

	@Test
	public void isHaveItemAndConsumeItemFollowWhatIsOwned() throws Exception {
		initialize();
		iab.isHaveItem("gem");
		Poll.until("ownership", () -> iab.isHaveItemGetResult() != -1);
		// Before any purchase is added, ownership reads 2, and consuming reports 2 as well.
		assertEquals(2, iab.isHaveItemGetResult());
		iab.consumeItem("gem");
		Poll.until("consume", () -> iab.consumeItemGetResult() != -1);
		assertEquals(2, iab.consumeItemGetResult());

		String signature = sign(GEM, keys.getPrivate());
		// A correctly signed gem is now owned, and the ownership query also exposes its data and
		// signature through the purchase getters.
		store.addPurchase(GEM, signature);
		iab.isHaveItem("gem");
		Poll.until("ownership", () -> iab.isHaveItemGetResult() != -1);
		assertEquals(1, iab.isHaveItemGetResult());
		assertEquals(GEM, iab.purchaseItemGetResult_PurchaseData());
		assertEquals(signature, iab.purchaseItemGetResult_DataSignature());
		iab.consumeItem("gem");
		Poll.until("consume", () -> iab.consumeItemGetResult() != -1);
		assertEquals(1, iab.consumeItemGetResult());
		assertEquals("gem", iab.consumeItemGetSku());
		iab.isHaveItem("gem");
		Poll.until("ownership", () -> iab.isHaveItemGetResult() != -1);
		assertEquals(2, iab.isHaveItemGetResult());
	}

	@Test
	public void anOwnedPurchaseSignedWithAnotherKeyFailsTheQuery() throws Exception {
		initialize();
		// Signed with a new key pair, the owned purchase fails verification, and the ownership
		// query reads 0 rather than 2.
		store.addPurchase(GEM, sign(GEM, newKeys().getPrivate()));
		iab.isHaveItem("gem");
		Poll.until("ownership", () -> iab.isHaveItemGetResult() != -1);
		assertEquals(0, iab.isHaveItemGetResult());
	}

	/** Plays the user on the purchase screen: opens it for sku and delivers its result. */
	private void purchase(String sku, int resultCode, Intent data) {
		iab.purchaseItem(sku);
		ShadowActivity screen = shadowOf(controller.get());
		// The last intent sender request records the screen the purchase opened and its request
		// code.
		ShadowActivity.IntentSenderRequest request = screen.getLastIntentSenderRequest();
		assertNotNull(request);
		assertEquals(IabManager.RC_REQUEST, request.requestCode);
		screen.callOnActivityResult(request.requestCode, resultCode, data);
	}

	@Test
	public void purchaseItemSucceedsOnlyWithASignatureThatVerifies() throws Exception {
		initialize();
		// The same data intent is reused, and each putExtra replaces the signature of the round
		// before.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", GEM);
		String signature = sign(GEM, keys.getPrivate());
		purchase("gem", Activity.RESULT_OK, data.putExtra("INAPP_DATA_SIGNATURE", signature));
		assertEquals(1, iab.purchaseItemGetResult());
		assertEquals("gem", iab.purchaseItemGetSku());
		assertEquals("gem", iab.purchaseItemGetResult_purchaseEndSku());
		assertEquals(GEM, iab.purchaseItemGetResult_PurchaseData());
		assertEquals(signature, iab.purchaseItemGetResult_DataSignature());
		// Clears the end SKU, so the empty value asserted after the bad signature shows that the
		// failure set nothing.
		iab.purchaseItemGetResult_purchaseEndSku_Cls();

		purchase("gem", Activity.RESULT_CANCELED, null);
		assertEquals(0, iab.purchaseItemGetResult());

		purchase("gem", Activity.RESULT_OK, data.putExtra("INAPP_DATA_SIGNATURE", sign(GEM, newKeys().getPrivate())));
		assertEquals(0, iab.purchaseItemGetResult());
		assertEquals("", iab.purchaseItemGetResult_purchaseEndSku());
	}

	@Test
	public void purchaseItemFailsAtOnceForAnUnknownSku() {
		initialize();
		// The buy intent for ruby is refused, so the result is 0 straight away and no screen is
		// requested.
		iab.purchaseItem("ruby");
		assertEquals(0, iab.purchaseItemGetResult());
		assertNull(shadowOf(controller.get()).getLastIntentSenderRequest());
	}

	@Test
	public void destroyingTheActivityEndsBilling() {
		initialize();
		// Destroying the activity drops the manager and unbinds exactly one service connection.
		controller.destroy();
		assertNull(UnitySDKActivity.getIabManager());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
