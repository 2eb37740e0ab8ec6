package net.minecraft;

/** Stand-in for Minecraft's score holder. */
public interface class_9015 {
    String method_5820();

    static class_9015 of(String name) {
        return () -> name;
    }
}
