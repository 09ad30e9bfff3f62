/*
 * Holds a barometer reading and its derived height, both as strings.
 */
package com.milalia.uni_common;

public class UniHeight {
    public  String height="";
    public  String sPV="";// 传感器气压值
}
