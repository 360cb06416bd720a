package tracking;

/**
 * Callback Interface for a working background task
 */
public interface SenderCallback {
    /**
     * Called when the server answered with HTTP 200 or 400
     */
    void onSuccess();

    /**
     * Called when the server answered with HTTP 500
     */
    void onServerError();

    /**
     * Called when the Server Responded with an Unexpected HTTP Code
     */
    void onUnexpectedResponse();

    /**
     * Called when in general there was a failure/exception
     */
    void onFailure();
}
