// Replacement for JSR-120 javax.wireless.messaging.Message (not served): the members SmsScreen calls.
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);

    String getAddress();
}
