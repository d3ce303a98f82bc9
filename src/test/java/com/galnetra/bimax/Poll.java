package com.galnetra.bimax;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Waits as a game script does: polls, idling the main looper in between, for five seconds at most.
 */
final class Poll {
	/** What the plug-in sent to Unity so far, as gameObject.method(message). */
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	static void until(String unityMessage) {
		until(unityMessage, () -> unityMessages().contains(unityMessage));
	}

	static void until(String what, BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("waited in vain for " + what + "; Unity got " + unityMessages(), System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}
}
