package com.valnovex.mkdblenfclocklib;

public final class R{
    private R() {
    }
}
