package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's server scoreboard, which sends its changes to the server's clients. */
public class class_2995 extends class_269 {
    private final MinecraftServer field_13428;

    public class_2995(MinecraftServer server) {
        this.field_13428 = server;
    }

    @Override
    protected void method_1176(class_9015 holder, class_266 objective, class_267 score) {
        // Sent for any objective, whereas Minecraft sends only for displayed objectives.
        send("score " + holder.method_5820() + " " + objective.method_1113() + " " + score.method_55397());
    }

    @Override
    public void method_1190(class_9015 holder, class_266 objective) {
        send("reset " + holder.method_5820() + " " + objective.method_1113());
    }

    @Override
    protected void send(String packet) {
        field_13428.send(packet);
    }
}
