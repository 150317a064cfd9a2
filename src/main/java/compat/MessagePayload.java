/*
 * A page message: type 0 is text, type 1 an array buffer.
 */
package compat;

public final class MessagePayload {
    public final int type;
    public final String text;
    public final byte[] bytes;

    public MessagePayload(String text) {
        this.type = 0;
        this.text = text;
        this.bytes = null;
    }

    public MessagePayload(byte[] bytes) {
        this.type = 1;
        this.text = null;
        this.bytes = bytes;
    }
}
