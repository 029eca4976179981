// Stand-in for Fabric API's event: the handlers registered for one callback type.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
	private final List<T> handlers = new ArrayList<>();

	public void register(T handler) {
		handlers.add(handler);
	}

	/** Called by what the event belongs to, with how to call one handler. */
	public void invoke(Consumer<T> call) {
		handlers.forEach(call);
	}
}
