package com.obnerel.tcgpacks.store;

/** One entry of a pile: its kind, what it is, its price and how many. */
record Unit(int kind, Object what, long price, int count) {}
