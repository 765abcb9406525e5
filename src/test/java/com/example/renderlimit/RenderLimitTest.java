/*
 * Drives the RenderLimit plugin through StandInServer console lines and ticks, then checks
 * players' distances, the messages sent and the files in a temporary plugins folder. Each test
 * loads the plugin with start() and adds players with join, which also runs the 20 ticks the tests
 * expect before caps apply. With no config.yml written, the assertions expect caps of 8 and 4 for
 * players and 32 and 12 for OPs.
 */
package com.example.renderlimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.standin.StandInServer;
import com.example.standin.StandInServer.StandInPlayer;

/** Loads the plugin from the test class path into the stand-in server, as it loads a plugin jar. */
class RenderLimitTest {

    @TempDir
    Path plugins;

    private final StandInServer server = new StandInServer();
    private final List<String> console = server.consoleSender.messages;

    private RenderLimit start() throws Exception {
        return (RenderLimit) server.load(getClass().getClassLoader(), plugins.toFile());
    }

    /**
     * The line looks like "Olivia 40 20 op": name, client view distance, simulation distance, then
     * permissions. The 20 ticks let the delayed cap run.
     */
    private StandInPlayer join(String line) {
        server.console("join " + line);
        server.tick(20);
        return server.player(line.split(" ")[0]);
    }

    private static void assertDistances(int view, int simulation, StandInPlayer player) {
        assertEquals(List.of(view, simulation), List.of(player.getViewDistance(), player.getSimulationDistance()));
    }

    /**
     * A null text only returns the path, for reading back a file the plugin wrote.
     */
    private Path dataFile(String name, String text) throws Exception {
        Path file = plugins.resolve("RenderLimit").resolve(name);
        Files.createDirectories(file.getParent());
        return text == null ? file : Files.writeString(file, text);
    }

    @Test
    void enableKeepsEditedFilesAndLimitsPlayersOnline() throws Exception {
        dataFile("config.yml", "max-render-distance: 6\n");
        // Steve joins before the plugin loads, so the expected 6 and 4 must come from onEnable
        // capping players already online.
        server.console("join Steve 16 10");
        start();
        assertDistances(6, 4, server.player("Steve"));
        assertEquals("max-render-distance: 6\n", Files.readString(dataFile("config.yml", null)));
        assertTrue(Files.readString(dataFile("messages.yml", null)).startsWith("prefix:"));
    }

    @Test
    void joinLowersDistancesToTheCapsAfterTwentyTicks() throws Exception {
        start();
        server.console("join Steve 16 10");
        // Nineteen ticks change nothing and the twentieth applies the caps, which pins the delay
        // to 20 ticks.
        server.tick(19);
        StandInPlayer steve = server.player("Steve");
        assertDistances(16, 10, steve);
        server.tick(1);
        assertDistances(8, 4, steve);
        assertEquals(List.of("[RenderLimit] Steve: render 16 and simulation 10 lowered to 8 and 4."), steve.messages);
        // Only Sam's simulation of 10 exceeds its cap, and that alone still gives the lowered
        // message.
        assertTrue(join("Sam 6 10").messages.get(0).endsWith("lowered to 8 and 4."));
        StandInPlayer alex = join("Alex 6 3");
        assertDistances(6, 3, alex);
        assertEquals("[RenderLimit] Alex: render 6 and simulation 3 are within 8 and 4.", alex.messages.get(0));
        StandInPlayer olivia = join("Olivia 40 20 op");
        assertDistances(32, 12, olivia);
        assertEquals("[RenderLimit] Olivia (OP): your limits are render 32 and simulation 12.", olivia.messages.get(0));
    }

    @Test
    void quitForgetsRememberedValues() throws Exception {
        start();
        join("Steve 16 10");
        // Stop must leave the rejoin's 12 and 6; had quit kept the first join's 16 and 10, stop
        // would put those back.
        server.console("quit Steve");
        StandInPlayer steve = join("Steve 12 6");
        server.console("stop");
        assertDistances(12, 6, steve);
    }

    @Test
    void disableRestoresRememberedValues() throws Exception {
        start();
        StandInPlayer steve = join("Steve 16 10");
        server.console("stop");
        assertDistances(16, 10, steve);
    }

    @Test
    void helpForNoOrUnknownArgument() throws Exception {
        start();
        server.console("renderlimit");
        server.console("renderlimit what");
        assertEquals(List.of("RenderLimit commands:", "/renderlimit reload - reload config.yml and messages.yml",
                "/renderlimit check - show your distances", "/renderlimit set <distance> - set your view distance"),
                console.subList(0, 4));
        assertEquals(console.subList(0, 4), console.subList(4, 8));
    }

