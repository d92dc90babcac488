package com.brivatec.songs.fatnahits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the device has a network to download over. No Context reaches the callers, so the
 * network interfaces are asked directly: one that is up and not the loopback one will do.
 */
final class ConnectivityCheck {

  static boolean isConnected() {
    try {
      for (NetworkInterface networkInterface :
           Collections.list(NetworkInterface.getNetworkInterfaces())) {
        // Any interface that is up and not loopback counts, whether or not it reaches the
        // internet.
        if (networkInterface.isUp() && !networkInterface.isLoopback()) {
          return true;
        }
      }
    } catch (SocketException e) {
      e.printStackTrace();
    }
    // Also reached when the interfaces cannot be listed.
    return false;
  }
}
