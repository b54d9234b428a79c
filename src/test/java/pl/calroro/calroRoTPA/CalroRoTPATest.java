/*
 * Drives the plug-in through the console server: each test plays scripted lines (joins, commands,
 * moves, waits, permission changes) and compares what is printed with the expected chat, title and
 * teleport lines. JUnit gives every test a new instance and temp folder, so each test starts with
 * a fresh server and config.yml. Game time moves only on wait lines, at 20 ticks per second.
 */
package pl.calroro.calroRoTPA;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.ConsoleServer;

class CalroRoTPATest {
    @TempDir
    Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ConsoleServer server;

    // Plays the lines on the console server, started on first use with alice at 0 64 0 and bob at 10 64 10.
    private String play(String... lines) throws Exception {
        if (server == null) {
            server = new ConsoleServer(getClass().getClassLoader(), folder.toFile(), new PrintStream(out, true, UTF_8));
            server.handle("join alice 0 64 0");
            server.handle("join bob 10 64 10");
        }
        for (String line : lines) server.handle(line);
        String printed = out.toString(UTF_8);
        out.reset();
        return printed;
    }

    private void expect(String printed, String... lines) throws Exception {
        assertEquals(printed, play(lines));
    }

    @Test
    void enablesAndAnswersCommands() throws Exception {
        // This first play also builds the server, so the enable log line leads the output, and the
        // two joins print nothing.
        expect("""
                [CalroRoTPA] Plugin CalroRoTPA z obsługą configu został włączony!
                [console] §cTylko dla graczy!
                [alice] §cBrak próśb do anulowania.
                [alice] §cBrak próśb.
                [alice] §cBrak uprawnień (calroro.tpa.admin)!
                """, "console /tpa bob", "alice /tpacancel", "alice /tpaccept", "alice /myskripttpa reload");
    }

    @Test
    void asks() throws Exception {
        // The enable line leads this batch, so only the end is checked, and BOB finds bob
        // regardless of case.
        assertTrue(play("alice /tpa BOB").endsWith("""
                [alice] §aWysłano prośbę do bob.
                [bob] §ealice prosi o TPA: /tpaccept
                [bob] title: §6Prośba o TPA / §eod alice
                """));
    }

    @Test
    void askRules() throws Exception {
        // carol's bypass lets her send requests back to back below.
        play("join carol 20 64 20", "join dave 0 0 0", "vanish dave", "perm carol calroro.tpa.bypass true");
        expect("""
                [alice] §cUżycie: /tpa <gracz>
                [alice] §cGracz jest offline!
                [alice] §cGracz jest offline!
                [alice] §cNie do siebie!
                """, "alice /tpa", "alice /tpa nobody", "alice /tpa dave", "alice /tpa alice");
        // alice asked bob 0.05 s earlier, so asking carol hits the 10 s cooldown.
        assertTrue(play("alice /tpa bob", "wait 0.05", "alice /tpa carol").endsWith("[alice] §cOdczekaj 10s!\n"));
        assertTrue(play("carol /tpa bob", "carol /tpa alice", "carol /tpa bob").endsWith("[carol] §cJuż wysłano prośbę!\n"));
        // The permission check comes before the duplicate check, since carol's request to bob is
        // still pending.
        expect("[carol] §cBrak uprawnień (calroro.tpa.use)!\n", "perm carol calroro.tpa.use false", "carol /tpa bob");
    }

    @Test
    void acceptsAndTeleportsAfterTheDelayToWhereTheTargetStood() throws Exception {
        play("alice /tpa bob");
        // bob walks to 30 64 30 before the teleport lands.
        expect("""
                [alice] §aNie ruszaj się przez 3s.
                [alice] title: §aTeleportacja... / §eNie ruszaj się przez 3s
                [bob] §aPrzyjęto prośbę od alice.
                """, "bob /tpaccept", "bob move 30 64 30", "wait 2.9");
        // 3 s is 60 ticks: after 58 ticks nothing has happened, and two more land alice at 10 64
        // 10, where bob stood when he accepted.
        expect("[alice] teleported to 10.0 64.0 10.0\n[alice] title:  / §bPrzeteleportowano!\n", "wait 0.1");
    }

