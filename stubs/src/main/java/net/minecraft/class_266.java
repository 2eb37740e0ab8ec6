package net.minecraft;

/** Stand-in for Minecraft's scoreboard objective. */
public class class_266 {
    private final class_269 scoreboard;
    private final String name;
    private String displayName;

    public class_266(class_269 scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        // Copies the name, whereas Minecraft's constructor takes separate display text.
        this.displayName = name;
    }

    public String method_1113() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        scoreboard.method_1175(this);
    }
}
