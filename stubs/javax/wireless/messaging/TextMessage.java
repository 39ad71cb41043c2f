/*
 * Stand-in for the JSR 120 messaging API (javax.wireless.messaging), which MicroEmulator does not
 * have and no registry serves: only the members the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	void setPayloadText(String text);
}
