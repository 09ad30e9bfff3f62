/*
 * The states a Device passes through while it is connected and released.
 */
package com.milalia.blelibrary.bean;

public enum ConnectionState {
    DISCONNECTED, CONNECTING, SCANNING_FOR_RECONNECTION, CONNECTED, SERVICE_DISCOVERING, SERVICE_DISCOVERED, RELEASED
}
