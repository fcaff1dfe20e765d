/*
 * Tests CalsavoDefaults, which writes default settings into other mods' config files in numbered
 * revisions and keeps its progress in calsavo-defaults.json. One test runs the stub Launcher so
 * the mod's preLaunch entrypoint acts on a temporary game folder. The rest call apply with a
 * folder and four flags. Files are compared after reparsing, and console output is captured to
 * check the mod's log lines.
 */
package com.calsavo.defaults;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class CalsavoDefaultsTest {
    @TempDir
    Path dir;

    /**
     * System.out is process-wide, so output from any thread is captured while task runs. The
     * finally restores the old stream even when task throws; the throwable then propagates and no
     * text is returned.
     */
    static String printed(Executable task) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            task.execute();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * Reparsing and printing compactly drops whitespace, so assertions compare content and key
     * order rather than the file's formatting.
     */
    static String json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).toString();
    }

    static JsonObject refill(Path config) throws Exception {
        return JsonParser.parseString(Files.readString(config.resolve("inventoryprofilesnext/inventoryprofiles.json")))
                .getAsJsonObject().getAsJsonObject(CalsavoDefaults.IPN_SECTION);
    }

    @Test
    void launcherAppliesRevisionsAtPreLaunch() throws Throwable {
        // No player names follow the mod list, so no skin lines are printed. The stub FabricLoader
        // resolves the config folder to dir/config.
        String out = printed(() -> Launcher.main(new String[] {"--gameDir", dir.toString(),
                "--mods", "spatial-gui,inventoryprofilesnext,immediatelyfast,fieldguide"}));
        // On a fresh folder every revision up to 7 runs except 5 and 7, which are deferred and
        // left pending.
        assertTrue(out.contains("[calsavo-defaults] применены ревизии: 1 2 3 4 6, отложены: [5, 7]"), out);
        Path config = dir.resolve("config");
        assertEquals("{\"screenAlpha\":200,\"blurWorldBackground\":true,\"worldBlurStrength\":3,"
                + "\"firstPersonModeInventory\":true,\"firstPersonModeContainers\":true}",
                json(config.resolve("spatial-gui.json")));
        JsonObject refill = refill(config);
        assertEquals(7, refill.size());
        CalsavoDefaults.IPN_OFF.forEach(key -> assertFalse(refill.get(key).getAsBoolean()));
        assertEquals("{\"revision\":7,\"pending\":[5,7]}", json(config.resolve("calsavo-defaults.json")));
    }

    // The rules that the revisions rest on.

    @Test
    void pendingRevisionRunsOnceItsFileExists() throws Exception {
        // apply takes the config folder itself, so files land directly in dir. With only the third
        // flag set and no immediatelyfast.json, revision 5 waits and the file is not created.
        CalsavoDefaults.apply(dir, false, false, true, false);
        assertEquals("{\"revision\":7,\"pending\":[5]}", json(dir.resolve("calsavo-defaults.json")));
        assertFalse(Files.exists(dir.resolve("immediatelyfast.json")));
        // Once the file exists, revision 5 runs: it sets two keys to false, adding the missing
        // one, keeps the file's other keys and empties pending.
        Files.writeString(dir.resolve("immediatelyfast.json"), "{\"own\":1,\"fast_text_lookup\":true}");
        CalsavoDefaults.apply(dir, false, false, true, false);
        assertEquals("{\"own\":1,\"fast_text_lookup\":false,\"font_atlas_resizing\":false}",
                json(dir.resolve("immediatelyfast.json")));
        assertEquals("{\"revision\":7,\"pending\":[]}", json(dir.resolve("calsavo-defaults.json")));
    }

    @Test
    void storedState() throws Exception {
        Path state = dir.resolve("calsavo-defaults.json");
        // Nothing new: no revision runs and the file stays as it was.
        Files.writeString(state, "{\"revision\":7,\"pending\":[]}");
        CalsavoDefaults.apply(dir, true, true, true, true);
        // This compares raw text rather than json(), so it shows the file is not even rewritten.
        // spatial-gui.json stays absent despite its flag because revisions up to the stored 7 do
        // not run again.
        assertEquals("{\"revision\":7,\"pending\":[]}", Files.readString(state));
        assertFalse(Files.exists(dir.resolve("spatial-gui.json")));
        // A newer build's stored revision and its pending revision stay.
        Files.writeString(state, "{\"revision\":9,\"pending\":[8]}");
        CalsavoDefaults.apply(dir, true, true, true, true);
        assertEquals("{\"revision\":9,\"pending\":[8]}", json(state));
    }

    @Test
    void autoRefillObjectKeepsItsFieldsAndOtherShapesBecomeFalse() throws Exception {
        Path file = dir.resolve("inventoryprofilesnext/inventoryprofiles.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"AutoRefillSettings\":{\"refill_armor\":{\"value\":true,\"hint\":\"x\"},"
                + "\"refill_before_tool_break\":[true]}}");
        CalsavoDefaults.apply(dir, false, true, false, false);
        JsonObject refill = refill(dir);
        // The hint survives and only value flips from true to false; the array under
        // refill_before_tool_break is replaced by plain false.
        assertEquals("{\"value\":false,\"hint\":\"x\"}", refill.get("refill_armor").toString());
        assertEquals("false", refill.get("refill_before_tool_break").toString());
    }

    @Test
    void brokenTargetFileIsReportedAndLaunchGoesOn() throws Throwable {
        Path config = Files.createDirectories(dir.resolve("config"));
        Files.writeString(config.resolve("spatial-gui.json"), "{broken");
        // Reaching the asserts shows main did not throw: the unparsable file is reported and the
        // launch goes on.
        String out = printed(() -> Launcher.main(new String[] {"--gameDir", dir.toString(), "--mods", "spatial-gui"}));
        assertTrue(out.contains("[calsavo-defaults] настройки не применены: "), out);
        // With no state file written, no revision counts as done after the failure.
        assertFalse(Files.exists(config.resolve("calsavo-defaults.json")));
    }
}
