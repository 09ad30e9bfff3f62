/*
 * Builds and checks lock messages: it accepts only 20-byte replies, maps each lock operation to a
 * one-byte command code, and wraps AES-CCM encryption and decryption from SecurityUtil. Both
 * encryptMessage and decryptMessage first turn the caller's nonce into a 12-byte CCM nonce by
 * AES-ECB encrypting it under the same key. The sender and the receiver must therefore pass
 * identical nonce and key to get matching results.
 */
package com.ixvodor.ixvodor_lock_service.Data;

import com.ixvodor.ixvodor_lock_service.Enum.LockEnumParams;
import com.ixvodor.ixvodor_lock_service.Utils.SecurityUtil;

import java.util.List;

public class LockData {


    public boolean checkReceiveData(List<Byte> bytes)
    {
       // Null, empty and any length other than 20 all give false; for example, 19 or 21 bytes are
       // rejected.
       if(bytes!=null && !bytes.isEmpty())
       {
           if(bytes.size()==20)
               return true;
       }
       return false;
    }

    public byte convertCommandByte(LockEnumParams.OperateLockType paramType)
    {
        int t = 0;
        // The code comes from this switch, not from the constant's getValue(); a null argument
        // makes the switch throw NullPointerException.
        switch(paramType)
        {
            case ReadLockStatus:
            {
                t = (byte)0x65;
            }
            break;
            case ReadLockEncryptKey:
            {
                t = (byte)0x66;
            }
            break;
            case OpenLock:
            {
                t = (byte)0x6E;
            }
            break;
            case UpdateLockPassword:
            {
                t = (byte)0x6F;
            }
            break;
            case UpdateLockEncryptKey:
            {
                t = (byte)0x78;
            }
            break;
            case InitLock:
            {
                t = (byte)0x79;
            }
            break;
            default:
            {
                t = (byte)0x00;
            }
            break;
        }
       return (byte)t;
    }

    /**
     * The output is the source zero-padded to a multiple of 16, followed by a 4-byte tag; for
     * example, 20 bytes in give 36 bytes out.
     */
    public byte[] encryptMessage(byte[] source,byte[] nonce,byte[] secretKey,byte[] aad)
    {
        byte[] bytes = null;
        bytes = nonceBytes(nonce,secretKey);
        return SecurityUtil.encryptAESCCM(source,secretKey,bytes,aad);
    }

    /**
     * Needs the same nonce and key that produced the message, because the CCM nonce is derived
     * from both. A tag mismatch yields null, and any zero padding added during encryption stays in
     * the result.
     */
    public byte[] decryptMessage(byte[] source,byte[] nonce,byte[] secretKey,byte[] aad)
    {
        byte[] bytes = null;
        bytes = nonceBytes(nonce,secretKey);
        return  SecurityUtil.decryptAESCCM(source,secretKey,bytes,aad);
    }

    private byte[] nonceBytes(byte[] nonce,byte[] secretKey)
    {
        try {
            // The nonce fills the start of a zero block, so up to 16 bytes are accepted; a longer
            // one makes arraycopy throw, and the method returns null.
            byte [] b  = new byte[16];
            System.arraycopy(nonce,0,b,0,nonce.length);
            byte [] aesResult = SecurityUtil.encryptAESECB(b,secretKey);
            if(aesResult!=null && aesResult.length==16) {
                // Twelve of the sixteen cipher bytes are taken in this fixed order to form the CCM
                // nonce; bytes 1, 3, 12 and 15 are dropped.
                b = new byte[]{aesResult[8], aesResult[7], aesResult[11], aesResult[5], aesResult[2], aesResult[10], aesResult[4], aesResult[14], aesResult[0], aesResult[6], aesResult[13], aesResult[9]};
                return b;
            }
            else
            {
                System.out.println("生成AES-CCM的随机密钥nonce长度错误");
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
