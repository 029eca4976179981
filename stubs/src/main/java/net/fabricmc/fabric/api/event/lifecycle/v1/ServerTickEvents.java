// Stand-in for Fabric API's server tick events: only the end of the server tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
	/** Invoked by the server at the end of each tick. */
	public static final Event<EndTick> END_SERVER_TICK = new Event<>();

	private ServerTickEvents() {
	}

	public interface EndTick {
		void onEndTick(MinecraftServer server);
	}
}
