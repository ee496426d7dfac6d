// Replacement for JSR-120 javax.wireless.messaging.TextMessage (not served): the members SmsScreen calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);

    String getPayloadText();
}
