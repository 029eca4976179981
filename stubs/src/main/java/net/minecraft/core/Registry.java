// Stand-in for Minecraft's registry: values stored under their ids.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
	private final Map<Identifier, T> values = new HashMap<>();

	public static <T, V extends T> V register(Registry<T> registry, Identifier id, V value) {
		registry.values.put(id, value);
		return value;
	}
}
