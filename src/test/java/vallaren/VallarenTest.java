/*
 * Runs the program's main class in a separate JVM against a scratch game folder and checks both
 * what it prints and what it leaves on disk. Each test starts from a fresh copy of stubs/game,
 * whose override folder holds a VALLAREN folder with a README, the AR0001 area and script, and
 * creature files. Snapshots of the folder tree compare runs byte for byte, and withCopy builds the
 * script text a patch run should produce. The tests cover a missing override folder, a missing
 * README, a patch run and a removal run.
 */
package vallaren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the built classes in a new JVM from a scratch copy of stubs/game, as a user starts the
 * program from a game folder.
 */
class VallarenTest {
    @TempDir
    Path game;
    /**
     * Set by copyGame to the override folder inside the copy; tests read and change it directly.
     */
    Path override;

    @BeforeEach
    void copyGame() throws IOException {
        Path stub = Paths.get("stubs", "game");
        try (Stream<Path> files = Files.walk(stub)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    // The relative path is resolved as a string because Path.resolve(Path) needs
                    // both paths from the same file system provider.
                    Path to = game.resolve(stub.relativize(p).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
            }
        }
        override = game.resolve("override");
    }

    static String run(Path dir) throws Exception {
        // Uses the java launcher of the JVM running the tests, and gives the classes by absolute
        // path because the working directory becomes dir.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Paths.get("target", "classes").toAbsolutePath().toString(), "vallaren.VALLAREN");
        pb.directory(dir.toFile()).redirectErrorStream(true);
        Process p = pb.start();
        // Closing stdin means any read by the program sees end of stream instead of waiting.
        p.getOutputStream().close();
        // All output is read before waitFor so a full pipe cannot stall the child, and it doubles
        // as the failure message when the exit code is not 0.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    static Map<String, String> snapshot(Path dir) throws IOException {
        Map<String, String> files = new TreeMap<String, String>();
        try (Stream<Path> all = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                // Keys are sorted relative paths, with the root itself as the empty string, and
                // directories map to an empty value. ISO-8859-1 turns each byte into one char, so
                // equal maps mean equal bytes.
                files.put(dir.relativize(p).toString(), Files.isRegularFile(p) ? new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1) : "");
            }
        }
        return files;
    }

    /** The script with the CreateCreature block naming name followed by AC and its copy naming dup. */
    static String withCopy(String script, String name, String dup) {
        // end falls just past the first AC after the quoted name. For KOBOLD in the last test that
        // is the AC closing its line.
        int end = script.indexOf("AC", script.indexOf('"' + name + '"')) + 2;
        // The block runs from the nearest "\n7OB" before end up to end, which covers the whole
        // creature block.
        String block = script.substring(script.lastIndexOf("\n7OB", end), end);
        // The copy is inserted right after the original, led by a fresh AC, with only the quoted
        // name swapped.
        return script.substring(0, end) + "\nAC" + block.replace('"' + name + '"', '"' + dup + '"') + script.substring(end);
    }

    void removeMarker() throws IOException {
        // The README goes first because a directory can be deleted only when it is empty.
        Files.delete(override.resolve("VALLAREN/README.txt"));
        Files.delete(override.resolve("VALLAREN"));
    }

    @Test
    void withoutOverrideItSaysSoAndWritesNothing(@TempDir Path empty) throws Exception {
        assertTrue(run(empty).contains("can't find override folder!"));
        // Only the root entry remains, so the run created nothing.
        assertEquals(Set.of(""), snapshot(empty).keySet());
    }

    @Test
    void setupNeededChangesNothing() throws Exception {
        removeMarker();
        Map<String, String> before = snapshot(game);
        assertTrue(run(game).contains("Please execute SETUP-VALLAREN.exe"));
        assertEquals(before, snapshot(game));

        // An empty VALLAREN folder next to an existing list file still gives the setup message and
        // changes nothing.
        Files.createDirectories(override.resolve("VALLAREN"));
        Files.write(game.resolve("TheHorde_CRE"), "HORD1000".getBytes());
        before = snapshot(game);
        assertTrue(run(game).contains("Please execute SETUP-VALLAREN.exe"));
        assertEquals(before, snapshot(game));
    }

    @Test
    void patchCopiesEligibleCreaturesIntoAreasAndScripts() throws Exception {
        byte[] area = Files.readAllBytes(override.resolve("AR0001.ARE"));
        String script = Files.readString(override.resolve("AR0001.BCS"));
        run(game);

        for (String[] copy : new String[][] { { "OGRE01", "HORD1000" }, { "KOBOLD", "HORD1001" } }) {
            byte[] expected = Files.readAllBytes(override.resolve(copy[0] + ".CRE"));
            // The copy should match its source except for 32 bytes from 0x280, which are cleared
            // with "None" at their start, and 8 bytes from 0x2cc, which are cleared.
            Arrays.fill(expected, 0x280, 0x2a0, (byte) 0);
            System.arraycopy("None".getBytes(), 0, expected, 0x280, 4);
            Arrays.fill(expected, 0x2cc, 0x2d4, (byte) 0);
            assertArrayEquals(expected, Files.readAllBytes(override.resolve(copy[1] + ".CRE")), copy[0]);
        }
        // Only two creatures are copied.
        assertFalse(Files.exists(override.resolve("HORD1002.CRE")));

        // The area gains one 0x110-byte entry at 0x11c, and the old entries move to 0x22c.
        byte[] expectedArea = new byte[area.length + 0x110];
        ByteBuffer le = ByteBuffer.wrap(expectedArea).order(ByteOrder.LITTLE_ENDIAN);
        System.arraycopy(area, 0, expectedArea, 0, 0x11c);
        // The 16-bit field at 0x58 becomes 4, and each of the four offsets grows by 0x110.
        le.putShort(0x58, (short) 4);
        for (int offset : new int[] { 0x5c, 0x60, 0x68, 0xbc }) {
            le.putInt(offset, le.getInt(offset) + 0x110);
        }
        // The new entry copies the first old one, with the 16-bit values at +0x20 and +0x22 each
        // raised by 30 and HORD1000 written at +0x80.
        System.arraycopy(area, 0x11c, expectedArea, 0x11c, 0x110);
        le.putShort(0x11c + 0x20, (short) (le.getShort(0x11c + 0x20) + 30));
        le.putShort(0x11c + 0x22, (short) (le.getShort(0x11c + 0x22) + 30));
        System.arraycopy("HORD1000".getBytes(), 0, expectedArea, 0x11c + 0x80, 8);
        System.arraycopy(area, 0x11c, expectedArea, 0x22c, area.length - 0x11c);
        assertArrayEquals(expectedArea, Files.readAllBytes(override.resolve("AR0001.ARE")));

        assertEquals(withCopy(withCopy(script, "OGRE01", "HORD1000"), "KOBOLD", "HORD1001"),
                Files.readString(override.resolve("AR0001.BCS")));
        // TheHorde_CRE lists the copies' names separated by commas, in any order.
        assertEquals(Set.of("HORD1000", "HORD1001"),
                new HashSet<String>(Arrays.asList(Files.readString(game.resolve("TheHorde_CRE")).split(","))));
    }

    @Test
    void removeDeletesListedCopiesAndTheList() throws Exception {
        removeMarker();
        Set<String> before = snapshot(override).keySet();
        Files.createDirectories(override.resolve("VALLAREN"));
        run(game);
        // An empty VALLAREN folder with no list file is enough for a patch run.
        assertTrue(Files.exists(override.resolve("HORD1001.CRE")));

        // With the folder gone and the list present, the run deletes every listed copy and the
        // list, so the override names match those before the patch.
        Files.delete(override.resolve("VALLAREN"));
        run(game);
        assertEquals(before, snapshot(override).keySet());
        assertFalse(Files.exists(game.resolve("TheHorde_CRE")));
    }

    @Test
    void nameBeforeCreatureBlockReplacesNothingInItsCopy() throws Exception {
        // OGRE01 appears only in a trigger ahead of the creature block, so only KOBOLD gets a copy
        // in the script.
        String script = "SC\nCR\nCO\nTR\n16512 0 0 0 0 \"\" \"\" OB\n0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 \"OGRE01\"OB\nTR\nCO\nRS\nRE\n"
                + "100AC\n7OB\n0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 \"\"OB\nOB\n0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 \"\"OB\n"
                + "OB\n0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 \"\"OB\n0 30 40 0 0\"KOBOLD\" \"\" AC\nRE\nRS\nCR\nSC";
        Files.writeString(override.resolve("AR0001.BCS"), script);
        run(game);
        assertEquals(withCopy(script, "KOBOLD", "HORD1001"), Files.readString(override.resolve("AR0001.BCS")));
    }
}
