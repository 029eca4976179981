// Stand-in for Minecraft's resource key: equal by its id.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier id) {
}
