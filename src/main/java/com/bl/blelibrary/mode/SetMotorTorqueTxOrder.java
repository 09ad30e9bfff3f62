/*
 * Sets the motor's locking force (answer 0A04).
 */
package com.bl.blelibrary.mode;

public class SetMotorTorqueTxOrder extends BaseTxOrder {
    public SetMotorTorqueTxOrder(int torque) {
        super("0A03", withLength((byte) torque));
    }
}
