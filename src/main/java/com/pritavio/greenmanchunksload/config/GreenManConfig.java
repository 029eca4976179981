/*
 * Holds the mod's settings in an object tree mapped by Gson and keeps it in step with a JSON file
 * in the Fabric config directory. load reads the file, upgrades values from older versions, clamps
 * every number into range and writes the result back; any failure falls back to defaults. Callers
 * read settings through the public ConfigValue constants. Their suppliers read the current data
 * field on each get, so when load replaces data the change is seen without re-creating the
 * constants. save writes to a temporary sibling file and then moves it over the real one.
 */
package com.pritavio.greenmanchunksload.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.pritavio.greenmanchunksload.GreenManChunksLoad;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;

public final class GreenManConfig {
	public static final double CLIENT_TARGET_FRAME_MS_DEFAULT = 16.7D;
	private static final int CONFIG_VERSION = 2;

	/**
	 * Pretty printing keeps the written file readable and editable by hand.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Resolved once at class initialization to the config directory plus the mod id with a .json
	 * suffix.
	 */
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve(GreenManChunksLoad.MOD_ID + ".json");

	/**
	 * load replaces this object entirely; the ConfigValue lambdas read this field, not a captured
	 * instance.
	 */
	private static Data data = new Data();

	public static final ConfigValue<Boolean> ENABLE_CHUNK_WARMUP = new ConfigValue<>(() -> data.server_chunk_warmup.enableChunkWarmup);
	public static final ConfigValue<Integer> WARMUP_RADIUS = new ConfigValue<>(() -> data.server_chunk_warmup.warmupRadius);
	public static final ConfigValue<Integer> WARMUP_AHEAD_DISTANCE = new ConfigValue<>(() -> data.server_chunk_warmup.warmupAheadDistance);
	public static final ConfigValue<Integer> WARMUP_CHUNKS_PER_PLAYER = new ConfigValue<>(() -> data.server_chunk_warmup.warmupChunksPerPlayer);
	public static final ConfigValue<Integer> WARMUP_MAX_CHUNKS_PER_TICK = new ConfigValue<>(() -> data.server_chunk_warmup.warmupMaxChunksPerTick);
	public static final ConfigValue<Integer> WARMUP_COOLDOWN_TICKS = new ConfigValue<>(() -> data.server_chunk_warmup.warmupCooldownTicks);
	public static final ConfigValue<Integer> WARMUP_INTERVAL_TICKS = new ConfigValue<>(() -> data.server_chunk_warmup.warmupIntervalTicks);
	public static final ConfigValue<Integer> SERVER_PENDING_TASK_SOFT_CAP = new ConfigValue<>(() -> data.server_chunk_warmup.serverPendingTaskSoftCap);

	public static final ConfigValue<Boolean> ENABLE_UPLOAD_SMOOTHING = new ConfigValue<>(() -> data.client_upload_smoothing.enableUploadSmoothing);
	public static final ConfigValue<Integer> UPLOAD_BUDGET_PER_FRAME = new ConfigValue<>(() -> data.client_upload_smoothing.uploadBudgetPerFrame);
	public static final ConfigValue<Integer> UPLOAD_BURST_BUDGET = new ConfigValue<>(() -> data.client_upload_smoothing.uploadBurstBudget);
	public static final ConfigValue<Integer> UPLOAD_BURST_QUEUE_THRESHOLD = new ConfigValue<>(() -> data.client_upload_smoothing.uploadBurstQueueThreshold);
	public static final ConfigValue<Boolean> ENABLE_FRAME_SPIKE_BACKOFF = new ConfigValue<>(() -> data.client_upload_smoothing.enableFrameSpikeBackoff);
	public static final ConfigValue<Double> CLIENT_TARGET_FRAME_MS = new ConfigValue<>(() -> data.client_upload_smoothing.clientTargetFrameMs);
	public static final ConfigValue<Boolean> LOG_UPLOAD_BUDGET = new ConfigValue<>(() -> data.client_upload_smoothing.logUploadBudget);

	public static final ConfigValue<Boolean> ENABLE_GREENMAN_BETTER_RENDER_INTEGRATION = new ConfigValue<>(() -> data.compat.enableGreenManBetterRenderIntegration);
	public static final ConfigValue<Double> GREENMAN_BETTER_RENDER_UPLOAD_MULTIPLIER = new ConfigValue<>(() -> data.compat.greenManBetterRenderUploadMultiplier);

	private GreenManConfig() {
	}

