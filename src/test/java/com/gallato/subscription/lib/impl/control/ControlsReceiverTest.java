/*
 * Checks that ControlsReceiver accepts only kinds 30 to 32 and applies them to an event. Kind 31
 * adds a control deserialized from a blob, kind 30 updates that same instance in place, and kind
 * 32 removes it by the id carried in the message. Meanwhile the listener sees the control twice
 * and then the id.
 */
package com.gallato.subscription.lib.impl.control;

import static org.junit.Assert.*;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.impl.event.Event;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.subscription.lib.api.control.IControlsListener;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class ControlsReceiverTest {

	private static byte[] blob(UUID id, String name) {
		Control c = new Control(id, name, name);
		// The buffer is sized by getSize, so it holds the serialized control that kinds 30 and 31
		// carry as their payload.
		ByteBuffer b = ByteBuffer.allocate(c.getSize());
		c.serialize(b);
		return b.array();
	}

	@Test(timeout = 5000)
	public void kindsChangeEventModelAndReachListener() {
		Event event = new Event(UUID.randomUUID(), "E", (URI) null);
		final List<Object> calls = new ArrayList<Object>();
		ControlsReceiver receiver = new ControlsReceiver(event, new IControlsListener() {
			public void updateControl(IControl c) { calls.add(c); }
			public void addControl(IControl c) { calls.add(c); }
			public void deleteControl(UUID id) { calls.add(id); }
		});
		for (int kind = 0; kind < 60; kind++) {
			assertEquals("kind " + kind, kind >= 30 && kind <= 32, receiver.isCompatible(kind));
		}
		UUID id = UUID.randomUUID();
		receiver.onlineMessage(new DataOnlineMessage(1, 31, null, null, null, blob(id, "M1")));
		IControl added = event.getControl(id);
		assertEquals("M1", added.getName());
		receiver.onlineMessage(new DataOnlineMessage(2, 30, null, null, null, blob(id, "M2")));
		// The update must keep the object the add created, so a reference taken earlier sees the
		// new name.
		assertSame(added, event.getControl(id));
		assertEquals("M2", added.getName());
		receiver.onlineMessage(new DataOnlineMessage(3, 32, id, null, null, null));
		assertNull(event.getControl(id));
		assertTrue(event.getControls().isEmpty());
		assertEquals(Arrays.asList(added, added, id), calls);
	}
}
