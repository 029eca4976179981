// Stand-in for Minecraft's server level: its players and chunk cache.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
	private final ServerChunkCache chunkSource = new ServerChunkCache();
	private final List<ServerPlayer> players = new ArrayList<>();

	/**
	 * Unlike Minecraft's constructor, which also takes the server, storage and level data, this
	 * one takes only the dimension key.
	 */
	public ServerLevel(ResourceKey<Level> dimension) {
		super(dimension);
	}

	public ServerChunkCache getChunkSource() {
		return chunkSource;
	}

	public List<ServerPlayer> players() {
		return players;
	}
}
