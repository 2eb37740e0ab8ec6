package net.minecraft;

/** Stand-in for Minecraft's score: one holder's value in one objective, set by the scoreboard. */
public class class_267 {
    int value;

    public int method_55397() {
        return value;
    }
}
