// Stand-in for the game around the mod, for one short run:
//   server TICKS VX,VZ...                 one player per velocity (blocks per tick) in the overworld
//   client PASSES MS_APART ALLOCATIONS...  one buffer per count of staged allocations
// Both start the mod through the stand-in launcher first.
package net.minecraft;

import com.pritavio.greenmanchunksload.client.ClientUploadBudget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Example {
	private Example() {
	}

	public static void main(String[] args) throws Exception {
		Launcher.launch();
		if (args.length > 1 && args[0].equals("server")) {
			server(Integer.parseInt(args[1]), List.of(args).subList(2, args.length));
		}
		else if (args.length > 2 && args[0].equals("client")) {
			client(Integer.parseInt(args[1]), Long.parseLong(args[2]), List.of(args).subList(3, args.length));
		}
		else {
			System.out.println("usage: server TICKS VX,VZ... | client PASSES MS_APART ALLOCATIONS...");
		}
	}

	private static void server(int ticks, List<String> velocities) {
		MinecraftServer server = new MinecraftServer();
		ServerLevel level = server.addLevel(Level.OVERWORLD);
		for (String velocity : velocities) {
			String[] xz = velocity.split(",");
			// Each player starts 32 chunks east of the last one.
			Vec3 start = new Vec3(8.0D + 512.0D * level.players().size(), 64.0D, 8.0D);
			level.players().add(new ServerPlayer(start, new Vec3(Double.parseDouble(xz[0]), 0.0D, Double.parseDouble(xz[1]))));
		}
		Set<ServerChunkCache.Ticket> before = new HashSet<>();
		int added = 0;
		int removed = 0;
		for (int tick = 0; tick < ticks; tick++) {
			server.tickServer();
			Set<ServerChunkCache.Ticket> now = new HashSet<>(level.getChunkSource().getTickets());
			for (ServerChunkCache.Ticket ticket : now) {
				if (!before.contains(ticket)) {
					added++;
					System.out.printf("tick %d: ticket added at chunk %d, %d%n", server.getTickCount(), ticket.pos().x(), ticket.pos().z());
				}
			}
			for (ServerChunkCache.Ticket ticket : before) {
				if (!now.contains(ticket)) {
					removed++;
					System.out.printf("tick %d: ticket removed at chunk %d, %d%n", server.getTickCount(), ticket.pos().x(), ticket.pos().z());
				}
			}
			before = now;
		}
		for (ServerPlayer player : level.players()) {
			System.out.printf("player ends in chunk %d, %d%n", player.chunkPosition().x(), player.chunkPosition().z());
		}
		System.out.printf("%d tickets added, %d removed, %d held%n", added, removed, before.size());
	}

	private static void client(int passes, long millisApart, List<String> allocations) throws Exception {
		List<Object> buffers = buffers(allocations.stream().mapToInt(Integer::parseInt).toArray());
		Object dispatcher = Launcher.create("net.minecraft.client.renderer.chunk.SectionRenderDispatcher", buffers);
		for (int pass = 1; pass <= passes; pass++) {
			Launcher.call(dispatcher, "uploadTerrainBuffersToGpu");
			List<Integer> uploaded = new ArrayList<>();
			List<Integer> staged = new ArrayList<>();
			for (int i = 0; i < buffers.size(); i++) {
				((int) Launcher.call(buffers.get(i), "stagedCount") == 0 ? uploaded : staged).add(i);
			}
			System.out.printf("pass %d: budget=%d, queue=%d, avgFrame=%.2fms, uploaded %s, staged %s%n", pass,
				ClientUploadBudget.lastBudget(), ClientUploadBudget.lastQueueSize(), ClientUploadBudget.averageFrameMs(), uploaded, staged);
			if (staged.isEmpty()) {
				return;
			}
			Thread.sleep(millisApart);
		}
	}

	/** Game buffers with the given numbers of staged allocations, made through the game's class loader. */
	public static List<Object> buffers(int... allocations) throws ReflectiveOperationException {
		List<Object> buffers = new ArrayList<>();
		for (int count : allocations) {
			Object buffer = Launcher.create("com.mojang.blaze3d.vertex.UberGpuBuffer");
			for (int i = 0; i < count; i++) {
				Launcher.call(buffer, "stage", i, new Object());
			}
			buffers.add(buffer);
		}
		return buffers;
	}
}
