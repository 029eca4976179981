/*
 * Exercises config loading through TestGame.configure, which writes or deletes the file and then
 * reloads it. A missing file is written with defaults, and edits to it are read back. Version-1
 * files are moved to version 2 only while they still hold the old defaults. Out-of-range values
 * are clamped and written back, and unreadable files fall back to the defaults. Each test ends
 * with the file deleted and the defaults reloaded, so the next test starts from the same state.
 */
package com.pritavio.greenmanchunksload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritavio.greenmanchunksload.config.GreenManConfig;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GreenManConfigTest {
	/**
	 * A version-1 file: with radius 2, every value is one the loader replaces with the new
	 * defaults, while any other radius makes the whole file count as customized.
	 */
	private static final String LEGACY = """
		{"configVersion": 1, "server_chunk_warmup": {"warmupRadius": %d, "warmupAheadDistance": 3,
		"warmupChunksPerPlayer": 2, "warmupMaxChunksPerTick": 12, "warmupCooldownTicks": 120,
		"warmupIntervalTicks": 40, "serverPendingTaskSoftCap": 128}}""";

	@AfterEach
	void restoreDefaults() throws Exception {
		TestGame.configure(null);
	}

	@Test
	void absentFileIsWrittenWithDefaultsAndEditsAreRead() throws Exception {
		// Deleting the file and loading must leave a freshly written file holding the defaults,
		// radius 1 and upload budget 4.
		TestGame.configure(null);
		String written = Files.readString(TestGame.CONFIG);
		assertTrue(written.contains("\"warmupRadius\": 1") && written.contains("\"uploadBudgetPerFrame\": 4"), written);

		// Changing one value in the written text and loading again shows that the loader reads the
		// file back rather than keeping its defaults.
		TestGame.configure(written.replace("\"uploadBudgetPerFrame\": 4", "\"uploadBudgetPerFrame\": 9"));
		assertEquals(9, GreenManConfig.UPLOAD_BUDGET_PER_FRAME.get());
	}

	@Test
	void versionOneFileWithTheOldDefaultsGetsTheNewOnes() throws Exception {
		TestGame.configure(LEGACY.formatted(2));
		// Each old value is replaced: radius 2 to 1, ahead 3 to 2, chunks per player 2 to 1, per
		// tick 12 to 4, cooldown 120 to 200, interval 40 to 20 and soft cap 128 to 64, and the
		// rewritten file carries version 2.
		assertEquals(1, GreenManConfig.WARMUP_RADIUS.get());
		assertEquals(2, GreenManConfig.WARMUP_AHEAD_DISTANCE.get());
		assertEquals(1, GreenManConfig.WARMUP_CHUNKS_PER_PLAYER.get());
		assertEquals(4, GreenManConfig.WARMUP_MAX_CHUNKS_PER_TICK.get());
		assertEquals(200, GreenManConfig.WARMUP_COOLDOWN_TICKS.get());
		assertEquals(20, GreenManConfig.WARMUP_INTERVAL_TICKS.get());
		assertEquals(64, GreenManConfig.SERVER_PENDING_TASK_SOFT_CAP.get());
		assertTrue(Files.readString(TestGame.CONFIG).contains("\"configVersion\": 2"));
	}

	@Test
	void customizedVersionOneFileKeepsItsValues() throws Exception {
		TestGame.configure(LEGACY.formatted(3));
		// Only the radius differs from the old defaults, yet the untouched old values, such as
		// ahead distance 3 and interval 40, are kept too.
		assertEquals(3, GreenManConfig.WARMUP_RADIUS.get());
		assertEquals(3, GreenManConfig.WARMUP_AHEAD_DISTANCE.get());
		assertEquals(40, GreenManConfig.WARMUP_INTERVAL_TICKS.get());
		assertEquals(128, GreenManConfig.SERVER_PENDING_TASK_SOFT_CAP.get());
	}

	@Test
	void outOfRangeValuesAreClampedAndWrittenBack() throws Exception {
		TestGame.configure("""
			{"server_chunk_warmup": {"warmupRadius": 99, "warmupCooldownTicks": 1, "warmupIntervalTicks": 0},
			"client_upload_smoothing": {"clientTargetFrameMs": 500.0}, "compat": {"greenManBetterRenderUploadMultiplier": 0.0}}""");
		// Each value comes back inside its range: radius 99 to 6, cooldown 1 to 20, frame target
		// 500 to 100 and multiplier 0 to 0.25.
		assertEquals(6, GreenManConfig.WARMUP_RADIUS.get());
		assertEquals(20, GreenManConfig.WARMUP_COOLDOWN_TICKS.get());
		// An interval of 0 is expected to come back as 20, while the 3 loaded below comes back as
		// 5.
		assertEquals(20, GreenManConfig.WARMUP_INTERVAL_TICKS.get());
		assertEquals(100.0D, GreenManConfig.CLIENT_TARGET_FRAME_MS.get());
		assertEquals(0.25D, GreenManConfig.GREENMAN_BETTER_RENDER_UPLOAD_MULTIPLIER.get());
		assertTrue(Files.readString(TestGame.CONFIG).contains("\"warmupRadius\": 6"));

		TestGame.configure("{\"server_chunk_warmup\": {\"warmupIntervalTicks\": 3}}");
		assertEquals(5, GreenManConfig.WARMUP_INTERVAL_TICKS.get());
	}

	@Test
	void emptyOrMalformedFileGivesTheDefaults() throws Exception {
		// The empty string and a file lacking the comma between its two members both count as
		// unreadable.
		for (String broken : new String[] {"", "{\"server_chunk_warmup\": {\"warmupRadius\": 3 \"warmupAheadDistance\": 4}}"}) {
			// A valid file with radius 3 is loaded first, so a radius of 1 afterwards shows that
			// the broken file replaced those values with defaults instead of leaving them.
			TestGame.configure("{\"server_chunk_warmup\": {\"warmupRadius\": 3}}");
			TestGame.configure(broken);
			assertEquals(1, GreenManConfig.WARMUP_RADIUS.get());
			assertTrue(Files.readString(TestGame.CONFIG).contains("\"warmupRadius\": 1"));
		}
	}
}
