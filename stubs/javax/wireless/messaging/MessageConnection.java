/*
 * Stand-in for the JSR 120 messaging API (javax.wireless.messaging), which MicroEmulator does not
 * have and no registry serves: only the members the game calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
