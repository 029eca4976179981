/*
 * Drives the server-side chunk warmup through TestGame: players are placed mid-chunk with a
 * velocity, the server is ticked, and the tickets in the level's chunk cache show which chunks
 * were requested. With the defaults, the tests expect one ticket per moving player, two chunks
 * ahead of it, released 80 ticks later. The other tests vary the per-player, per-tick and
 * pending-task limits through the config.
 */
package com.pritavio.greenmanchunksload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerChunkWarmupManagerTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own server and a new level.
	 */
	private final MinecraftServer server = new MinecraftServer();
	private final ServerLevel level = TestGame.level(server);

	@AfterEach
	void restoreDefaults() throws Exception {
		TestGame.configure(null);
	}

	@Test
	void ticketsAheadOfEachMovingPlayerAreReleasedWhenTheyExpire() {
		TestGame.player(level, 0, 0, 0.5D, 0.0D);
		TestGame.player(level, 40, 0, 0.0D, -0.4D);
		TestGame.tick(server, 1);
		assertEquals(List.of(new ChunkPos(2, 0), new ChunkPos(40, -2)), TestGame.tickets(level));
		// After 80 ticks in all, the ticket is still held; the 81st tick releases both players'
		// tickets.
		TestGame.tick(server, 79);
		assertTrue(TestGame.tickets(level).contains(new ChunkPos(2, 0)));
		TestGame.tick(server, 1);
		assertFalse(TestGame.tickets(level).contains(new ChunkPos(2, 0)) || TestGame.tickets(level).contains(new ChunkPos(40, -2)));
	}

	@Test
	void ticketsFollowTheOrderAroundThePointAhead() throws Exception {
		TestGame.configure("{\"server_chunk_warmup\": {\"warmupChunksPerPlayer\": 12, \"warmupMaxChunksPerTick\": 12}}");
		TestGame.player(level, 0, 0, 0.5D, 0.0D);
		TestGame.tick(server, 1);
		// The default radius of 1 gives the 3 by 3 square around (2, 0), so only 9 of the 12
		// allowed tickets appear. They come in this order: the centre, the chunk further ahead,
		// its sides, the chunk behind, then the corners ahead before the corners behind.
		assertEquals(List.of(new ChunkPos(2, 0), new ChunkPos(3, 0), new ChunkPos(2, -1), new ChunkPos(2, 1), new ChunkPos(1, 0),
			new ChunkPos(3, -1), new ChunkPos(3, 1), new ChunkPos(1, -1), new ChunkPos(1, 1)), TestGame.tickets(level));
	}

	@Test
	void perPlayerAndPerTickBudgetsHold() throws Exception {
		TestGame.configure("{\"server_chunk_warmup\": {\"warmupChunksPerPlayer\": 2, \"warmupMaxChunksPerTick\": 3}}");
		TestGame.player(level, 0, 0, 0.5D, 0.0D);
		TestGame.player(level, 40, 0, 0.5D, 0.0D);
		TestGame.tick(server, 1);
		// The first player takes its 2, leaving 1 of the tick's 3 for the second player, whose
		// nearest chunk ahead is (42, 0).
		assertEquals(List.of(new ChunkPos(2, 0), new ChunkPos(3, 0), new ChunkPos(42, 0)), TestGame.tickets(level));
	}

	@Test
	void requestedAndLoadedChunksAreSkipped() {
		level.getChunkSource().addTicketWithRadius(new TicketType(0L, 0), new ChunkPos(3, 0), 0);
		// The ticket at (3, 0) is added and ticked in before either player exists, which is why it
		// heads the expected list.
		TestGame.tick(server, 1);
		TestGame.player(level, 0, 0, 0.5D, 0.0D);
		// The second player, in the same chunk, finds (2, 0) requested within the cooldown and (3, 0) loaded.
		TestGame.player(level, 0, 0, 0.5D, 0.0D);
		TestGame.tick(server, 1);
		assertEquals(List.of(new ChunkPos(3, 0), new ChunkPos(2, 0), new ChunkPos(2, -1)), TestGame.tickets(level));
	}

	@Test
	void levelAtThePendingTaskSoftCapGetsNoMoreTickets() throws Exception {
		TestGame.configure("{\"server_chunk_warmup\": {\"warmupRadius\": 6, \"warmupChunksPerPlayer\": 12, \"warmupMaxChunksPerTick\": 128, \"serverPendingTaskSoftCap\": 8}}");
		TestGame.player(level, 0, 0, 0.5D, 0.0D);
		TestGame.player(level, 40, 0, 0.5D, 0.0D);
		TestGame.tick(server, 1);
		// Radius 6 and 12 per player would give the first player 12 tickets, but the cap of 8
		// stops the level at 8. All of them come from the first player, and the second player at
		// chunk 40 gets none.
		assertEquals(8, TestGame.tickets(level).size());
		assertTrue(TestGame.tickets(level).stream().allMatch(pos -> pos.x() < 40));
	}

	@Test
	void spectatorsAreSkipped() {
		// The spectator moves like the other players, yet no ticket is expected.
		TestGame.player(level, 0, 0, 0.5D, 0.0D).spectator = true;
		TestGame.tick(server, 1);
		assertEquals(List.of(), TestGame.tickets(level));
	}

	@Test
	void ticketsAreReleasedAfterWarmupIsSwitchedOff() throws Exception {
		TestGame.player(level, 0, 0, 0.5D, 0.0D);
		TestGame.tick(server, 1);
		TestGame.configure("{\"server_chunk_warmup\": {\"enableChunkWarmup\": false}}");
		// 80 more ticks bring the first ticket to the same expiry as in the first test; with
		// warmup off, it is released and none is added.
		TestGame.tick(server, 80);
		assertEquals(List.of(), TestGame.tickets(level));
	}
}
