/*
 * Reports whether the companion render mod is present under any of three mod id spellings. When
 * the config also enables integration, it supplies the configured upload multiplier to the budget
 * code; otherwise the multiplier is 1.
 */
package com.pritavio.greenmanchunksload.compat;

import com.pritavio.greenmanchunksload.config.GreenManConfig;

import net.fabricmc.loader.api.FabricLoader;

public final class GreenManBetterRenderBridge {
	private static final String GREENMAN_BETTER_RENDER_MOD_ID = "greenman_better_render";
	private static final String FABRIC_GREENMAN_BETTER_RENDER_MOD_ID = "greenman-better-render";
	private static final String LEGACY_GREENMAN_BETTER_RENDER_MOD_ID = "greenmanbetterrender";

	/**
	 * Cached detection result; null until the first isLoaded call, after which the loader is not
	 * queried again.
	 */
	private static Boolean loaded;

	private GreenManBetterRenderBridge() {
	}

	public static boolean isIntegrationActive() {
		return GreenManConfig.ENABLE_GREENMAN_BETTER_RENDER_INTEGRATION.get()
			&& isLoaded();
	}

	public static double uploadBudgetMultiplier() {
		return isIntegrationActive()
			? GreenManConfig.GREENMAN_BETTER_RENDER_UPLOAD_MULTIPLIER.get()
			: 1.0D;
	}

	private static boolean isLoaded() {
		if (loaded == null) {
			FabricLoader loader = FabricLoader.getInstance();
			loaded = loader.isModLoaded(FABRIC_GREENMAN_BETTER_RENDER_MOD_ID)
				|| loader.isModLoaded(GREENMAN_BETTER_RENDER_MOD_ID)
				|| loader.isModLoaded(LEGACY_GREENMAN_BETTER_RENDER_MOD_ID);
		}
		return loaded;
	}
}
