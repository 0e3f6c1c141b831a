/*
 * Stand-in for the messaging API (WMA) type of the same name, which no registry serves: a message
 * whose payload is text. Only the member SmsSender calls is here.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
