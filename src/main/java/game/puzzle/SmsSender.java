package game.puzzle;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

    private String url;
    private MessageConnection connection;
    public String phoneNumber;
    public String messageText;
    public Thread worker;

    /**
     * Returns false and sends nothing while an earlier run is still going. phoneNumber and
     * messageText must be set before the call, since run reads them.
     */
    final boolean send() {
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
            return true;
        }
        return false;
    }

    public final void run() {
        try {
            this.url = "sms://" + this.phoneNumber.toString();

            if (this.connection == null) {
                try {
                    this.connection = (MessageConnection) Connector.open(this.url);
                } catch (IOException e) {
                }
            }

            try {
                TextMessage message = (TextMessage) this.connection.newMessage("text");
                message.setPayloadText(messageText);
                this.connection.send(message);
            } catch (Exception e) {
            }

            try {
                this.connection.close();
            } catch (Exception e) {
            }

            this.connection = null;
        } catch (Exception e) {
        }

        // Cleared last, even after errors, so send can be called again.
        this.worker = null;
    }
}
