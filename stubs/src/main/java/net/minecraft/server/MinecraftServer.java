package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.ModClassLoader;
import net.minecraft.class_2995;

/**
 * Stand-in for Minecraft's dedicated server: a scoreboard, a tick loop, and a network that keeps
 * every packet sent to the clients as a line of text with the tick it went out in.
 */
public class MinecraftServer {
    public record Packet(int tick, String text) {
        @Override
        public String toString() {
            return "[tick " + tick + "] " + text;
        }
    }

    private final class_2995 scoreboard = new class_2995(this);
    private final List<Packet> sent = new ArrayList<>();
    private int ticks;

    /** Starts the server, which has the loader start the mods. */
    public MinecraftServer() {
        ModClassLoader.startMods();
    }

    public class_2995 method_3845() {
        return scoreboard;
    }

    public List<Packet> getSentPackets() {
        return sent;
    }

    public void send(String packet) {
        sent.add(new Packet(ticks, packet));
    }

    public void tick() {
        ticks++;
        ServerTickEvents.END_SERVER_TICK.invoke(this);
    }
}
