/*
 * Opens client screens: each method builds a CardScreen or a BoosterOpenScreen and hands it to the
 * game's setScreen, replacing whatever screen is showing.
 */
package com.obnerel.tcgpacks.client;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.Misprint;
import com.obnerel.tcgpacks.network.PackOpenPayload;

import net.minecraft.client.Minecraft;

/** Client-only entry points that open screens. */
public final class ClientHooks {

    private ClientHooks() {
    }

    public static void showCard(CardData card, Variant variant) {
        // A null misprint makes CardScreen draw the ordinary card face with its name and rarity
        // lines.
        showCard(card, variant, null);
    }

    public static void showCard(CardData card, Variant variant,
            Misprint misprint) {
        Minecraft.getInstance()
                .setScreen(new CardScreen(card, variant, misprint));
    }

    public static void openPack(PackOpenPayload payload) {
        Minecraft.getInstance().setScreen(new BoosterOpenScreen(payload));
    }
}
