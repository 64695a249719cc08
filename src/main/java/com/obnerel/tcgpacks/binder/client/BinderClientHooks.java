package com.obnerel.tcgpacks.binder.client;

import com.obnerel.tcgpacks.binder.BinderItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

/** Client-only calls, kept out of common code. */
public final class BinderClientHooks {

    private BinderClientHooks() {
    }

    /** Opens the setup screen for the binder held in the given hand. */
    public static void openSetup(InteractionHand usedHand, BinderItem.Size size) {
        // Minecraft is client-only, so common code must reach this only on the client; the flag
        // tells the screen which hand.
        Minecraft.getInstance().setScreen(
                new BinderSetupScreen(usedHand == InteractionHand.OFF_HAND, size));
    }
}