    @Test
    void reloadNeedsAdminThenRereadsFilesAndReappliesCapsKeepingFirstValues() throws Exception {
        start();
        StandInPlayer steve = join("Steve 16 10");
        server.console("as Steve renderlimit reload");
        // Index 0 holds Steve's join message; he lacks the admin permission.
        assertEquals("[RenderLimit] You may not do that.", steve.messages.get(1));
        dataFile("config.yml", "max-render-distance: 4\nsimulation-distance: 3\n");
        dataFile("messages.yml", "prefix: '> '\ncommand:\n  reload:\n    success: Done\n");
        server.console("renderlimit reload");
        assertEquals(List.of("> Done"), console);
        assertDistances(4, 3, steve);
        server.console("stop");
        // Stop restores the 16 and 10 Steve joined with, not the 8 and 4 he had when reload capped
        // him again.
        assertDistances(16, 10, steve);
    }

    @Test
    void checkForPlayersAndConsole() throws Exception {
        start();
        StandInPlayer steve = join("Steve 16 10");
        StandInPlayer olivia = join("Olivia 40 20 op");
        server.console("as Steve renderlimit check");
        // Subcommands must match regardless of case, as CHECK shows.
        server.console("as Olivia renderlimit CHECK");
        server.console("renderlimit check");
        assertEquals(List.of("[RenderLimit] Render distance 8, simulation distance 4", "[RenderLimit] Status: limited"),
                steve.messages.subList(1, 3));
        assertEquals("[RenderLimit] Status: OP", olivia.messages.get(2));
        assertEquals(List.of("[RenderLimit] Only a player can do that."), console);
    }

    @Test
    void setChangesOnlyViewDistanceWithinTheRules() throws Exception {
        start();
        StandInPlayer sam = join("Sam 16 10 renderlimit.admin");
        StandInPlayer olivia = join("Olivia 16 10 op");
        StandInPlayer bob = join("Bob 16 10");
        // Sam holds renderlimit.admin without OP, so his cap stays 8: no argument gives usage, 1
        // is below 2, 12 exceeds 8, and six is no number.
        for (String argument : new String[] {"", " 1", " 12", " six", " 6"}) {
            server.console("as Sam renderlimit set" + argument);
        }
        server.console("as Olivia renderlimit set 12");
        server.console("as Bob renderlimit set 6");
        server.console("renderlimit set 6");
        // substring(14) drops the 14-character "[RenderLimit] " prefix.
        assertEquals(List.of("Usage: /renderlimit set <distance>", "The distance must be from 2 to 32.",
                "The most you may set is 8.", "That is not a number.", "View distance set to 6."),
                sam.messages.subList(1, 6).stream().map(message -> message.substring(14)).toList());
        assertDistances(6, 4, sam);
        assertEquals(12, olivia.getViewDistance());
        assertEquals(List.of(8, "[RenderLimit] You may not do that."), List.of(bob.getViewDistance(), bob.messages.get(1)));
        assertEquals(List.of("[RenderLimit] Only a player can do that."), console);
    }

    private List<Integer> caps(String yaml) throws Exception {
        dataFile("config.yml", yaml);
        ConfigManager config = start().getConfigManager();
        return List.of(config.getMaxRenderDistance(), config.getOpMaxRenderDistance(),
                config.getSimulationDistance(), config.getOpSimulationDistance());
    }

    @Test
    void configBoundsApplyInOrderWithAWarningEach() throws Exception {
        List<String> warnings = new ArrayList<>();
        // Counts WARNING records on the RenderLimit logger, which load hands to the plugin; add
        // returns true, so every record is still logged.
        Logger.getLogger("RenderLimit").setFilter(record -> record.getLevel() != Level.WARNING || warnings.add(""));
        // Op max 3 becomes 5, and simulation 20 and op simulation 4 both become 12: three changes,
        // three warnings.
        assertEquals(List.of(5, 5, 12, 12), caps("max-render-distance: 5\nop-max-render-distance: 3\n"
                + "simulation-distance: 20\nop-simulation-distance: 4\n"));
        Logger.getLogger("RenderLimit").setFilter(null);
        assertEquals(3, warnings.size());
        // Render caps 1 and 40 end at 2 and 32; simulation caps 1 and 2 both end at 3.
        assertEquals(List.of(2, 32, 3, 3), caps("max-render-distance: 1\nop-max-render-distance: 40\n"
                + "simulation-distance: 1\nop-simulation-distance: 2\n"));
        // Non-integer values fall back to 8 and 4, since getInt here returns its default for
        // anything not an Integer, such as 5.5.
        assertEquals(List.of(8, 32, 4, 12), caps("max-render-distance: eight\nsimulation-distance: 5.5\n"));
    }
}