	/**
	 * Success path: parse, migrate, normalize, save, return. Any other outcome falls through to
	 * the defaults below.
	 */
	public static void load() {
		if (Files.exists(CONFIG_PATH)) {
			try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
				Data loaded = GSON.fromJson(reader, Data.class);
				if (loaded != null) {
					data = loaded;
					// Must run before normalize, because normalize overwrites configVersion with
					// the current version, which would make migrate return without doing anything.
					migrate();
					normalize();
					// Writing back gives the file any sections that came in null, the clamped
					// values and the current version number.
					save();
					return;
				}
			}
			catch (IOException | JsonParseException e) {
				GreenManChunksLoad.LOGGER.error("Failed to load config, using defaults", e);
			}
		}

		// Reached when there is no file, when Gson returned null, or when reading or parsing threw.
		// After such a failure this replaces the existing file with defaults.
		data = new Data();
		save();
	}

	/**
	 * Normalizes first so every write holds clamped values and non-null sections. IO failures are
	 * logged and not rethrown, so the in-memory data stays in use.
	 */
	public static void save() {
		normalize();
		try {
			Files.createDirectories(CONFIG_PATH.getParent());
			// For example, greenmanchunksload.json.tmp in the same directory, so the move stays on
			// one file system.
			Path tempPath = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
			try (Writer writer = Files.newBufferedWriter(tempPath, StandardCharsets.UTF_8)) {
				GSON.toJson(data, writer);
			}
			try {
				// An atomic move means the real file is either the old or the new content, never
				// half written. If atomic moves are not supported, it falls back to a plain
				// replacing move.
				Files.move(tempPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
			catch (AtomicMoveNotSupportedException e) {
				Files.move(tempPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (IOException e) {
			GreenManChunksLoad.LOGGER.error("Failed to save config", e);
		}
	}

	/**
	 * Repairs the tree in place: sections that came in null get defaults, then each number is
	 * clamped, for example warmupRadius 10 becomes 6 and uploadBudgetPerFrame 0 becomes 1. Boolean
	 * fields are left exactly as read.
	 */
	private static void normalize() {
		if (data.server_chunk_warmup == null) {
			data.server_chunk_warmup = new ServerChunkWarmup();
		}
		if (data.client_upload_smoothing == null) {
			data.client_upload_smoothing = new ClientUploadSmoothing();
		}
		if (data.compat == null) {
			data.compat = new Compat();
		}
		data.configVersion = CONFIG_VERSION;

		ServerChunkWarmup warmup = data.server_chunk_warmup;
		warmup.warmupRadius = clamp(warmup.warmupRadius, 1, 6);
		warmup.warmupAheadDistance = clamp(warmup.warmupAheadDistance, 0, 8);
		warmup.warmupChunksPerPlayer = clamp(warmup.warmupChunksPerPlayer, 1, 12);
		warmup.warmupMaxChunksPerTick = clamp(warmup.warmupMaxChunksPerTick, 1, 128);
		warmup.warmupCooldownTicks = clamp(warmup.warmupCooldownTicks, 20, 1200);
		// An interval of zero or less resets to the default of 20 instead of clamping to 5; values
		// from 1 to 4 still clamp to 5.
		if (warmup.warmupIntervalTicks <= 0) {
			warmup.warmupIntervalTicks = ServerChunkWarmup.DEFAULT_WARMUP_INTERVAL_TICKS;
		}
		warmup.warmupIntervalTicks = clamp(warmup.warmupIntervalTicks, 5, 200);
		warmup.serverPendingTaskSoftCap = clamp(warmup.serverPendingTaskSoftCap, 8, 4096);

		ClientUploadSmoothing upload = data.client_upload_smoothing;
		upload.uploadBudgetPerFrame = clamp(upload.uploadBudgetPerFrame, 1, 64);
		upload.uploadBurstBudget = clamp(upload.uploadBurstBudget, 1, 128);
		upload.uploadBurstQueueThreshold = clamp(upload.uploadBurstQueueThreshold, 1, 512);
		upload.clientTargetFrameMs = clamp(upload.clientTargetFrameMs, 4.0D, 100.0D);

		data.compat.greenManBetterRenderUploadMultiplier = clamp(data.compat.greenManBetterRenderUploadMultiplier, 0.25D, 4.0D);
	}

	/**
	 * Acts only on files whose version is below the current one. A null warmup section just gets
	 * the new defaults. A section matching the fixed set exactly is reset, and any changed value
	 * leaves the section as it is.
	 */
	private static void migrate() {
		if (data.configVersion >= CONFIG_VERSION) {
			return;
		}

		if (data.server_chunk_warmup == null) {
			data.server_chunk_warmup = new ServerChunkWarmup();
			return;
		}

		ServerChunkWarmup warmup = data.server_chunk_warmup;
		// warmupIntervalTicks is not part of the match, but the reset sets it to its default too.
		if (warmup.usesLegacyDefaults()) {
			warmup.applyConservativeDefaults();
		}
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Root of the JSON file; the field names, including the snake_case section names, are the keys
	 * Gson reads and writes.
	 */
	private static final class Data {
		/**
		 * Gson keeps field initializers for keys absent from the file, so a file without
		 * configVersion counts as current and skips migration.
		 */
		private int configVersion = CONFIG_VERSION;
		private ServerChunkWarmup server_chunk_warmup = new ServerChunkWarmup();
		private ClientUploadSmoothing client_upload_smoothing = new ClientUploadSmoothing();
		private Compat compat = new Compat();
	}

	private static final class ServerChunkWarmup {
		private static final int DEFAULT_WARMUP_RADIUS = 1;
		private static final int DEFAULT_WARMUP_AHEAD_DISTANCE = 2;
		private static final int DEFAULT_WARMUP_CHUNKS_PER_PLAYER = 1;
		private static final int DEFAULT_WARMUP_MAX_CHUNKS_PER_TICK = 4;
		private static final int DEFAULT_WARMUP_COOLDOWN_TICKS = 200;
		private static final int DEFAULT_WARMUP_INTERVAL_TICKS = 20;
		private static final int DEFAULT_SERVER_PENDING_TASK_SOFT_CAP = 64;

		private boolean enableChunkWarmup = true;
		private int warmupRadius = DEFAULT_WARMUP_RADIUS;
		private int warmupAheadDistance = DEFAULT_WARMUP_AHEAD_DISTANCE;
		private int warmupChunksPerPlayer = DEFAULT_WARMUP_CHUNKS_PER_PLAYER;
		private int warmupMaxChunksPerTick = DEFAULT_WARMUP_MAX_CHUNKS_PER_TICK;
		private int warmupCooldownTicks = DEFAULT_WARMUP_COOLDOWN_TICKS;
		private int warmupIntervalTicks = DEFAULT_WARMUP_INTERVAL_TICKS;
		private int serverPendingTaskSoftCap = DEFAULT_SERVER_PENDING_TASK_SOFT_CAP;

		/**
		 * True only when all six compared values equal this fixed set; any one differing value
		 * makes it false.
		 */
		private boolean usesLegacyDefaults() {
			return warmupRadius == 2
				&& warmupAheadDistance == 3
				&& warmupChunksPerPlayer == 2
				&& warmupMaxChunksPerTick == 12
				&& warmupCooldownTicks == 120
				&& serverPendingTaskSoftCap == 128;
		}

		private void applyConservativeDefaults() {
			warmupRadius = DEFAULT_WARMUP_RADIUS;
			warmupAheadDistance = DEFAULT_WARMUP_AHEAD_DISTANCE;
			warmupChunksPerPlayer = DEFAULT_WARMUP_CHUNKS_PER_PLAYER;
			warmupMaxChunksPerTick = DEFAULT_WARMUP_MAX_CHUNKS_PER_TICK;
			warmupCooldownTicks = DEFAULT_WARMUP_COOLDOWN_TICKS;
			warmupIntervalTicks = DEFAULT_WARMUP_INTERVAL_TICKS;
			serverPendingTaskSoftCap = DEFAULT_SERVER_PENDING_TASK_SOFT_CAP;
		}
	}

	private static final class ClientUploadSmoothing {
		private boolean enableUploadSmoothing = true;
		private int uploadBudgetPerFrame = 4;
		private int uploadBurstBudget = 10;
		private int uploadBurstQueueThreshold = 32;
		private boolean enableFrameSpikeBackoff = true;
		private double clientTargetFrameMs = CLIENT_TARGET_FRAME_MS_DEFAULT;
		private boolean logUploadBudget = false;
	}

	private static final class Compat {
		private boolean enableGreenManBetterRenderIntegration = true;
		private double greenManBetterRenderUploadMultiplier = 1.15D;
	}

	/**
	 * Read-only handle over one setting; get evaluates the supplier on every call, with no
	 * caching, so it always returns the value in the current data.
	 */
	public static final class ConfigValue<T> {
		private final Supplier<T> supplier;

		private ConfigValue(Supplier<T> supplier) {
			this.supplier = supplier;
		}

		public T get() {
			return this.supplier.get();
		}
	}
}
