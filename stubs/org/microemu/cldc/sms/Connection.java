// Stand-in for the phone's SMS service (a device): MicroEmulator opens it for "sms://<number>".
// It takes the text message and reports it on standard output, and keeps the last one sent;
// a number that is not digits (with an optional leading +) is refused as the network would.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** The last message sent, as "number: text". */
    public static String lastSent;

    public javax.microedition.io.Connection openConnection(String url, int mode, boolean timeouts) throws IOException {
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        String address = message.getAddress().substring("sms://".length());
        if (!address.matches("\\+?[0-9]+")) {
            throw new IOException("cannot send to " + address);
        }
        lastSent = address + ": " + ((TextMessage) message).getPayloadText();
        System.out.println("SMS sent to " + lastSent);
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public void setAddress(String address) { this.address = address; }
        public String getAddress() { return address; }
        public void setPayloadText(String text) { this.text = text; }
        public String getPayloadText() { return text; }
    }
}
