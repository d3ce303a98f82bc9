/*
 * Robolectric tests of BluetoothManager as the activity drives it: enabling the adapter,
 * discoverability, discovery, a listening server and an outgoing client. Each test acts on the
 * manager taken from UnitySDKActivity in setUp. Each checks the messages the manager sends through
 * Poll, either by waiting for one or by comparing the whole list. Broadcasts go through the
 * activity with the main looper idled after each, and sockets are driven from the pad's side
 * through the shadow streams.
 */
package com.galnetra.bimax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
	/**
	 * The pad as the manager's messages name a device, with name and address joined by a comma;
	 * connect takes the same form.
	 */
	private static final String PAD = "Pad,00:11:22:AA:BB:CC";

	private UnitySDKActivity activity;
	private BluetoothManager bt;
	private BluetoothAdapter adapter;
	private BluetoothDevice pad;

	@Before
	public void setUp() {
		// The default adapter is switched on and the pad is given its name, so reports about it
		// read as PAD.
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		pad = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
		shadowOf(pad).setName("Pad");
		activity = Robolectric.buildActivity(UnitySDKActivity.class).setup().get();
		bt = UnitySDKActivity.getManager();
	}

	@Test
	public void initializeAsksToEnableAnAdapterThatIsOffAndReportsTheAnswer() {
		// With the adapter off, initialize still returns true and asks for the adapter to be
		// enabled.
		shadowOf(adapter).setEnabled(false);
		// The game sets billing up too: every activity result reaches both managers.
		UnitySDKActivity.getIabManager().initialize("a public key");
		assertTrue(bt.initialize("BT"));
		// Runs what is queued on the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// Both results are delivered under that same request code, first a refusal and then an
		// acceptance, and each is awaited before the next.
		assertEquals(1234, request.requestCode);

		shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_CANCELED, null);
		Poll.until("BT.onBluetoothAdapterEnableFailed()");
		shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, null);
		Poll.until("BT.onBluetoothAdapterEnabled()");
	}

	@Test
	public void initializeWithoutAnAdapterReportsItDisabled() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(bt.initialize("BT"));
		// The whole message list is compared, so the disabled report must be the only message
		// sent.
		assertEquals(List.of("BT.onBluetoothAdapterDisabled()"), Poll.unityMessages());
	}

	@Test
	public void startDiscoverableAsksForFiveMinutes() {
		bt.startDiscoverable();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		// 300 seconds is the five minutes of the test's name; the expected request code is 5678.
		assertEquals(300, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		assertEquals(5678, request.requestCode);
	}

	@Test
	public void startDiscoveryReportsEachDeviceFound() {
		// The adapter is on from setUp, so initialize reports it enabled, which heads the expected
		// list.
		assertTrue(bt.initialize("BT"));
		shadowOf(Looper.getMainLooper()).idle();
		bt.startDiscovery();
		assertTrue(adapter.isDiscovering());
		scan();
		assertEquals(List.of("BT.onBluetoothAdapterEnabled()", "BT.onBluetoothDiscoveryStarted()",
				"BT.onBluetoothDiscoveryDeviceFound(" + PAD + ")", "BT.onBluetoothDiscoveryFinished()"), Poll.unityMessages());
	}

	@Test
	public void startDiscoveryDuringAScanReportsTheNewScan() {
		bt.initialize("BT");
		shadowOf(Looper.getMainLooper()).idle();
		bt.startDiscovery();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		bt.startDiscovery();
		// The canceled scan finishes first.
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		scan();
		// The canceled scan's Finished arrives before the pad is found, and the new scan's
		// Finished closes the list.
		assertEquals(List.of("BT.onBluetoothAdapterEnabled()", "BT.onBluetoothDiscoveryStarted()", "BT.onBluetoothDiscoveryStarted()", "BT.onBluetoothDiscoveryFinished()",
				"BT.onBluetoothDiscoveryDeviceFound(" + PAD + ")", "BT.onBluetoothDiscoveryFinished()"), Poll.unityMessages());
	}

	/** What the adapter broadcasts for a scan that finds the pad. */
	private void scan() {
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/** Delivered before the next one, as a device does, so a receiver that unregisters gets no more. */
	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serverTakesAClientAndPassesLinesBothWays() throws IOException {
		bt.initialize("BT");
		// The timeout here is 10000 so that the pad has time to connect; compare the 50 in
		// serverGivesUpAfterItsTimeout.
		bt.startServer(10000);
		Poll.until("BT.onBluetoothListeningStarted()");
		// Before a client connects there is no one to write to.
		bt.sendMessage("early");
		BluetoothSocket socket = clientOfServer();
		Poll.until("BT.onBluetoothClientConnected(" + PAD + ")");
		talk(socket);
		Poll.until("BT.onBluetoothClientDisconnected(" + PAD + ")");
	}

	@Test
	public void serverGivesUpAfterItsTimeout() {
		bt.initialize("BT");
		// This is short enough that the server gives up with no client having connected.
		bt.startServer(50);
		Poll.until("BT.onBluetoothListeningCanceled()");
	}

	@Test
	@Config(shadows = AdapterThatCannotListen.class)
	public void serverThatCannotListenReportsItCanceled() {
		bt.initialize("BT");
		// The listen call throws in the shadow below, so the server reports itself canceled.
		bt.startServer(-1);
		Poll.until("BT.onBluetoothListeningCanceled()");
	}

	/** An adapter that refuses to listen, as one that is off does. */
	@Implements(BluetoothAdapter.class)
	public static class AdapterThatCannotListen extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			throw new IOException("Bluetooth is off");
		}
	}

	@Test
	public void aDroppedLinkIsReportedAsADisconnectOnBothSides() throws Exception {
		bt.initialize("BT");
		bt.startServer(10000);
		Poll.until("BT.onBluetoothListeningStarted()");
		drop(clientOfServer());
		Poll.until("BT.onBluetoothClientDisconnected(" + PAD + ")");

		BluetoothSocket socket = clientSocketToPad();
		// The socket made just before is the one connect receives, so drop acts on that
		// connection.
		bt.connect(PAD);
		Poll.until("BT.onBluetoothConnectedToServer(" + PAD + ")");
		drop(socket);
		Poll.until("BT.onBluetoothDisconnectedFromServer(" + PAD + ")");
	}

	@Test
	public void clientConnectsByDeviceInfoAndPassesLinesBothWays() throws IOException {
		bt.initialize("BT");
		BluetoothSocket socket = clientSocketToPad();
		bt.connect(PAD);
		Poll.until("BT.onBluetoothConnectedToServer(" + PAD + ")");
		talk(socket);
		Poll.until("BT.onBluetoothDisconnectedFromServer(" + PAD + ")");
	}

	@Test
	public void connectReportsABadAddressAndARefusedConnection() throws IOException {
		bt.initialize("BT");
		// Only the text after the comma is taken as the address, and the failure report repeats
		// just that text.
		bt.connect("Pad,not an address");
		Poll.until("BT.onBluetoothConnectToServerFailed(not an address)");

		// Robolectric refuses to connect a socket that is closed.
		clientSocketToPad().close();
		bt.connect(PAD);
		Poll.until("BT.onBluetoothConnectToServerFailed(" + PAD + ")");
	}

	@Test
	@Config(shadows = SocketThatEndsItsStreamOnClose.class)
	public void connectAgainEndsTheEarlierConnection() throws IOException {
		bt.initialize("BT");
		// The socket is made so that connect has one to receive; its return value is not needed.
		clientSocketToPad();
		bt.connect(PAD);
		Poll.until("BT.onBluetoothConnectedToServer(" + PAD + ")");
		// Connecting again closes the first connection, which the shadow's closing feeder turns
		// into a disconnect report.
		bt.connect(PAD);
		Poll.until("BT.onBluetoothDisconnectedFromServer(" + PAD + ")");
		// Robolectric hands the second connection the same socket, which is closed by now.
		Poll.until("BT.onBluetoothConnectToServerFailed(" + PAD + ")");
	}

	/** A socket whose reader wakes when it is closed, as a device's does; Robolectric's keeps it waiting. */
	@Implements(BluetoothSocket.class)
	public static class SocketThatEndsItsStreamOnClose extends ShadowBluetoothSocket {
		@Implementation
		protected void close() throws IOException {
			super.close();
			// Closing the feeder too gives the reading side end of stream, so the reading loop can
			// finish.
			getInputStreamFeeder().close();
		}
	}

	/** The pad connects to the listening server; returns the pad's side. */
	private BluetoothSocket clientOfServer() {
		// Reads the manager's private mServerThread and its mServerSocket by reflection, so
		// renaming either field breaks this helper.
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(ReflectionHelpers.getField(bt, "mServerThread"), "mServerSocket");
		// deviceConnected queues a socket for the pad that the server's accept takes; its shadow
		// streams let the test act as the pad.
		return shadowOf(serverSocket).deviceConnected(pad);
	}

	/** The socket that the client side gets for the pad, with the device that Robolectric leaves off. */
	private BluetoothSocket clientSocketToPad() {
		try {
			BluetoothSocket socket = pad.createRfcommSocketToServiceRecord(UUID.fromString("e74c254e-db32-4bb9-8f68-3b1f7d732f21"));
			ReflectionHelpers.setField(socket, "mDevice", pad);
			return socket;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The peer sends a line and its link drops: the writer ends without closing, so the next read throws. */
	private void drop(BluetoothSocket socket) throws InterruptedException {
		Thread peer = new Thread(() -> {
			try {
				shadowOf(socket).getInputStreamFeeder().write("hello\n".getBytes());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		peer.start();
		// join makes sure the writing thread has ended before the test waits for the disconnect
		// reports.
		peer.join();
	}

	/** The peer sends a line, gets one back, and hangs up. */
	private void talk(BluetoothSocket socket) throws IOException {
		shadowOf(socket).getInputStreamFeeder().write("hello\n".getBytes());
		// The line arrives without its newline in the received message.
		Poll.until("BT.onBluetoothReceiveMessage(hello)");
		bt.sendMessage("hi");
		// readLine returns only once it sees a line break on this still-open stream, so the
		// manager must end what it sends with one.
		assertEquals("hi", new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink())).readLine());
		// Closing the feeder ends the reading side's stream, which the caller then awaits as a
		// disconnect.
		shadowOf(socket).getInputStreamFeeder().close();
	}
}
