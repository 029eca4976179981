package com.pritavio.greenmanchunksload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void launchLoadsTheConfigAndRegistersTheWarmupHandler() throws Exception {
		// The launcher has called onInitialize: the config file is written and the handler ticks.
		assertTrue(Files.readString(TestGame.CONFIG).contains("\"configVersion\": 2"));
		MinecraftServer server = new MinecraftServer();
		ServerLevel level = TestGame.level(server);
		TestGame.player(level, 0, 0, 0.5D, 0.0D);
		TestGame.tick(server, 1);
		// The default settings give the single ticket two chunks ahead of a player moving east.
		assertEquals(List.of(new ChunkPos(2, 0)), TestGame.tickets(level));
	}
}
