/*
 * Stand-in: the Wireless Messaging API (javax.wireless.messaging), the SMS billing host, is served by
 * no package registry. Only what SmsSender calls is here.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String data);
}
