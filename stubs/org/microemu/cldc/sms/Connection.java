/*
 * Stand-in for the text-message network: MicroEmulator's Connector opens "sms://<number>" through
 * this class. Every send fails, so every purchase stays unpaid. Only the tests set paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
	public static boolean paid;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
	{
		return new Connection();
	}

	public Message newMessage(String type)
	{
		return new TextMessage() {
			public void setPayloadText(String text)
			{
			}
		};
	}

	public void send(Message message) throws IOException
	{
		if (!paid) {
			throw new IOException("unpaid");
		}
	}

	public void close()
	{
	}
}
