package com.milalia.lock_2;

public final class R {
    private R() {

    }
}
