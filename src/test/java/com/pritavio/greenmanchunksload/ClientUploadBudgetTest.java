package com.pritavio.greenmanchunksload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pritavio.greenmanchunksload.client.ClientUploadBudget;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.Example;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Upload passes of the game's dispatcher, throttled by the mod's mixins. */
class ClientUploadBudgetTest {
	// Frame times are left out, so the machine's speed cannot change a budget, and so is the multiplier.
	static final String STEADY = "\"enableFrameSpikeBackoff\": false";
	static final String NO_MULTIPLIER = "\"compat\": {\"enableGreenManBetterRenderIntegration\": false}";

	@BeforeEach
	void steadyFrames() throws Exception {
		TestGame.configure("{\"client_upload_smoothing\": {" + STEADY + "}, " + NO_MULTIPLIER + "}");
	}

	@AfterEach
	void restoreDefaults() throws Exception {
		TestGame.configure(null);
	}

	@Test
	void buffersOverTheBudgetStayStagedForALaterPass() throws Exception {
		List<Object> buffers = Example.buffers(40, 3, 2);
		// The first buffer passes although it is over the budget.
		assertEquals(List.of(0, 3, 2), TestGame.uploadPass(buffers));
		assertEquals(45, ClientUploadBudget.lastQueueSize());
		assertEquals(List.of(0, 0, 0), TestGame.uploadPass(buffers));
	}

	@Test
	void burstBudgetOnceTheQueueReachesItsThreshold() throws Exception {
		assertEquals(List.of(0, 0, 25), TestGame.uploadPass(Example.buffers(3, 3, 25)));
		assertEquals(4, ClientUploadBudget.lastBudget());
		assertEquals(List.of(0, 0, 0), TestGame.uploadPass(Example.buffers(3, 3, 26)));
		assertEquals(10, ClientUploadBudget.lastBudget());
	}

	@Test
	void everythingPassesWithSmoothingOff() throws Exception {
		TestGame.configure("{\"client_upload_smoothing\": {\"enableUploadSmoothing\": false}}");
		assertEquals(List.of(0, 0, 0), TestGame.uploadPass(Example.buffers(40, 3, 2)));
	}

	@Test
	void slowFramesLowerTheBudget() throws Exception {
		TestGame.configure("{" + NO_MULTIPLIER + "}");
		Field averageFrameMs = ClientUploadBudget.class.getDeclaredField("averageFrameMs");
		averageFrameMs.setAccessible(true);
		try {
			// Far over the 16.7 ms target whatever time the pass itself adds: the scale bottoms out at 0.35.
			averageFrameMs.setDouble(null, 200.0D);
			assertEquals(List.of(0, 1, 1), TestGame.uploadPass(Example.buffers(1, 1, 1)));
			assertEquals(1, ClientUploadBudget.lastBudget());
		}
		finally {
			averageFrameMs.setDouble(null, 16.7D);
		}
	}
}
