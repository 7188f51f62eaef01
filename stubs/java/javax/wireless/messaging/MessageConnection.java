/* Device stand-in: the part of JSR-120 (Wireless Messaging) that the client calls. No registry serves it. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks JSR-120's receive and BINARY_MESSAGE.
 */
public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
