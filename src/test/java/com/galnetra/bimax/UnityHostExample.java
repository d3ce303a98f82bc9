/*
 * Drives the plug-in end to end under Robolectric. It enables a shadowed Bluetooth adapter, binds
 * a billing service to the Play Store's component and builds UnitySDKActivity, then calls its
 * Bluetooth and billing managers in the order a game script would, printing each result. Each
 * asynchronous billing step is followed by Poll.until, which idles the main looper until the
 * awaited value appears and fails the test after five seconds.
 */
package com.galnetra.bimax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * The start: Robolectric plays the Android device and this plays Unity, launching the game's
 * activity and calling the plug-in as a game script does. Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// The device: Bluetooth on, and the Play Store's billing service (a stand-in) with two products.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BillingServiceStandIn store = new BillingServiceStandIn(app);
		store.addProduct("gem", "Gem", "A shiny gem", "$0.99");
		store.addProduct("coin", "Coin", "A gold coin", "$0.10");
		// Robolectric answers any bindService aimed at this component with the store's binder, so
		// the registration has to be made before the billing manager is initialized further down.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingService"), store);
		Robolectric.buildActivity(UnitySDKActivity.class).setup();

		// The game script.
		BluetoothManager bluetooth = UnitySDKActivity.getManager();
		System.out.println("BluetoothManager.initialize: " + bluetooth.initialize("BluetoothReceiver"));
		bluetooth.startDiscovery();

		IabManager billing = UnitySDKActivity.getIabManager();
		// A fresh RSA-2048 public key, X.509-encoded by getEncoded and then Base64, is what
		// initialize receives; its private key is dropped, and this run never hands the store a
		// purchase.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		billing.initialize(Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
		// Setup runs asynchronously, so the flag is polled while the main looper delivers the
		// service connection.
		Poll.until("billing setup", billing::isSetupSuccess);
		System.out.println("IabManager.isSetupSuccess: " + billing.isSetupSuccess());

		billing.getItemInfo("gem");
		// The result stays -1 until an answer arrives; if it is still -1 after five seconds, the
		// assertion in Poll fails and lists what Unity got so far.
		Poll.until("item info", () -> billing.getItemInfo_GetResult() != -1);
		System.out.println("IabManager.getItemInfo(gem): " + billing.getItemInfo_GetResult() + ", " + billing.getItemInfo_GetTitle()
				+ ", " + billing.getItemInfo_GetDiscription() + ", " + billing.getItemInfo_GetPrice());

		billing.isHaveItem("gem");
		Poll.until("ownership", () -> billing.isHaveItemGetResult() != -1);
		System.out.println("IabManager.isHaveItem(gem): " + billing.isHaveItemGetResult() + " (2: not owned)");

		// Every UnitySendMessage the plug-in made, read back from the log lines under the tag
		// Unity.
		for (String message : Poll.unityMessages()) {
			System.out.println("UnitySendMessage: " + message);
		}
	}
}
