/*
 * Keeps one Runnable per player name; logTimer stores a new one, replacing any earlier, and runs
 * it at once, so it always prints the cancel line because the entry was just stored.
 */
package me.syvoto.party;

import java.util.HashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class TimerInvite {
    private final HashMap<String, Runnable> timers = new HashMap<>();
    private final int time = 30;

    public void logTimer(ProxiedPlayer player) {
        timers.put(player.getName(), () -> {
            if (timers.containsKey(player.getName())) {
                System.out.println("Cancel - " + player.getName());
            }
        });
        timers.get(player.getName()).run();
    }

    public HashMap<String, Runnable> getTimers() {
        return timers;
    }
}
