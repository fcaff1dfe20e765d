/*
 * Runs before the game launches and rewrites chosen keys in other mods' JSON config files, once
 * per numbered revision. onPreLaunch passes the config directory and four mod-loaded flags to
 * apply. apply reads the state file, runs applyRevision for each revision not yet recorded or
 * still listed as pending, and then writes the state back. A revision either edits a file through
 * read and write, or returns false to stay pending until its target file exists. Any exception is
 * printed and swallowed, so the launch goes on.
 */
package com.calsavo.defaults;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Применение канонических настроек к конфигам других модов.
 *
 * <p>Состояние применения (номер последней учтённой ревизии и список отложенных)
 * пишется в {@code calsavo-defaults.json} в папке конфигов. На старте применяются
 * все ещё не учтённые ревизии до {@link #REVISION} и все отложенные; ревизия,
 * чей файл ещё не создан, остаётся отложенной.
 */
public final class CalsavoDefaults implements PreLaunchEntrypoint {

	/**
	 * Highest revision this build knows; raising it and adding a matching case in applyRevision
	 * makes the new edits run once on each install whose state file records a lower number.
	 */
	static final int REVISION = 7;


	static final String IPN_SECTION = "AutoRefillSettings";
	/**
	 * Keys in the IPN_SECTION object that revision 6 turns off: a key that already holds an object
	 * gets its value field set to false, and any other key is replaced by a plain false.
	 */
	static final Set<String> IPN_OFF = Set.of(
			"refill_armor",
			"refill_before_tool_break",
			"visual_durability_notification",
			"audio_durability_notification",
			"allow_alerts_without_tool_protection",
			"visual_replace_success_notification",
			"audio_replace_success_notification");

	@Override
	public void onPreLaunch() {
		FabricLoader loader = FabricLoader.getInstance();
		try {
			apply(loader.getConfigDir(),
					loader.isModLoaded("spatial-gui"),
					loader.isModLoaded("inventoryprofilesnext"),
					loader.isModLoaded("immediatelyfast"),
					loader.isModLoaded("fieldguide"));
		} catch (Exception e) {
			// The state file is written only after the revision loop ends, so a failure before
			// that leaves it unchanged and the same revisions are tried again on the next launch.
			System.out.println("[calsavo-defaults] настройки не применены: " + e);
		}
	}

	/**
	 * Passing false for the last flag makes revision 7 count as done without touching any file.
	 */
	static void apply(Path configDir, boolean spatialGui, boolean ipn, boolean immediatelyFast) throws IOException {
		apply(configDir, spatialGui, ipn, immediatelyFast, false);
	}

	static void apply(Path configDir, boolean spatialGui, boolean ipn, boolean immediatelyFast, boolean fieldguideLoaded) throws IOException {
		Path state = configDir.resolve("calsavo-defaults.json");
		JsonObject st = read(state);
		// A missing revision field means nothing was applied yet, so every revision from 1 runs.
		int applied = st.has("revision") ? st.get("revision").getAsInt() : 0;
		Set<Integer> pending = new TreeSet<>();
		if (st.has("pending") && st.get("pending").isJsonArray()) {
			st.getAsJsonArray("pending").forEach(e -> pending.add(e.getAsInt()));
		}
		// Returns early when all known revisions are recorded and none waits, so the state file is
		// not rewritten.
		if (applied >= REVISION && pending.isEmpty()) return;

		Set<Integer> stillPending = new TreeSet<>();
		StringBuilder ok = new StringBuilder();

		for (int rev = 1; rev <= REVISION; rev++) {
			// Example: applied 5 with pending [5] runs revisions 5, 6 and 7 and skips 1 to 4.
			if (rev <= applied && !pending.contains(rev)) continue;
			boolean done = applyRevision(rev, configDir, spatialGui, ipn, immediatelyFast, fieldguideLoaded);
			if (done) ok.append(' ').append(rev);
			else stillPending.add(rev);
		}
		// Pending revisions above REVISION belong to a newer build and stay pending.
		pending.stream().filter(rev -> rev > REVISION).forEach(stillPending::add);

		// Math.max keeps a higher number written by a newer build from being lowered.
		st.addProperty("revision", Math.max(applied, REVISION));
		JsonArray pend = new JsonArray();
		stillPending.forEach(pend::add);
		st.add("pending", pend);
		write(state, st);
		System.out.println("[calsavo-defaults] применены ревизии:"
				+ (ok.isEmpty() ? " нет" : ok) + ", отложены: " + stillPending);
	}

	/**
	 * Применить одну ревизию канона. Возвращает false, если нужного файла ещё нет
	 * и ревизию надо отложить.
	 */
	static boolean applyRevision(int rev, Path configDir, boolean spatialGui, boolean ipn, boolean immediatelyFast, boolean fieldguideLoaded) throws IOException {
		// Resolved up front because revisions 1, 2 and 4 edit this same file.
		Path spatial = configDir.resolve("spatial-gui.json");
		switch (rev) {

			case 1:
				if (spatialGui) {
					JsonObject c = read(spatial);
					c.addProperty("screenAlpha", 180);
					c.addProperty("blurWorldBackground", true);
					c.addProperty("worldBlurStrength", 5);
					write(spatial, c);
				}
				return true;

			case 2:
				if (spatialGui) {
					JsonObject c = read(spatial);
					c.addProperty("firstPersonModeInventory", true);
					c.addProperty("firstPersonModeContainers", true);
					write(spatial, c);
				}
				return true;

			// Makes no change but is still recorded as applied.
			case 3:
				return true;

			case 4:
				if (spatialGui) {
					JsonObject c = read(spatial);
					// Each top-level entry of the bundled resource overwrites the same key in the
					// config; deepCopy keeps the written tree from sharing nodes with the parsed
					// resource.
					for (var e : resource("/defaults/rev4-spatial-gui.json").entrySet()) {
						c.add(e.getKey(), e.getValue().deepCopy());
					}
					write(spatial, c);
				}
				return true;

			case 5: {
				// With the mod absent the revision counts as done, so it will not run later even
				// if the mod is installed afterwards.
				if (!immediatelyFast) return true;
				Path p = configDir.resolve("immediatelyfast.json");
				// Returning false keeps the revision pending until the mod has created its own
				// file, so this code never creates it.
				if (!Files.exists(p)) return false;
				JsonObject c = read(p);
				c.addProperty("font_atlas_resizing", false);
				c.addProperty("fast_text_lookup", false);
				write(p, c);
				return true;
			}

			case 6: {
				if (!ipn) return true;
				Path p = configDir.resolve("inventoryprofilesnext").resolve("inventoryprofiles.json");
				// Unlike revisions 5 and 7, a missing file here reads as an empty object and is
				// then created holding only this section.
				JsonObject c = read(p);
				JsonObject sec = c.has(IPN_SECTION) && c.get(IPN_SECTION).isJsonObject()
						? c.getAsJsonObject(IPN_SECTION) : new JsonObject();
				for (String key : IPN_OFF) {
					JsonElement existing = sec.get(key);
					if (existing != null && existing.isJsonObject()) {
						existing.getAsJsonObject().addProperty("value", false);
					} else {
						sec.addProperty(key, false);
					}
				}
				c.add(IPN_SECTION, sec);
				write(p, c);
				return true;
			}

			case 7: {
				if (!fieldguideLoaded) return true;
				Path p = configDir.resolve("fieldguide-client.json");
				if (!Files.exists(p)) return false;
				JsonObject c = read(p);
				c.addProperty("showInventoryButton", false);
				write(p, c);
				return true;
			}

			// Only numbers from 1 to REVISION reach this switch, so this branch is hit only when a
			// number has no case.
			default:
				return true;
		}
	}

	private static JsonObject resource(String path) throws IOException {
		try (InputStream in = CalsavoDefaults.class.getResourceAsStream(path)) {
			// getResourceAsStream gives null for a missing resource; raising an IOException aborts
			// the whole apply call.
			if (in == null) throw new IOException("нет ресурса " + path);
			return JsonParser.parseString(
					new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private static JsonObject read(Path file) throws IOException {
		// A missing file or a top-level value that is not an object yields an empty object to add
		// properties to; malformed JSON makes the parser throw, which reaches the catch in
		// onPreLaunch.
		if (!Files.exists(file)) return new JsonObject();
		JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
		return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
	}

	private static void write(Path file, JsonElement json) throws IOException {
		// Creating the parent folder first is what lets revision 6 write into its subdirectory.
		Files.createDirectories(file.getParent());
		Files.writeString(file,
				new GsonBuilder().setPrettyPrinting().create().toJson(json),
				StandardCharsets.UTF_8);
	}
}
