/*
 * Callback for Wi-Fi changes; the NetworkInfo it receives may be null.
 */
package org.zennora;

import android.net.NetworkInfo;

public interface NetworkListener {
public void notifyNetworkStateChanged(NetworkInfo networkInfo);
}
