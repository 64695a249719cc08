/*
 * Registers two operator-only commands for inspecting and driving the auction house and the grail
 * offer. /tcgauction show reports the current auction's number, end date and lots, and next opens
 * a new auction dated by the tycoon calendar and then shows it. /tcggrail shows, clears or starts
 * the current grail offer, which is held in a per-server GrailOffers object. Each handler returns
 * the lot count, or 1 for success and 0 when there is nothing to show or the offer could not
 * start.
 */
package com.obnerel.tcgpacks.antique;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.auction.AuctionHouse;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import java.time.LocalDate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /tcgauction show|next [grail]} and the parallel {@code /tcggrail show|clear|start [x z]}.
 */
@EventBusSubscriber(modid = TCGPacks.MODID)
public final class AntiqueCommand {
    private AntiqueCommand() {}

    @SubscribeEvent
    static void registerCommands(RegisterCommandsEvent event) {
        // Both command trees require permission level 2.
        event.getDispatcher().register(Commands.literal("tcgauction").requires(s -> s.hasPermission(2))
                .then(Commands.literal("show").executes(c -> show(c.getSource())))
                .then(Commands.literal("next").executes(c -> next(c.getSource(), false))
                        .then(Commands.literal("grail").executes(c -> next(c.getSource(), true)))));

        event.getDispatcher().register(Commands.literal("tcggrail").requires(s -> s.hasPermission(2))
                .then(Commands.literal("show").executes(c -> grailShow(c.getSource())))
                .then(Commands.literal("clear").executes(c -> {
                    // Clearing passes the overworld to GrailOffers and broadcasts the confirmation
                    // to other operators, because the second argument is true.
                    GrailOffers.get(c.getSource().getServer()).clear(c.getSource().getServer().overworld());
                    c.getSource().sendSuccess(() -> Component.translatable("tcgpacks.command.grail.cleared"), true);
                    return 1;
                }))
                .then(Commands.literal("start")
                        .executes(c -> grailStart(c.getSource(), (int) c.getSource().getPosition().x + 300,
                                (int) c.getSource().getPosition().z))
                        .then(Commands.argument("x", IntegerArgumentType.integer()).then(Commands
                                .argument("z", IntegerArgumentType.integer()).executes(c -> grailStart(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "z")))))));
    }

    private static int show(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        AuctionHouse house = AuctionHouse.get(server);
        source.sendSuccess(() -> Component.translatable("tcgpacks.command.auction.show",
                house.number(), house.until().toString(), house.lots().size()), false);
        // Each lot prints as "#id name · estimate → price", with a star appended for grail lots.
        for (AuctionHouse.LotState l : house.lots())
            source.sendSuccess(() -> Component.literal("#" + l.id() + " ").append(l.item().getHoverName())
                    .append(" · " + MoneyAPI.format(l.estimate()) + " → " + MoneyAPI.format(l.price())
                            + (l.grail() ? " ★" : "")), false);
        // The command result is the number of lots, so it is 0 when the auction is empty.
        return house.lots().size();
    }

    private static int next(CommandSourceStack source, boolean grail) {
        MinecraftServer server = source.getServer();
        AuctionHouse house = AuctionHouse.get(server);
        // The new auction uses today's calendar date and the overworld's random source, and the
        // grail flag passes straight through. The state is then reported by reusing show.
        house.open(server, CalendarAPI.today(server), server.overworld().getRandom(), grail);
        return show(source);
    }

    private static int grailShow(CommandSourceStack source) {
        GrailOffers.Offer o = GrailOffers.get(source.getServer()).offer();
        // No current offer returns 0 after an informational message, rather than a failure.
        if (o == null) {
            source.sendSuccess(() -> Component.translatable("tcgpacks.command.grail.none"), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("tcgpacks.command.grail.show", o.slab().getHoverName(),
                MoneyAPI.format(o.price()), o.x(), o.z(), o.until().toString(), o.seller() == null ? "-" : o.seller().toString()), false);
        return 1;
    }

    private static int grailStart(CommandSourceStack source, int x, int z) {
        ServerLevel level = source.getServer().overworld();
        LocalDate today = CalendarAPI.today(source.getServer());
        GrailOffers.Offer o = GrailOffers.get(source.getServer()).start(level, today, x, z, level.getRandom());
        // A null result from start is reported with the busy message and returns 0. On success,
        // the new offer is printed through grailShow.
        if (o == null) {
            source.sendFailure(Component.translatable("tcgpacks.command.grail.busy"));
            return 0;
        }
        return grailShow(source);
    }
}
