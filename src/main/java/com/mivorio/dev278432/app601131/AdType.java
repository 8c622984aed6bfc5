package com.mivorio.dev278432.app601131;

/** Stand-in for the ad SDK's ad type codes: only NONE, the one the NoOp helpers return. */
public final class AdType {
    public static final int NONE = 0;

    private AdType() {
    }
}
