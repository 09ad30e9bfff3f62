/*
 * Declares an empty command type with no fields or behavior.
 */
package com.milalia.mkdkeruiaitelockunilib.cmd;

public class CmdEntity {
}
