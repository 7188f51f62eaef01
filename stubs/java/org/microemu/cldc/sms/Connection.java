/*
 * Device stand-in: the "sms://" connection for MicroEmulator, which has no phone network.
 * A sent text message is delivered to a log line on standard output: "SMS to <number>: <text>".
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name.substring(name.indexOf("//") + 2);
		return connection;
	}

	/**
	 * The type is ignored and a TextMessage always comes back, whereas JSR-120 rejects unknown
	 * types.
	 */
	public Message newMessage(final String type) {
		return new TextMessage() {
			private String text;

			public String getAddress() {
				return address;
			}

			public void setPayloadText(String text) {
				this.text = text;
			}

			public String getPayloadText() {
				return text;
			}
		};
	}

	public void send(Message message) throws IOException {
		System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
	}

	public void close() {
	}
}
