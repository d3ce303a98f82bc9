/*
 * A Unity activity that builds the Bluetooth and billing managers on creation and exposes them
 * through static getters. It forwards activity results to both managers and shuts billing down on
 * destroy.
 */
package com.galnetra.bimax;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnitySDKActivity extends UnityPlayerNativeActivity {

    static BluetoothManager getManager() {
        return mBluetoothManager;
    }
    static IabManager getIabManager() {
        return mIabManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After terminate the static field is cleared, so getIabManager returns null.
        mIabManager.terminate();

        mIabManager = null;
    }

	//BluetoothのRequestCode
	private static final int FLAG_REQUEST_ENABLE_BT = 1234;
	/**
	 * Both Bluetooth request codes differ from the billing manager's RC_REQUEST.
	 */
	private static final int FLAG_REQUEST_DISCOVERABLE_BT = 5678;

	private static BluetoothManager mBluetoothManager = null;
	private static IabManager mIabManager = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both managers are built before super.onCreate runs.
		mBluetoothManager = new BluetoothManager(this, FLAG_REQUEST_ENABLE_BT, FLAG_REQUEST_DISCOVERABLE_BT);
		mIabManager = new IabManager(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mBluetoothManager.onActivityResult(requestCode, resultCode, data);
	    // The Bluetooth manager sees every result; super receives one only when billing did not
	    // claim it.
	    if (!mIabManager.handleActivityResult(requestCode, resultCode, data)){  
		    super.onActivityResult(requestCode, resultCode, data);
	    }  
	}

}
