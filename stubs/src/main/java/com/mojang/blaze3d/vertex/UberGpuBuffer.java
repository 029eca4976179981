// Stand-in for the game's GPU buffer: allocations are staged, then uploaded in one call.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.GpuDevice;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

public class UberGpuBuffer<T> {
	private final Object2ObjectOpenHashMap<T, Object> stagedAllocations = new Object2ObjectOpenHashMap<>();

	public void stage(T key, Object allocation) {
		stagedAllocations.put(key, allocation);
	}

	public int stagedCount() {
		return stagedAllocations.size();
	}

	public boolean uploadStagedAllocations(GpuDevice gpuDevice, StagingBuffer.Uploader uploader) {
		stagedAllocations.clear();
		return true;
	}
}
