/*
 * Brackets each terrain upload pass of the section render dispatcher with ClientUploadBudget
 * calls: it begins the pass at the head of uploadTerrainBuffersToGpu and ends it at its returns.
 * With require = 0, a missing target is skipped instead of failing.
 */
package com.pritavio.greenmanchunksload.mixin.client;

import com.pritavio.greenmanchunksload.client.ClientUploadBudget;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SectionRenderDispatcher.class)
public abstract class SectionRenderDispatcherMixin {
    @Inject(method = "uploadTerrainBuffersToGpu", at = @At("HEAD"), require = 0)
    private void greenmanchunksload$beginUploadPass(CallbackInfo ci) {
        ClientUploadBudget.beginUploadPass();
    }

    /**
     * RETURN injects before every normal return, so endUploadPass pairs with beginUploadPass
     * unless the method throws.
     */
    @Inject(method = "uploadTerrainBuffersToGpu", at = @At("RETURN"), require = 0)
    private void greenmanchunksload$endUploadPass(CallbackInfo ci) {
        ClientUploadBudget.endUploadPass();
    }
}
