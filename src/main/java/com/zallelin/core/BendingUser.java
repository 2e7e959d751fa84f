package com.zallelin.core;

/** A player's chi pool, full at the start, and the state of their shift hold. */
public final class BendingUser {
    private static final float MAX_CHI = 100f;
    private float chi = MAX_CHI;
    int heldTicks;
    boolean holdCancelled;
    public float chi() { return chi; }
    public float effectiveMaxChi() { return MAX_CHI; }
    /** Spends nothing and answers false when less than amount is left. */
    public boolean spendChi(float amount) {
        if (chi < amount) return false;
        chi -= amount;
        return true;
    }
    public void regenerateChi(float amount) { chi = Math.min(MAX_CHI, chi + amount); }
}
