// Stand-in for the maker's citizens mod com.obnerel.tycooncitizens.api.CitizenEvent: game-bus events of citizens.
package com.obnerel.tycooncitizens.api;

import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** An event about one citizen, posted on the game bus. */
public abstract class CitizenEvent extends Event {

    private final CitizenEntity citizen;

    protected CitizenEvent(CitizenEntity citizen) {
        this.citizen = citizen;
    }

    /** The citizen. */
    public CitizenEntity citizen() {
        return citizen;
    }

    /** Whether the citizen has the role. */
    public boolean isRole(ResourceLocation role) {
        return role.equals(citizen.roleId());
    }

    /** Posted every server tick for each citizen. */
    public static class Tick extends CitizenEvent {

        public Tick(CitizenEntity citizen) {
            super(citizen);
        }
    }

    /** Posted when a player right-clicks a citizen; cancelling it stops the citizen's own reply. */
    public static class Interact extends CitizenEvent implements ICancellableEvent {

        private final Player player;

        public Interact(CitizenEntity citizen, Player player) {
            super(citizen);
            this.player = player;
        }

        /** The player who clicked. */
        public Player player() {
            return player;
        }
    }
}
