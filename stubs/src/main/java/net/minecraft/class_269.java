package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's scoreboard: objectives and one score per holder and objective. */
public class class_269 {
    private final Object2ObjectMap<String, class_266> field_1428 = new Object2ObjectOpenHashMap<>();
    private final Map<List<Object>, class_267> scores = new HashMap<>();

    public class_266 getObjective(String name) {
        return field_1428.get(name);
    }

    public class_266 addObjective(String name) {
        class_266 objective = new class_266(this, name);
        field_1428.put(name, objective);
        method_1185(objective);
        return objective;
    }

    public void setScore(class_9015 holder, class_266 objective, int value) {
        class_267 score = scores.computeIfAbsent(List.of(holder, objective), k -> new class_267());
        score.value = value;
        method_1176(holder, objective, score);
    }

    public void resetScore(class_9015 holder, class_266 objective) {
        scores.remove(List.of(holder, objective));
        method_1190(holder, objective);
    }

    /** updateObjective: syncs a new objective to the clients. */
    public void method_1185(class_266 objective) {
        send("objective " + objective.method_1113());
    }

    /** updateExistingObjective: syncs a changed objective to the clients. */
    public void method_1175(class_266 objective) {
        send("objective " + objective.method_1113() + " displayname " + objective.getDisplayName());
    }

    /** updateScore */
    protected void method_1176(class_9015 holder, class_266 objective, class_267 score) {
    }

    /** onScoreRemoved */
    public void method_1190(class_9015 holder, class_266 objective) {
    }

    /** A scoreboard with no clients sends nothing. */
    protected void send(String packet) {
    }
}
