package com.zallelin.core.api;

import java.util.Set;

/** An ability of one element on one hotbar slot. The core runs it for the activations it takes. */
public abstract class SimpleAbility {
    private final String name;
    private final int slot;
    private final Set<Activation> activations;
    private final float chiCost;
    protected SimpleAbility(String element, int slot, String name, String usage, Set<Activation> activations, float chiCost) {
        this.slot = slot; this.name = name; this.activations = activations; this.chiCost = chiCost;
    }
    public int slot() { return slot; }
    public String name() { return name; }
    public Set<Activation> activations() { return activations; }
    /** Spent by the core for a punch, shift punch or release that the ability did not cancel. */
    public float chiCost() { return chiCost; }
    public abstract void execute(BendingContext c);
}
