/*
 * What a request asks of the GATT link.
 */
package com.milalia.blelibrary.request;

public enum RequestType {
    CHANGE_MTU, SET_NOTIFICATION, WRITE_CHARACTERISTIC
}
