package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS service, which the emulator lacks. Connector.open("sms://...")
 * finds it by this name; send posts the text to the SMS gateway named by the JVM setting
 * sms.gateway (the score server stand-in's /sms on this machine) and fails without it.
 */
public class Connection implements MessageConnection, ConnectionImplementation {
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return new Connection();
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		String gateway = System.getProperty("sms.gateway");
		if (gateway == null) {
			throw new IOException("no SMS gateway set");
		}
		Text text = (Text) message;
		HttpURLConnection http = (HttpURLConnection) new URL(gateway).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("X-SMS-Address", text.address);
		OutputStream out = http.getOutputStream();
		out.write(text.payload.getBytes("UTF-8"));
		out.close();
		if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("SMS gateway answered " + http.getResponseCode());
		}
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String payload;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
