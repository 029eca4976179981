package com.pritavio.greenmanchunksload;

import com.pritavio.greenmanchunksload.config.GreenManConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** The game around the mod, started once per test JVM through the stand-in launcher. */
final class TestGame {
	static final Path CONFIG = Path.of("config", "greenmanchunksload.json");

	private static int levels;

	static {
		Launcher.launch();
	}

	private TestGame() {
	}

	/** Writes the config file, or deletes it when json is null, and loads it. */
	static void configure(String json) throws IOException {
		if (json == null) {
			Files.deleteIfExists(CONFIG);
		}
		else {
			Files.createDirectories(CONFIG.getParent());
			Files.writeString(CONFIG, json);
		}
		GreenManConfig.load();
	}

	/** A level of its own, so that no earlier test's warmup requests count in it. */
	static ServerLevel level(MinecraftServer server) {
		return server.addLevel(new ResourceKey<>(Identifier.fromNamespaceAndPath("test", "level" + levels++)));
	}

	/** A player in the middle of chunk (chunkX, chunkZ) moving by (vx, vz) blocks per tick. */
	static ServerPlayer player(ServerLevel level, int chunkX, int chunkZ, double vx, double vz) {
		ServerPlayer player = new ServerPlayer(new Vec3(chunkX * 16 + 8, 64.0D, chunkZ * 16 + 8), new Vec3(vx, 0.0D, vz));
		level.players().add(player);
		return player;
	}

	static List<ChunkPos> tickets(ServerLevel level) {
		return level.getChunkSource().getTickets().stream().map(ServerChunkCache.Ticket::pos).toList();
	}

	static void tick(MinecraftServer server, int ticks) {
		for (int i = 0; i < ticks; i++) {
			server.tickServer();
		}
	}

	/** Runs one terrain upload pass over the buffers and returns how many allocations each still has staged. */
	static List<Integer> uploadPass(List<Object> buffers) throws ReflectiveOperationException {
		Launcher.call(Launcher.create("net.minecraft.client.renderer.chunk.SectionRenderDispatcher", buffers), "uploadTerrainBuffersToGpu");
		List<Integer> staged = new ArrayList<>();
		for (Object buffer : buffers) {
			staged.add((Integer) Launcher.call(buffer, "stagedCount"));
		}
		return staged;
	}
}
