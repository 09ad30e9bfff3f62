/*
 * Integer codes passed as the first argument of postFailed and postOperate, plus fixed strings.
 */
package com.ixlatix.locksdk.command;

public class LockConstant {
    /**
     * Every integer value here is distinct, so a listener can switch on them; declaration order
     * differs from numeric order, for example 2120 appears before 2115.
     */
    public final static int LOCK_CONNECT_FAILED  = 2100;
    public final static int LOCK_AUTH_FAILED = 2105;
    public final static int LOCK_READ_RESULT_FAILED = 2110;
    public final static int LOCK_CONTROL_EXCEPTION = 2120;
    public final static int LOCK_CHECK_SEND_COMMAND_FAILED = 2115;
    public final static int LOCK_OPEN_FAILED = 2130;
    public final static int LOCK_OPEN_SUCCESS = 2131;
    public final static int LOCK_OPEN_ALREADY = 2135;
    public final static int LOCK_CLOSE_FAILED = 2140;
    public final static int LOCK_CLOSE_ALREADY = 2145;
    public final static int LOCK_READ_STATUS_FAILED = 2150;
    public final static int LOCK_SET_PARAMETER_FAILED = 2170;
    public final static int LOCK_READ_PARAMETER_FAILED = 2160;
    public final static int LOCK_SET_KEY_FAILED = 2180;
    public final static int LOCK_AUTHORIZATION_FAILED = 2190;
    public final static int LOCK_TAG_LOST = 2210;
    /**
     * 3100, 3110 and 3120 form a block separate from the 4100..4300 step codes; NfcLockControl2
     * reports every step with LOCK_CONTROL_STEP_OPERRATION.
     */
    public final static int LOCK_STATUS_OPEN = 3100;
    public final static int LOCK_STATUS_CLOSE = 3110;
    public final static int LOCK_CONTROL_STEP_CONNECTING = 4100;
    public final static int LOCK_CONTROL_STEP_AUTHENTICATING = 4200;
    public final static int LOCK_CONTROL_STEP_OPERRATION = 4300;
    public final static int LOCK_POWER_NUMBER = 3120;
    /**
     * The strings must be matched exactly and case-sensitively; for example, LOCK_PN45_N holds
     * "P45-N", not "PN45-N".
     */
    public final static String LOCK_ZP40 = "ZP40";
    public final static String LOCK_O55 = "O55";
    public final static String LOCK_PN40 = "PN40";
    public final static String LOCK_PN40_2_3 = "PN40-2.3";
    public final static String LOCK_PN45_N = "P45-N";
    public final static String LOCK_PROTOCOL1 = "nfcstd10";
    public final static String LOCK_PROTOCOL2 = "nfcstd20";
    public final static String LOCK_PROTOCOL2_3 = "nfcstd23";

}
