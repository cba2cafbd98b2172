/*
 * Checks that TimerInvite.logTimer keeps a timer under the player's name and prints a cancel line,
 * by capturing System.out during the call.
 */
package me.syvoto.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.junit.jupiter.api.Test;

class TimerInviteTest {

    @Test
    void logTimerKeepsTheEntryAndPrintsCancel() {
        ProxiedPlayer player = mock(ProxiedPlayer.class);
        when(player.getName()).thenReturn("Alice");
        TimerInvite timerInvite = new TimerInvite();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes sure the printed line has reached the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        timerInvite.logTimer(player);
        // Standard output is restored before the checks, so an assertion failure does not swallow
        // later output.
        System.setOut(stdout);
        assertTrue(timerInvite.getTimers().containsKey("Alice"));
        // trim removes the line separator that println adds.
        assertEquals("Cancel - Alice", out.toString().trim());
    }
}
