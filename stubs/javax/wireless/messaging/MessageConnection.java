/*
 * Stand-in: the Wireless Messaging API (javax.wireless.messaging), the SMS billing host, is served by
 * no package registry. Only what SmsSender calls is here; the connection itself comes from
 * Connector.open, which on MicroEmulator has no sms:// protocol.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
