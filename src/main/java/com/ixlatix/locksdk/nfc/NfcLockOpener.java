/*
 * Opens or authorizes a lock by running a challenge-response exchange with the tag over NfcA,
 * using a key taken from the control builder's auth code. connectAndOpen connects on the caller's
 * thread, then after a delay starts a worker thread that dispatches on the control type.
 * authenticate sends the first command, builds its reply from the tag's challenge and a random
 * nonce, and checks that the tag's answer matches the expected rotated nonce. Results reach the
 * listener through the base class post methods.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.text.TextUtils;

import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.Utils.ByteUtil;
import com.ixlatix.locksdk.Utils.Util;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class NfcLockOpener extends NfcLockBase {
    public byte[] defaultKey = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    public byte[] seedKey = {1,2,3,4,5,6,7,8};

    public NfcLockOpener(Context context){
        super(context);
    }

    public void connectAndOpen(){
        // A failed connection reports 2100 at once and schedules nothing.
        if(!connectNfc()) {
            postFailed(2100, context.getString(R.string.lock_sdk_connect_failed));
        }else{
            // The 1500 ms delay runs on the main looper; the exchange itself then runs on a new
            // thread because NfcA.transceive blocks and must stay off the UI thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOpen(NfcLockOpener.this);
                        }
                    }).start();
                }
            },1500);

        }
    }

    public static void runOpen(NfcLockOpener locker){
        locker.openLock();
    }

    public final void openLock(){
        // Only control types 1100 and 1160 do anything; for any other type no callback is posted
        // and the tag stays open. Both run the same authentication and differ only in the failure
        // code and message.
        switch (sdkSpec.controlBuilder.controlType){
            case 1100:
                postOperate(4300, getOperationMessage());
                if(authenticate()){
                    postSuccess(null);
                }else{
                    postFailed(2130, context.getString(R.string.lock_sdk_open_failed));
                }

                break;
            case 1160:
                postOperate(4300, getOperationMessage());
                if(authenticate()){
                    postSuccess(null);
                }else{
                    postFailed(2190, context.getString(R.string.lock_sdk_authorization_fail));
                }
                break;
        }
    }

    public final byte[] getAuthKey(){
        // An empty auth code, or one ByteUtil fails to parse, falls back to defaultKey.
        String authCode = sdkSpec.controlBuilder.authCode;
        byte[] authKey;

        try{
            if(!TextUtils.isEmpty(authCode)){
                authKey = ByteUtil.toBytes(authCode);
            }else{
                authKey = defaultKey;
            }
        } catch (Exception e) {
            e.printStackTrace();
            authKey = defaultKey;
        }

        // Keys shorter than 24 bytes are extended by repeating from the start: a 16-byte key
        // k0..k15 becomes k0..k15 followed by k0..k7. Keys of 24 bytes or more are returned
        // unchanged.
        if(authKey.length<24){
            int len = authKey.length;
            byte[] key = new byte[24];
            System.arraycopy(authKey,0,key,0,len);
            for (int i = len; i < 24; i++) key[i] = authKey[i % len];
            authKey = key;
        }
        return authKey;
    }

    // Challenge-response authentication with the tag using the auth key
    public final boolean authenticate(){
        boolean genuine = false;
        try {
            byte[] authKey = getAuthKey();

            // The reply's first byte is skipped and the next eight are the tag's challenge; a
            // reply shorter than nine bytes throws, and the method returns false.
            byte[] seed = getNfcA().transceive(new byte[]{(byte)0x1A, 0x00});// NFC_A -> Send[1A, 00]
            byte[] authChallenge = new byte[8];
            System.arraycopy(seed,1,authChallenge,0,8);
            // Decrypting the challenge recovers the tag's nonce. Each later Util call passes the
            // previous ciphertext block as its third argument, chaining the steps together.
            byte[] seedAuthBlock = Util.decrypt(authChallenge, authKey, new byte[]{0,0,0,0,0,0,0,0});
            byte[] clientNonce = new byte[8];
            new SecureRandom().nextBytes(clientNonce);
            byte[] encryptedSeed = Util.encrypt(clientNonce, authKey, authChallenge);
            // The tag's nonce rotated left by one byte, so n0 n1 ... n7 becomes n1 ... n7 n0.
            byte[] rotatedSeedBlock = new byte[8];
            System.arraycopy(seedAuthBlock,1,rotatedSeedBlock,0,7);
            rotatedSeedBlock[7]=seedAuthBlock[0];
            byte[] verifyBlock = Util.encrypt(rotatedSeedBlock, authKey, encryptedSeed);
            // Frame layout: 0xAF, then the encrypted client nonce in bytes 1-8, then the encrypted
            // rotated tag nonce in bytes 9-16.
            byte[] authBlock = new byte[17];
            authBlock[0]=(byte)0xAF;
            System.arraycopy(encryptedSeed,0,authBlock,1,8);
            System.arraycopy(verifyBlock,0,authBlock,9,8);
            byte[] serverResponse = getNfcA().transceive(authBlock);// NFC_A -> Send [AF XX XX XX XX XX XX XX XX YY YY YY YY YY YY YY YY]
            byte[] result = new byte[8];
            System.arraycopy(serverResponse,1,result,0,8);
            // The tag is expected to answer with the client nonce rotated left by one byte.
            // MessageDigest.isEqual compares the two arrays in time that does not depend on where
            // they differ.
            byte[] seedValidationBlock = Util.decrypt(result, authKey, verifyBlock);
            byte[] expectedNonce = new byte[8];
            System.arraycopy(clientNonce,1,expectedNonce,0,7);
            expectedNonce[7]=clientNonce[0];
            if (seedValidationBlock != null && seedValidationBlock.length >= 8) {
                byte[] returnedNonce = new byte[8];
                System.arraycopy(seedValidationBlock,0,returnedNonce,0,8);
                if (MessageDigest.isEqual(returnedNonce, expectedNonce)){
                    genuine = true;
                }
            }
        }catch (Exception e){
            // Any exception, including the null NfcA returned when no tag is present, leaves the
            // result false.
            e.printStackTrace();
        }
        return genuine;
    }
}
