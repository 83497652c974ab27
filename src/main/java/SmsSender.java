import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message through the Wireless Messaging API; LoadTask counts a purchase only when
 * the send went through.
 */
public class SmsSender {

	/**
	 * Opens "sms://" + number, sends text and closes; any failure, a missing sms connection
	 * included, answers false.
	 */
	public boolean sendAndStore(String number, String text) {
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			connection.close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
