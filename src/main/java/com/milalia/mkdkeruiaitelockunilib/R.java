package com.milalia.mkdkeruiaitelockunilib;

/**
 * R 类占位
 */
public final class R {
    private R() {}
}
