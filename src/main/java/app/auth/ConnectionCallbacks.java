package app.auth;

import android.os.Bundle;

/**
 * Callbacks for the state of a connection.
 */
public  interface ConnectionCallbacks {

    /**
     * Called when the connection is established.
     *
     * @param isConnected Bundle with information related to the connection, may be null.
     */
    void onConnected(Bundle isConnected);

    /**
     * Called when the connection is suspended.
     *
     * @param i The reason for the suspension.
     */
    void onConnectionSuspended(int i);
}
