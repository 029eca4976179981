/*
 * Limits how many staged buffers are uploaded in each pass. A caller opens a pass with
 * beginUploadPass, asks allowStagedBufferUpload once per staged buffer, and closes the pass with
 * endUploadPass. Between passes the class keeps a moving average of the time from one pass start
 * to the next. When that average is above the configured target frame time, the budget shrinks.
 * The budget switches to a burst value once the pass's running count reaches a threshold, and it
 * is then scaled by the compat multiplier. All state is held in static fields.
 */
package com.pritavio.greenmanchunksload.client;

import com.pritavio.greenmanchunksload.GreenManChunksLoad;
import com.pritavio.greenmanchunksload.compat.GreenManBetterRenderBridge;
import com.pritavio.greenmanchunksload.config.GreenManConfig;

public final class ClientUploadBudget {
	/**
	 * Weight of each new sample in the moving average: a 30 ms sample moves a 16.7 ms average by
	 * (30 - 16.7) * 0.12 ≈ 1.6 ms, to about 18.3 ms.
	 */
	private static final double FRAME_AVERAGE_ALPHA = 0.12D;

	/**
	 * System.nanoTime of the previous pass start; 0 means no pass has started yet.
	 */
	private static long lastUploadPassNs;
	/**
	 * Starts at the default target so backoff does not trigger before any real samples arrive.
	 */
	private static double averageFrameMs = GreenManConfig.CLIENT_TARGET_FRAME_MS_DEFAULT;
	private static int lastBudget;
	private static int lastQueueSize;

	private static boolean uploadPassActive;
	private static int consumedStagedAllocationBudget;
	private static int consumedStagedBuffers;
	/**
	 * Running sum of every staged allocation count offered in this pass, including buffers that
	 * were refused.
	 */
	private static int currentPassQueueSize;

	private ClientUploadBudget() {
	}

	/**
	 * Returns false when smoothing is off; pass state is then left alone and
	 * allowStagedBufferUpload lets everything through.
	 */
	public static boolean beginUploadPass() {
		if (!GreenManConfig.ENABLE_UPLOAD_SMOOTHING.get()) {
			return false;
		}

		refreshFrameEstimate();
		uploadPassActive = true;
		consumedStagedAllocationBudget = 0;
		consumedStagedBuffers = 0;
		currentPassQueueSize = 0;
		lastQueueSize = 0;
		// Computed for an empty queue, so lastBudget shows the base per-frame budget until the
		// first buffer arrives.
		lastBudget = chooseBudget(0);
		return true;
	}

	public static void endUploadPass() {
		uploadPassActive = false;
		// Publishes the pass's final offered count to lastQueueSize readers.
		lastQueueSize = currentPassQueueSize;
	}

	/**
	 * Returns true to upload now. Outside a pass, with smoothing off, or with a count of zero or
	 * less, it never refuses. The budget is recomputed on every call from the running total, so it
	 * can rise to the burst budget partway through a pass.
	 */
	public static boolean allowStagedBufferUpload(int stagedAllocationCount) {
		if (!GreenManConfig.ENABLE_UPLOAD_SMOOTHING.get() || !uploadPassActive || stagedAllocationCount <= 0) {
			return true;
		}

		currentPassQueueSize += stagedAllocationCount;
		lastQueueSize = currentPassQueueSize;
		lastBudget = chooseBudget(currentPassQueueSize);

		// The first buffer of a pass is always let through, even over budget.
		if (consumedStagedAllocationBudget < lastBudget || consumedStagedBuffers == 0) {
			// The check happens before the add, so consumption can overshoot: with budget 4 and
			// consumed 3, a buffer of 5 is still allowed and consumed becomes 8.
			consumedStagedAllocationBudget += Math.max(1, stagedAllocationCount);
			consumedStagedBuffers++;
			return true;
		}

		if (GreenManConfig.LOG_UPLOAD_BUDGET.get()) {
			GreenManChunksLoad.LOGGER.debug(
				"Upload smoothing: budget={}, queue={}, avgFrame={}ms",
				lastBudget,
				currentPassQueueSize,
				String.format("%.2f", averageFrameMs)
			);
		}
		return false;
	}

	public static int lastBudget() {
		return lastBudget;
	}

	public static int lastQueueSize() {
		return lastQueueSize;
	}

	public static double averageFrameMs() {
		return averageFrameMs;
	}

	/**
	 * Treats the gap between consecutive beginUploadPass calls as one frame time.
	 */
	private static void refreshFrameEstimate() {
		long now = System.nanoTime();
		if (lastUploadPassNs == 0L) {
			lastUploadPassNs = now;
			return;
		}

		double frameMs = (now - lastUploadPassNs) / 1_000_000.0D;
		lastUploadPassNs = now;
		// Gaps of zero or less, or of 250 ms or more, update the timestamp but are not folded into
		// the average.
		if (frameMs <= 0.0D || frameMs >= 250.0D) {
			return;
		}

		averageFrameMs += (frameMs - averageFrameMs) * FRAME_AVERAGE_ALPHA;
	}

	/**
	 * Example: queue 40, threshold 32, burst budget 10, target 16.7 ms, average 25 ms gives scale
	 * 0.668 and budget floor(6.68) = 6. With multiplier 1.15 that becomes floor(6.9) = 6. The 0.35
	 * floor on scale limits the cut to 65%.
	 */
	private static int chooseBudget(int queueSize) {
		int budget = queueSize >= GreenManConfig.UPLOAD_BURST_QUEUE_THRESHOLD.get()
			? GreenManConfig.UPLOAD_BURST_BUDGET.get()
			: GreenManConfig.UPLOAD_BUDGET_PER_FRAME.get();

		if (GreenManConfig.ENABLE_FRAME_SPIKE_BACKOFF.get()) {
			double targetFrameMs = GreenManConfig.CLIENT_TARGET_FRAME_MS.get();
			if (targetFrameMs > 1.0D && averageFrameMs > targetFrameMs) {
				double scale = Math.max(0.35D, targetFrameMs / averageFrameMs);
				budget = Math.max(1, (int) Math.floor(budget * scale));
			}
		}

		budget = (int) Math.floor(budget * GreenManBetterRenderBridge.uploadBudgetMultiplier());
		// The multiplier can be as low as 0.25, so a budget of 1 would floor to 0; this restores
		// the minimum of 1.
		budget = Math.max(1, budget);
		if (queueSize > 0 && budget < queueSize && GreenManConfig.LOG_UPLOAD_BUDGET.get()) {
			GreenManChunksLoad.LOGGER.debug(
				"Upload smoothing: budget={}, queue={}, avgFrame={}ms",
				budget,
				queueSize,
				String.format("%.2f", averageFrameMs)
			);
		}
		return budget;
	}
}
