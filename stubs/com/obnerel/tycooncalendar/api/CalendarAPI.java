// Stand-in for the maker's calendar mod com.obnerel.tycooncalendar.api.CalendarAPI: the in-game date.
package com.obnerel.tycooncalendar.api;

import java.time.LocalDate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** The in-game date: one calendar day per Minecraft day (24000 ticks of day time) after {@link #START}. */
public final class CalendarAPI {

    /** The date of day 0. */
    public static final LocalDate START = LocalDate.of(1999, 1, 1);

    /** Ticks in one day. */
    public static final long DAY_TICKS = 24000L;

    private CalendarAPI() {
    }

    /** Today in this level, the same on server and client. */
    public static LocalDate today(Level level) {
        return START.plusDays(Math.floorDiv(level.getDayTime(), DAY_TICKS));
    }

    /** Today in the server's overworld. */
    public static LocalDate today(MinecraftServer server) {
        return today(server.overworld());
    }
}
