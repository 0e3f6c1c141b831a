/*
 * Stand-in for the messaging API (WMA) type of the same name, which no registry serves: a message
 * that a MessageConnection makes and sends. It carries no members, since SmsSender calls none.
 */
package javax.wireless.messaging;

public interface Message {
}
