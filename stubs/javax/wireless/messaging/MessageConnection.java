/*
 * Stand-in for the messaging API (WMA) type of the same name, which no registry serves: the
 * connection that Connector.open returns for an sms:// address. Only the members SmsSender calls
 * are here; close comes from Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
