/*
 * Stand-in for the BLE-NFC reader SDK: the ISO 15693 card the reader found; a command to it goes
 * through the reader (request 0x06) and its answer comes back.
 */
package com.dk.bleNfc.card;

import com.dk.bleNfc.DeviceManager.DeviceManager;
import com.dk.bleNfc.Exception.CardNoResponseException;
import com.dk.bleNfc.Exception.DeviceNoResponseException;

import java.util.Arrays;

public class Iso15693Card {
    public byte[] uid;
    private final DeviceManager reader;

    public Iso15693Card(DeviceManager reader, byte[] uid) {
        this.reader = reader;
        this.uid = uid;
    }

    public byte[] transceive(byte[] command) throws CardNoResponseException {
        byte[] request = new byte[command.length + 1];
        request[0] = 0x06;
        System.arraycopy(command, 0, request, 1, command.length);
        try {
            byte[] answer = reader.exchange(request);
            if (answer.length < 2 || answer[1] != 0) {
                throw new CardNoResponseException("no card on the reader");
            }
            return Arrays.copyOfRange(answer, 2, answer.length);
        } catch (DeviceNoResponseException e) {
            throw new CardNoResponseException(e.getMessage());
        }
    }
}
