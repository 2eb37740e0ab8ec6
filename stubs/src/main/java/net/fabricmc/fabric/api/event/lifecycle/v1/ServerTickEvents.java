package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's server tick events. */
public final class ServerTickEvents {
    public static final Event END_SERVER_TICK = new Event();

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    public static final class Event {
        private final List<EndTick> listeners = new CopyOnWriteArrayList<>();

        public void register(EndTick listener) {
            listeners.add(listener);
        }

        /**
         * Listeners are called directly here, whereas Fabric API fires the event through its
         * invoker().
         */
        public void invoke(MinecraftServer server) {
            for (EndTick listener : listeners) {
                listener.onEndTick(server);
            }
        }
    }
}
