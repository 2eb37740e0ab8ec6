package net.minecraft;

/** Stand-in for Minecraft's score holder. */
public interface class_9015 {
    String method_5820();

    static class_9015 of(String name) {
        return new Named(name);
    }

    /** A holder known by its name alone, so that two with one name hold the same scores. */
    record Named(String name) implements class_9015 {
        @Override
        public String method_5820() {
            return name;
        }
    }
}
