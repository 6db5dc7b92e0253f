package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API, which no registry serves: a message to send.
 */
public interface Message {
	void setAddress(String address);
}
