// Stand-in for Minecraft's registry: registering hands the value back, as nothing here looks one up.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public class Registry<T> {
	public static <T, V extends T> V register(Registry<T> registry, Identifier id, V value) {
		return value;
	}
}
