// Stand-in for the maker's money mod com.obnerel.money.api.AccountId: the id of a bank account, "kind:name".
package com.obnerel.money.api;

import java.util.Locale;
import java.util.UUID;

/** An account id of a kind ("player", "business", ...) and a name; its text form is {@code kind:name}. */
public record AccountId(String kind, String name) {

    /** Checks both parts. */
    public AccountId {
        if (kind == null || name == null || kind.isEmpty() || name.isEmpty()
                || !kind.equals(kind.toLowerCase(Locale.ROOT)) || kind.indexOf(':') >= 0) {
            throw new IllegalArgumentException("bad account id " + kind + ":" + name);
        }
    }

    /** The account of the player with this id. */
    public static AccountId ofPlayer(UUID player) {
        return new AccountId("player", player.toString());
    }

    /** Reads the text form back; throws IllegalArgumentException when it is not one. */
    public static AccountId parse(String text) {
        int colon = text == null ? -1 : text.indexOf(':');
        if (colon <= 0 || colon == text.length() - 1) {
            throw new IllegalArgumentException("bad account id " + text);
        }
        AccountId id = new AccountId(text.substring(0, colon), text.substring(colon + 1));
        if (id.kind.equals("player")) {
            UUID.fromString(id.name);
        }
        return id;
    }

    @Override
    public String toString() {
        return kind + ":" + name;
    }
}
