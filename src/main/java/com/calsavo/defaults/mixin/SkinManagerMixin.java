/*
 * Hooks the start of the client skin manager's get so that calls on the render thread go through
 * SkinLookups. When offRenderThread returns a future, that future becomes the method's result and
 * the original body is skipped; otherwise the original body runs.
 */
package com.calsavo.defaults.mixin;

import com.calsavo.defaults.SkinLookups;
import com.mojang.authlib.GameProfile;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Offloads the synchronous skin lookup off the render thread.
 */
@Mixin(targets = "net.minecraft.client.resources.SkinManager")
public abstract class SkinManagerMixin {
    @Shadow
    public abstract CompletableFuture<?> get(GameProfile profile);

    @Inject(method = "get", at = @At("HEAD"), cancellable = true)
    private void calsavoGetOffRenderThread(GameProfile profile, CallbackInfoReturnable<CompletableFuture<?>> cir) {
        // The supplier calls get again on a pool thread, where this hook gets null back and lets
        // the original body run there.
        CompletableFuture<?> result = SkinLookups.offRenderThread(() -> this.get(profile));
        if (result != null) cir.setReturnValue(result);
    }
}
