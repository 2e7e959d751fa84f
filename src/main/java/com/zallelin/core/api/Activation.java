package com.zallelin.core.api;

/** How a player starts an ability: a punch, a punch with shift held, each tick of a shift hold, or letting shift go. */
public enum Activation { PUNCH, SHIFT_PUNCH, SHIFT_HOLD, SHIFT_RELEASE }
