// Stand-in for Fabric Loader: the game directory is the working directory, and the mods are the
// fabric.mod.json files on the class path, as in a development environment.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private final List<JsonObject> mods = new ArrayList<>();

	private FabricLoader() {
		try {
			for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					mods.add(JsonParser.parseReader(reader).getAsJsonObject());
				}
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/** The fabric.mod.json of every mod found. */
	public List<JsonObject> getMods() {
		return mods;
	}

	public Path getConfigDir() {
		return Path.of("config").toAbsolutePath();
	}

	public boolean isModLoaded(String id) {
		return mods.stream().anyMatch(mod -> id.equals(mod.get("id").getAsString()));
	}
}
