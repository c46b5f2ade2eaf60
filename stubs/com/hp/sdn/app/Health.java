// Stand-in for the SDN controller's API: a health report, healthy or critical with a reason.
package com.hp.sdn.app;

public final class Health {

    private final String reason;

    private Health(String reason) {
        this.reason = reason;
    }

    public static Health healthy() {
        return new Health(null);
    }

    public static Health critical(String reason) {
        return new Health(reason);
    }

    @Override
    public String toString() {
        return reason == null ? "HEALTHY" : "CRITICAL: " + reason;
    }
}
