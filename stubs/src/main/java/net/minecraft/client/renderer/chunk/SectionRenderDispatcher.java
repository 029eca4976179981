// Stand-in for the game's section render dispatcher: one terrain upload pass over its buffers.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.vertex.StagingBuffer;
import com.mojang.blaze3d.vertex.UberGpuBuffer;

import java.util.List;

public class SectionRenderDispatcher {
	private final GpuDevice gpuDevice = new GpuDevice();
	private final StagingBuffer.Uploader uploader = new StagingBuffer.Uploader();
	private final List<UberGpuBuffer<?>> buffers;

	public SectionRenderDispatcher(List<UberGpuBuffer<?>> buffers) {
		this.buffers = buffers;
	}

	public void uploadTerrainBuffersToGpu() {
		for (UberGpuBuffer<?> buffer : buffers) {
			buffer.uploadStagedAllocations(gpuDevice, uploader);
		}
	}
}
