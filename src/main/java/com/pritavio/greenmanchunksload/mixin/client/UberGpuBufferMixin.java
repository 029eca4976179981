/*
 * Lets ClientUploadBudget veto an upload of UberGpuBuffer's staged allocations, giving it the
 * number of allocations currently staged. When the budget refuses, the original method never runs
 * and its caller gets true, so the staged allocations are left in place for a later call.
 */
package com.pritavio.greenmanchunksload.mixin.client;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.vertex.StagingBuffer;
import com.mojang.blaze3d.vertex.UberGpuBuffer;
import com.pritavio.greenmanchunksload.client.ClientUploadBudget;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(UberGpuBuffer.class)
public abstract class UberGpuBufferMixin<T> {
    /**
     * Shadowed only so its size can be read; this mixin never changes the map.
     */
    @Shadow
    @Final
    private Object2ObjectOpenHashMap<T, ?> stagedAllocations;

    @Inject(method = "uploadStagedAllocations", at = @At("HEAD"), cancellable = true, require = 0)
    private void greenmanchunksload$throttleStagedUploads(GpuDevice gpuDevice, StagingBuffer.Uploader uploader,
                                                          CallbackInfoReturnable<Boolean> cir) {
        if (!ClientUploadBudget.allowStagedBufferUpload(this.stagedAllocations.size())) {
            // Setting a return value on a cancellable callback cancels the method, so nothing is
            // uploaded on this call.
            cir.setReturnValue(Boolean.TRUE);
        }
    }
}
