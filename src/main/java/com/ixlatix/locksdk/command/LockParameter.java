/*
 * The lock motor's timing parameters: standstill, rotate and forced-rotate times, plus a spare
 * value the locks send after them.
 */
package com.ixlatix.locksdk.command;

public class LockParameter {
    private final int standstillTime;
    private final int rotateTime;
    private final int constraintRotateTime;
    private final int reserve;

    public LockParameter(int standstillTime, int rotateTime, int constraintRotateTime, int reserve) {
        this.standstillTime = standstillTime;
        this.rotateTime = rotateTime;
        this.constraintRotateTime = constraintRotateTime;
        this.reserve = reserve;
    }

    public int getStandstillTime() {
        return standstillTime;
    }

    public int getRotateTime() {
        return rotateTime;
    }

    public int getConstraintRotateTime() {
        return constraintRotateTime;
    }

    public int getReserve() {
        return reserve;
    }
}
