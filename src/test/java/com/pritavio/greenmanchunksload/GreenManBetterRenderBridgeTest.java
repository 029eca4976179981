/*
 * Checks that the GreenMan Better Render upload multiplier changes the client upload budget only
 * while the compat integration is switched on. It uses the steady-frame setting from
 * ClientUploadBudgetTest, so frame timing cannot move the budget.
 */
package com.pritavio.greenmanchunksload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.Example;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** GreenMan Better Render is present: the test resources hold a fabric.mod.json with one of its ids. */
class GreenManBetterRenderBridgeTest {
	private static final String CONFIG = "{\"client_upload_smoothing\": {" + ClientUploadBudgetTest.STEADY + "}, "
		+ "\"compat\": {\"enableGreenManBetterRenderIntegration\": %s, \"greenManBetterRenderUploadMultiplier\": 2.0}}";

	@AfterEach
	void restoreDefaults() throws Exception {
		TestGame.configure(null);
	}

	@Test
	void uploadBudgetIsMultipliedOnlyWithTheIntegrationOn() throws Exception {
		TestGame.configure(CONFIG.formatted(true));
		// With the multiplier of 2.0, the default budget of 4 is expected to cover both buffers,
		// with 4 and 1 staged, in a single pass.
		assertEquals(List.of(0, 0), TestGame.uploadPass(Example.buffers(4, 1)));
		TestGame.configure(CONFIG.formatted(false));
		// With the integration off, the first buffer's 4 allocations use the whole default budget
		// of 4, so the buffer with 1 stays staged.
		assertEquals(List.of(0, 1), TestGame.uploadPass(Example.buffers(4, 1)));
	}
}
