package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test code only: the sms:// protocol that MicroEmulator's Connector looks up by this name. It
 * refuses, as the emulator does without it, until a test sets paid; then it records what is sent.
 */
public class Connection implements ConnectionImplementation {

	public static boolean paid;
	public static final List<String> sent = new ArrayList<String>();

	public javax.microedition.io.Connection openConnection(final String name, int mode, boolean timeouts) throws IOException {
		if (!paid) {
			throw new ConnectionNotFoundException(name);
		}
		return new MessageConnection() {
			public Message newMessage(String type) {
				return new TextMessage() {
					public void setPayloadText(String data) {
						sent.add(name + " " + data);
					}
				};
			}

			public void send(Message message) {
			}

			public void close() {
			}
		};
	}
}
