// Stand-in for Minecraft's server-side player: position, movement, look and spectator flag.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer {
	private final UUID uuid = UUID.randomUUID();
	public Vec3 position;
	public Vec3 deltaMovement;
	/**
	 * Look angle is a settable field in this stub, whereas Minecraft works it out from pitch and
	 * yaw.
	 */
	public Vec3 lookAngle = new Vec3(0.0D, 0.0D, 1.0D);
	public boolean spectator;

	public ServerPlayer(Vec3 position, Vec3 deltaMovement) {
		this.position = position;
		this.deltaMovement = deltaMovement;
	}

	public UUID getUUID() {
		return uuid;
	}

	public boolean isSpectator() {
		return spectator;
	}

	public ChunkPos chunkPosition() {
		return new ChunkPos((int) Math.floor(position.x) >> 4, (int) Math.floor(position.z) >> 4);
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public Vec3 getLookAngle() {
		return lookAngle;
	}
}
