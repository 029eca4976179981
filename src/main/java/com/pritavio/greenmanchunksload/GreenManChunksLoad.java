/*
 * Mod entry point: it loads the JSON config, then registers the server chunk warmup manager, then
 * logs one line. Loading comes first so that code registered afterwards reads the file's values
 * rather than the built-in defaults.
 */
package com.pritavio.greenmanchunksload;

import com.mojang.logging.LogUtils;
import com.pritavio.greenmanchunksload.config.GreenManConfig;
import com.pritavio.greenmanchunksload.server.ServerChunkWarmupManager;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;

public final class GreenManChunksLoad implements ModInitializer {
	public static final String MOD_ID = "greenmanchunksload";

	public static final String DISPLAY_NAME = "GreenManChunksLoad";

	public static final Logger LOGGER = LogUtils.getLogger();

	@Override
	public void onInitialize() {
		GreenManConfig.load();
		ServerChunkWarmupManager.register();
		LOGGER.info("{} initialized. Chunk warmup and upload smoothing are configurable.", DISPLAY_NAME);
	}
}
