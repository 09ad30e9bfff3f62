/*
 * Stand-in for the BLE-NFC reader SDK: the card on the reader did not answer a command.
 */
package com.dk.bleNfc.Exception;

public class CardNoResponseException extends Exception {
    public CardNoResponseException(String message) {
        super(message);
    }
}
