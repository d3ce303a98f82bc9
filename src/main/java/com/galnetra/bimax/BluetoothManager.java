/*
 * Connects a Unity game to Android Bluetooth and reports every outcome back to Unity by calling
 * UnitySendMessage on the game object named in initialize. initialize stores that name and posts a
 * check to a Handler, which either reports the adapter as enabled or asks the user to turn it on.
 * The activity must pass its onActivityResult calls through to this class to get those answers.
 * startDiscovery registers a receiver that reports each device found, while startServer and
 * connect run RFCOMM threads that forward each received text line to Unity. sendMessage writes to
 * whichever of those connections exists.
 */
package com.galnetra.bimax;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothManager {
	/**
	 * Seconds of discoverability requested; onActivityResult also compares the discoverable
	 * request's result code against it, because that request returns the granted duration as its
	 * result code.
	 */
	private static final int DISCOVERABLE_DURATION = 300;
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothReceiver mBluetoothReceiver = null;
	private UnityPlayerNativeActivity mActivity = null;
	/**
	 * Request codes supplied by the caller, used only to tell apart the two startActivityForResult
	 * answers in onActivityResult.
	 */
	private int mRequestCodeEnableBluetooth = 0;
	private int mRequestCodeDiscoverableBluetooth = 0;
	
	private static final int FLAG_BTEVENT_START_SEARCH = 1;
	/**
	 * Created in the constructor with no Looper argument, so it runs its messages on the
	 * constructing thread's Looper, and that thread must have one.
	 */
	private Handler mCommandHandler = null;

	/**
	 * Target of every UnitySendMessage call; stays empty until initialize sets it.
	 */
	private String mGameObjectName = "";
	
	/**
	 * The server publishes its service record under this UUID, and the client looks up the same
	 * UUID to open its socket.
	 */
	private final UUID mUuid = UUID.fromString("e74c254e-db32-4bb9-8f68-3b1f7d732f21");
	private ServerThread mServerThread;
	private ClientThread mClientThread;
	
	/**
	 * Holds one connected socket and reads newline-terminated text from it until the stream ends
	 * or cancel closes it.
	 */
	private abstract class ReceiverThread extends Thread {
		protected BluetoothSocket mSocket;
		protected BufferedReader mReader;
		
		protected void sendMessage(String message) throws IOException {
			// Before a connection and after it ends there is no socket, and nothing to write to.
			BluetoothSocket socket = mSocket;
			if(socket == null) return;
			// Each message is followed by "\n", so the peer's loop receives it as exactly one
			// readLine result.
			OutputStream os = socket.getOutputStream();
			os.write(message.getBytes());
			os.write("\n".getBytes());
		}
		
		/**
		 * Precondition: mSocket is non-null and connected, since its input stream is read here.
		 */
		protected void loop() throws IOException {
			mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
			// The null check also ends the loop once cancel has cleared mReader.
			while(mReader != null) {
				String message = null;
				try {
					message = mReader.readLine();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// readLine returns null once the peer closes the stream, and throws when the link
				// drops or the socket is closed; either ends the loop normally.
				if(message == null) break;
				UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothReceiveMessage", message);
			}
		}
		
		/**
		 * Called from run's finally and from the manager on the caller's thread, hence
		 * synchronized; closing the socket makes a blocked readLine or connect throw.
		 */
		public synchronized void cancel() {
			try {
				if(mSocket != null) {
					mSocket.close();
					mSocket = null;
				}
				
				if(mReader != null) {
					mReader.close();
					mReader = null;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class ServerThread extends ReceiverThread {
		private BluetoothServerSocket mServerSocket;
		/**
		 * Default -1 is passed to accept as "no timeout"; startServer overwrites it before
		 * start().
		 */
		public int mTimeoutMsec = -1;
		
		private ServerThread() {
			super();
			try {
				// Opens the listening socket on the thread calling startServer, using the package
				// name as the service record name; a failure leaves mServerSocket null.
				mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(mActivity.getPackageName(), mUuid);
				if(mServerSocket != null) {
					logDebug("ServerThread Socket enable");
				} else {
					logDebug("ServerThread Socket failed");
				}
			} catch (IOException e) {
				e.printStackTrace();
				logDebug("ServerThread Socket failed");
			}
		}
		
		@Override
		public void run() {
			try {
				// Routes a missing server socket into the catch so Unity gets a single
				// onBluetoothListeningCanceled.
				if(mServerSocket == null) throw new IOException("ServerThread Socket failed");
				UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothListeningStarted", "");
				logDebug("ServerThread accept");
				// Blocks until a client connects. A timeout, or cancel closing the server socket,
				// throws, and that also ends in onBluetoothListeningCanceled.
				mSocket = mServerSocket.accept(mTimeoutMsec);
				if(mSocket != null) {
					logDebug("ServerThread accept success");
					// Closed right after the first accept, so each ServerThread serves at most one
					// client.
					mServerSocket.close();
					
					BluetoothDevice device = mSocket.getRemoteDevice();
					// "name,address" text; connect accepts this form back by keeping what follows
					// the last comma.
					String deviceinfo = device.getName() + "," + device.getAddress();
					UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothClientConnected", deviceinfo);
					loop();
					UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothClientDisconnected", deviceinfo);
				} else {
					logDebug("ServerThread accept failed");
					UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothListeningCanceled", "");
				}
			} catch (IOException e) {
				logDebug("ServerThread run exception");
				UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothListeningCanceled", "");
				e.printStackTrace();
			} finally {
				// Runs on every exit path, so sockets are released whether the session ended
				// normally or failed.
				cancel();
			}
		}
		
		@Override
		public synchronized void cancel() {
			try {
				if(mServerSocket != null) {
					mServerSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			super.cancel();
		}
	}
	
	private class ClientThread extends ReceiverThread {
		private BluetoothDevice mServer = null;
		
		private ClientThread() {
			super();
		}
		
		/**
		 * Prepares but does not open the socket. It returns false for an invalid address, no
		 * adapter, a disabled adapter or a socket creation error, and connect then reports the
		 * failure itself.
		 */
		public boolean initialize(String hardwareAddress) {
			boolean result = false;
			try {
				
				if(!BluetoothAdapter.checkBluetoothAddress(hardwareAddress)) {
					logDebug(hardwareAddress + "is not BluetoothAddress");
					return false;
				}
				
				if (mBluetoothAdapter == null) {
					logDebug("BT Device Status: Not Supported.");
					return result;
				}
				
				// Check BT status "ON" / "OFF"	
				if (mBluetoothAdapter.isEnabled()) {
					mServer = mBluetoothAdapter.getRemoteDevice(hardwareAddress);
					mSocket = mServer.createRfcommSocketToServiceRecord(mUuid);
					result = true;
				} else {
					logDebug("BT Device Status: Not Enabled.");
				}	
			} catch (IOException e) {
				logDebug("failed ClientThread initialize");
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		public void run() {
			// Discovery is cancelled first because an ongoing scan slows an RFCOMM connection
			// attempt.
			mBluetoothAdapter.cancelDiscovery();
			
			try {
				mSocket.connect();
				// A cancel from another thread between connect and this check clears mSocket,
				// which leads to the failed branch.
				if(mSocket != null) {
					BluetoothDevice device = mSocket.getRemoteDevice();
					String deviceinfo = device.getName() + "," + device.getAddress();
					UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothConnectedToServer", deviceinfo);
					loop();
					UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothDisconnectedFromServer", deviceinfo);
				}
				else {
					String deviceinfo = mServer.getName() + "," + mServer.getAddress();
					UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothConnectToServerFailed", deviceinfo);
				}
			} catch (IOException e) {
				String deviceinfo = mServer.getName() + "," + mServer.getAddress();
				UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothConnectToServerFailed", deviceinfo);
				e.printStackTrace();
			} finally {
				cancel();
			}
		}
	}
	
	public BluetoothManager(UnityPlayerNativeActivity activityObject, int requestCodeEnableBluetooth, int requestCodeDiscoverableBluetooth) {
		mActivity = activityObject;
		mRequestCodeEnableBluetooth = requestCodeEnableBluetooth;
		mRequestCodeDiscoverableBluetooth = requestCodeDiscoverableBluetooth;
		mCommandHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				case FLAG_BTEVENT_START_SEARCH:
					checkBluetoothInternal();
					break;
				default:
					break;
				}
			}
		}; 
	}
	
	/**
	 * Runs terminate when the object is collected, so threads left running still get their sockets
	 * closed.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			terminate();
		}
	}
	
	/**
	 * Returns false and reports onBluetoothAdapterDisabled when the device has no adapter.
	 * Otherwise the enable check runs later on the Handler's thread, not inside this call.
	 */
	public boolean initialize(String gameObjectName) {
		boolean result = true;
		mGameObjectName = gameObjectName;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothAdapterDisabled", "");
			result = false;
		} else {
			mCommandHandler.sendMessage(Message.obtain(mCommandHandler, FLAG_BTEVENT_START_SEARCH, null));
		}
		
		return result;
	}
	
	/**
	 * Cancels and forgets both connections; each can be recreated by startServer or connect.
	 */
	public void terminate() {
		if(mServerThread != null) {
			mServerThread.cancel();
			mServerThread = null;
		}
		
		if(mClientThread != null) {
			mClientThread.cancel();
			mClientThread = null;
		}
	}
	
	/**
	 * Must receive the activity's own results; codes matching neither request code are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // When the request to enable Bluetooth returns
		if (requestCode == mRequestCodeEnableBluetooth) {
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled 
				UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothAdapterEnabled", "");
				getLocalInformation();
			}
			// User did not enable Bluetooth or an error occured
			else if (resultCode == Activity.RESULT_CANCELED) {
				UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothAdapterEnableFailed", "");
			}
		} else if (requestCode == mRequestCodeDiscoverableBluetooth) {
			// The discoverable request returns the granted duration on success, so a match with
			// DISCOVERABLE_DURATION means the user agreed.
			if (resultCode == DISCOVERABLE_DURATION) {
				// Discoverable mode is on
				logDebug("BT Discover has been turned on.");
			} else {
				// Discoverable mode was not enabled
				logDebug("BT Discover is disabled.");
			} 
		}
	}
	
	/**
	 * Precondition: mBluetoothAdapter is non-null, which initialize ensures before posting the
	 * message that calls this.
	 */
	private void checkBluetoothInternal() {
		// Check BT status "ON" / "OFF"	
		if (mBluetoothAdapter.isEnabled()) {
			logDebug("BT Device Status: Enabled.");
			
			UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothAdapterEnabled", "");
			getLocalInformation();
		} else {
			logDebug("BT Device Status: Disabled.");
			
			// BT disabled, prompt user to enable it 
			Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The answer arrives in onActivityResult under mRequestCodeEnableBluetooth.
			mActivity.startActivityForResult(enableBTIntent, mRequestCodeEnableBluetooth);
		}	
	}
	
	public void startDiscoverable() {
		Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION);
		mActivity.startActivityForResult(i, mRequestCodeDiscoverableBluetooth);
	}
	
	/**
	 * Requires a successful initialize. Each call registers a fresh receiver, which unregisters
	 * itself once it sees its own scan finish.
	 */
	public void startDiscovery() {
		mBluetoothReceiver = new BluetoothReceiver();
	
		IntentFilter filter = new IntentFilter();
	
	    // ACTION_FOUND
	    filter.addAction(BluetoothDevice.ACTION_FOUND);
	    
	    // ACTION_DISCOVERY_FINISHED
	    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	    mActivity.registerReceiver(mBluetoothReceiver, filter);
		// Restarting a scan already in progress lets the new receiver see a complete discovery; it
		// ignores the canceled scan's finish, which comes before its own scan starts.
		if( mBluetoothAdapter.isDiscovering()){
			mBluetoothAdapter.cancelDiscovery();
		}
		mBluetoothAdapter.startDiscovery();
		UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothDiscoveryStarted", "");
	}
	
	/**
	 * Any previous server is cancelled before a new listening socket is opened, and the timeout is
	 * set before start() so run reads it.
	 */
	public void startServer(int timeoutMsec) {
		if(mServerThread != null) {
			mServerThread.cancel();
		}
		mServerThread = new ServerThread();
		mServerThread.mTimeoutMsec = timeoutMsec;
		mServerThread.start();
	}
	
	public void cancelServer() {
		if(mServerThread != null) {
			mServerThread.cancel();
			mServerThread = null;
		}
	}
	
	/**
	 * On failure the address alone, not the full "name,address" text, goes back to Unity in
	 * onBluetoothConnectToServerFailed.
	 */
	public void connect(String deviceinfo) {
		logDebug("call connect : " + deviceinfo);
		// Accepts the "name,address" text sent to Unity on discovery or connection and keeps only
		// what follows the last comma, as a name may hold commas, e.g. "Pad,00:11:22:AA:BB:CC"
		// becomes "00:11:22:AA:BB:CC"; a bare address passes through unchanged.
		int index = deviceinfo.lastIndexOf(",");
		if(index != -1) {
			deviceinfo = deviceinfo.substring(index + 1);
		}
		
		if(mClientThread != null) {
			mClientThread.cancel();
		}
		mClientThread = new ClientThread();
		if(mClientThread.initialize(deviceinfo)) {
			mClientThread.start();
		} else {
			UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothConnectToServerFailed", deviceinfo);
		}
	}
	
	/**
	 * Writes to the server connection and the client connection when both exist; a thread that is
	 * not yet connected ignores the call.
	 */
	public void sendMessage(String message) {
		try {
			if(mServerThread != null) {
				mServerThread.sendMessage(message);
			}
			
			if(mClientThread != null) {
				mClientThread.sendMessage(message);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the adapter's scan mode and power state and passes their names to logDebug.
	 */
	private void getLocalInformation() {
		int scanMode = mBluetoothAdapter.getScanMode();
		switch(scanMode) {
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
			logDebug("SCAN_MODE_CONNECTABLE_DISCOVERABLE");
			break;
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
			logDebug("SCAN_MODE_CONNECTABLE");
			break;
		case BluetoothAdapter.SCAN_MODE_NONE:
			logDebug("SCAN_MODE_NONE");
			break;
		}
		
		int state = mBluetoothAdapter.getState();
		switch(state) {
		case BluetoothAdapter.STATE_OFF:
			logDebug("STATE_OFF");
			break;
		case BluetoothAdapter.STATE_ON:
			logDebug("STATE_ON");
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			logDebug("STATE_TURNING_OFF");
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			logDebug("STATE_TURNING_ON");
			break;
		}
	}
	
	// Debug logging is disabled
	void logDebug(String text) {
	}

	/**
	 * mStarted makes the receiver react only to a finish that follows a start it has seen itself.
	 */
	class BluetoothReceiver extends BroadcastReceiver {
		private boolean mStarted = false;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action
			String action = intent.getAction();
			
			if(BluetoothDevice.ACTION_FOUND.equals(action)) {
				
				// Get the BluetoothDevice from the intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				logDebug("ACTION_FOUND (" + device.getName() + ":" + device.getAddress() + ") Uuid found.");
				String deviceinfo = device.getName() + "," + device.getAddress();
				UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothDiscoveryDeviceFound", deviceinfo);
			} else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				mStarted = true;
			} else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && mStarted) {
				logDebug("ACTION_DISCOVERY_FINISHED");
			
				// UnRegister this receiver
				context.unregisterReceiver(this);
				
				UnityPlayer.UnitySendMessage(mGameObjectName, "onBluetoothDiscoveryFinished", "");
			}
		}
	}
}
