/* Device stand-in: the part of JSR-120 (Wireless Messaging) that the client calls. No registry serves it. */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String text);

	String getPayloadText();
}
