/*
 * Decides whether a USB close needs a lock-status check (serials starting with CL01) and whether a
 * returned status allows the close.
 */
package com.milalia.lock_2.lock.usb;

final class UsbCl01CloseLockPolicy {
    private UsbCl01CloseLockPolicy() {
    }

    static boolean shouldValidateCloseStatus(String sn) {
        return sn != null && sn.startsWith("CL01");
    }

    static boolean isCloseAllowed(String lockStatus) {
        return lockStatus != null && !lockStatus.isEmpty()
                && ("0".equals(lockStatus) || "1".equals(lockStatus));
    }
}
