package pl.calroro.calroRoTPA;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.ConsoleServer;

class CalroRoTPATest {
    @TempDir
    File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ConsoleServer server;

    /** Plays the lines on the console server, started on first use, and returns what it printed. */
    private String play(String... lines) throws Exception {
        out.reset();
        if (server == null) server = new ConsoleServer(getClass().getClassLoader(), folder, new PrintStream(out, true, UTF_8));
        for (String line : lines) server.handle(line);
        return out.toString(UTF_8);
    }

    @Test
    void enables() throws Exception {
        String output = play("console /tpa bob", "join alice 0 64 0", "alice /tpacancel");
        assertEquals("""
                [CalroRoTPA] Plugin CalroRoTPA z obsługą configu został włączony!
                [console] §cTylko dla graczy!
                [alice] §cBrak próśb do anulowania.
                """, output);
        assertTrue(new File(folder, "plugins/CalroRoTPA/config.yml").isFile());
    }
}
