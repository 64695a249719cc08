// Stand-in for the maker's calendar mod's /kalender command: sets which date today is.
package com.obnerel.tycooncalendar.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import java.time.LocalDate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /kalender start <yyyy-mm-dd> force}: moves each level's day count so that today reads the date, the time
 * of day kept. Game masters only.
 */
@EventBusSubscriber(modid = "tycooncalendar")
public final class KalenderCommand {

    private KalenderCommand() {
    }

    @SubscribeEvent
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("kalender").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("start").then(Commands.argument("date", StringArgumentType.word())
                        .then(Commands.literal("force").executes(c -> start(c.getSource(),
                                LocalDate.parse(StringArgumentType.getString(c, "date"))))))));
    }

    private static int start(CommandSourceStack source, LocalDate date) {
        long days = date.toEpochDay() - CalendarAPI.START.toEpochDay();
        for (ServerLevel level : source.getServer().getAllLevels()) {
            level.setDayTime(days * CalendarAPI.DAY_TICKS + Math.floorMod(level.getDayTime(), CalendarAPI.DAY_TICKS));
        }
        source.sendSuccess(() -> Component.translatable("tycooncalendar.command.start", date.toString()), true);
        return 1;
    }
}
