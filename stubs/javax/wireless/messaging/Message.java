/*
 * Stand-in: the Wireless Messaging API (javax.wireless.messaging), the SMS billing host, is served by
 * no package registry. Only what SmsSender calls is here; the host itself is not rebuilt, and at run
 * time MicroEmulator opens no sms:// connection, so every purchase answers unpaid.
 */
package javax.wireless.messaging;

public interface Message {
}
