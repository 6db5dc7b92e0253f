package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API, which no registry serves: a message of text.
 */
public interface TextMessage extends Message {
	void setPayloadText(String text);
}