    @Test
    void acceptRules() throws Exception {
        play("join carol 20 64 20", "join op 0 0 0 op", "alice /tpa bob", "op /tpa bob", "carol /tpa bob", "quit carol");
        // A bare /tpaccept takes the newest request: first carol's, dropped because she is
        // offline, and later op's, which teleports without the 3 s wait.
        expect("""
                [bob] §cProszący jest offline.
                [bob] §cTen gracz nie wysłał do Ciebie prośby.
                [alice] §aNie ruszaj się przez 3s.
                [alice] title: §aTeleportacja... / §eNie ruszaj się przez 3s
                [bob] §aPrzyjęto prośbę od alice.
                [op] teleported to 10.0 64.0 10.0
                [bob] §aPrzyjęto prośbę od op.
                [bob] §cBrak próśb.
                """, "bob /tpaccept", "bob /tpaccept carol", "bob /tpaccept alice", "bob /tpaccept", "bob /tpaccept");
        assertTrue(play("op /tpa alice", "bob /tpa alice", "alice /tpaccept ALL").contains("""
                [alice] §aPrzyjęto próśb: 2
                [op] teleported to 0.0 64.0 0.0
                [bob] §aNie ruszaj"""));
    }

    @Test
    void movingToAnotherBlockCancelsTheTeleport() throws Exception {
        // 0.9 64.5 0.1 floors to block 0 64 0, so this move keeps the teleport.
        play("alice /tpa bob", "bob /tpaccept", "alice move 0.9 64.5 0.1");
        // 1 64 0 is a new block, so the move cancels and no teleport follows.
        expect("[alice] §cRuszyłeś się! Anulowano.\n[alice] title: §cAnulowano! / §4Ruszyłeś się.\n", "alice move 1 64 0", "wait 3");
    }

    @Test
    void newerAcceptanceReplacesThePendingTeleportAndMovesAfterItSayNothing() throws Exception {
        play("join carol 20 64 20", "perm alice calroro.tpa.bypass true", "alice /tpa bob", "alice /tpa carol",
                "perm alice calroro.tpa.bypass false", "bob /tpaccept", "wait 1", "carol /tpaccept");
        // The clock passes bob's 3 s landing time with nothing printed, so carol's later
        // acceptance replaced his.
        expect("", "wait 2.9");
        // Carol's teleport lands at 1 + 3 = 4 s.
        expect("[alice] teleported to 20.0 64.0 20.0\n[alice] title:  / §bPrzeteleportowano!\n", "wait 0.1", "alice move 5 64 5");
    }

    @Test
    void withdraws() throws Exception {
        play("join carol 20 64 20", "perm alice calroro.tpa.bypass true", "alice /tpa bob", "alice /tpa carol");
        expect("""
                [bob] §ealice anulował prośbę.
                [carol] §ealice anulował prośbę.
                [alice] §aAnulowano prośby.
                [bob] §cBrak próśb.
                """, "alice /tpacancel", "bob /tpaccept");
    }

    @Test
    void completesNames() throws Exception {
        play("join Bea 0 0 0", "join bruno 0 0 0", "vanish bruno", "bea /tpa alice");
        // bob is offered neither himself nor the vanished bruno, and alice's trailing space gives
        // an empty argument, so she sees every choice.
        expect("[bob] tab: [Bea]\n[alice] tab: [*, all, Bea]\n[alice] tab: [all]\n",
                "bob tab /tpa B", "alice tab /tpaccept ", "alice tab /tpaccept A");
    }

    @Test
    void reloadsTheEditedConfigAndDropsRequestsCooldownsAndTeleports() throws Exception {
        play("alice /tpa bob", "bob /tpaccept");
        Path config = folder.resolve("plugins/CalroRoTPA/config.yml");
        // Turns the 10 s cooldown into 1 s and the 3 s delay into 0, as the checks below show.
        Files.writeString(config, Files.readString(config).replace(": 10", ": 1").replace(": 3", ": 0").replace("Brak próśb.", "Pusto."));
        // Reload drops bob's pending acceptance and his requests: no teleport comes in 3 s, and
        // none are left.
        expect("""
                [console] §cPoprawne użycie: /myskripttpa reload
                [console] §a[CalroRoTPA] Plik config.yml został przeładowany!
                [bob] §cPusto.
                """, "console /myskripttpa", "console /myskripttpa reload", "wait 3", "bob /tpaccept");
        // With a 0 delay the teleport prints before the acceptance, and the new 1 s cooldown
        // blocks alice.
        assertTrue(play("alice /tpa bob", "bob /tpaccept", "wait 0.05", "alice /tpa bob")
                .endsWith("[alice] teleported to 10.0 64.0 10.0\n[bob] §aPrzyjęto prośbę od alice.\n[alice] §cOdczekaj 1s!\n"));
        assertTrue(play("wait 1", "alice /tpa bob").startsWith("[alice] §aWysłano"));
    }
}
