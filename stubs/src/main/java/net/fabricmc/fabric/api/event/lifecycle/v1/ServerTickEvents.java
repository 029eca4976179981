// Stand-in for Fabric API's server tick events: only the end of the server tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
	public static final Event END_SERVER_TICK = new Event();

	private ServerTickEvents() {
	}

	public interface EndTick {
		void onEndTick(MinecraftServer server);
	}

	public static final class Event {
		private final List<EndTick> handlers = new ArrayList<>();

		public void register(EndTick handler) {
			handlers.add(handler);
		}

		/** Called by the server at the end of each tick. */
		public void invoke(MinecraftServer server) {
			handlers.forEach(handler -> handler.onEndTick(server));
		}
	}
}
