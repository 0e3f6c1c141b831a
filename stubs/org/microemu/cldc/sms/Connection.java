/*
 * Stand-in for a phone's SMS centre. MicroEmulator opens an sms://<number> address through the
 * class org.microemu.cldc.<scheme>.Connection, so this class answers Connector.open("sms://...").
 * send takes the number from the address and the text from the message, prints the pair, and
 * appends it as one line, number, a tab, then the text, to the file named by the system property
 * sms.log when that is set. Nothing is sent over a network.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // name is the whole address, such as sms://5550100.
        this.number = name.substring("sms://".length());
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        String text = ((Text) message).text;
        System.out.println("SMS to " + this.number + ": " + text);
        String log = System.getProperty("sms.log");
        if (log != null) {
            Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
            try {
                out.write(this.number + "\t" + text + "\n");
            } finally {
                out.close();
            }
        }
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
