// Stand-in for Minecraft's chunk position: x in the low 32 bits of pack(), z in the high ones.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
	public long pack() {
		return (x & 0xFFFFFFFFL) | ((long) z << 32);
	}

	public static ChunkPos unpack(long packed) {
		return new ChunkPos((int) packed, (int) (packed >> 32));
	}
}
