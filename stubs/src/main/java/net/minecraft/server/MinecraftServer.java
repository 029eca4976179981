// Stand-in for Minecraft's server: its levels, and the server tick.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class MinecraftServer {
	private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private int tickCount;

	public ServerLevel addLevel(ResourceKey<Level> dimension) {
		return levels.computeIfAbsent(dimension, ServerLevel::new);
	}

	public int getTickCount() {
		return tickCount;
	}

	public Iterable<ServerLevel> getAllLevels() {
		return levels.values();
	}

	public ServerLevel getLevel(ResourceKey<Level> dimension) {
		return levels.get(dimension);
	}

	/** One server tick: chunks load, players move, then the end-of-tick handlers run. */
	public void tickServer() {
		tickCount++;
		for (ServerLevel level : levels.values()) {
			level.getChunkSource().tick();
			for (ServerPlayer player : level.players()) {
				// This stub moves each player by its full delta movement every tick, whereas in
				// Minecraft player movement comes from client packets.
				player.position = player.position.add(player.deltaMovement);
			}
		}
		ServerTickEvents.END_SERVER_TICK.invoke(handler -> handler.onEndTick(this));
	}
}
