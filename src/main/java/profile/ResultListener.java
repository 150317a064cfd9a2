/*
 * Receives the result code of a profile installation.
 */
package profile;

public interface ResultListener {
    void onResultReceived(int code, Object data);
}
