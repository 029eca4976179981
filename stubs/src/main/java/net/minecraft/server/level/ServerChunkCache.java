// Stand-in for Minecraft's server chunk cache: a ticketed chunk that is not loaded is a pending
// task until the next server tick loads it.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
	public record Ticket(TicketType type, ChunkPos pos, int radius) {
	}

	private final Set<Ticket> tickets = new LinkedHashSet<>();
	private final Set<ChunkPos> pending = new LinkedHashSet<>();
	private final Set<ChunkPos> loaded = new HashSet<>();

	public Set<Ticket> getTickets() {
		return tickets;
	}

	public int getPendingTasksCount() {
		return pending.size();
	}

	public boolean hasChunk(int x, int z) {
		return loaded.contains(new ChunkPos(x, z));
	}

	public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
		tickets.add(new Ticket(type, pos, radius));
		if (!loaded.contains(pos)) {
			pending.add(pos);
		}
	}

	public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
		tickets.remove(new Ticket(type, pos, radius));
	}

	/** Loads the pending chunks. */
	public void tick() {
		loaded.addAll(pending);
		pending.clear();
	}
}
