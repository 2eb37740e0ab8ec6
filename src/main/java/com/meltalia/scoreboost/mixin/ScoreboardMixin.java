package com.meltalia.scoreboost.mixin;

import com.meltalia.scoreboost.CriteriaThrottle;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2995;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin vào net.minecraft.scoreboard.Scoreboard.
 * 
 * Chiến lược: cancel updateObjective và updateExistingObjective ở HEAD
 * trừ những tick mà CriteriaThrottle cho phép (1 lần/giây).
 * 
 * Chỉ áp dụng cho ServerScoreboard và cho objective đã được đăng ký.
 * Các lần gọi bị skip được chạy lại một lần, khi tick listener flush.
 */
@Mixin(value = class_269.class, priority = 900)
public class ScoreboardMixin implements CriteriaThrottle.SkippedUpdateAccess {

    /**
     * objectivesByName. Only objectives present as values here are throttled.
     */
    @Shadow @Final
    private Object2ObjectMap<String, class_266> field_1428; // objectivesByName

    @Shadow
    public void method_1185(class_266 objective) {
        throw new AssertionError("Shadow not injected");
    }

    @Shadow
    public void method_1175(class_266 objective) {
        throw new AssertionError("Shadow not injected");
    }

    /** Objectives whose updateObjective / updateExistingObjective the throttle skipped, in order. */
    @Unique
    private final Set<class_266> perfmods$skippedUpdates = new LinkedHashSet<>();

    @Unique
    private final Set<class_266> perfmods$skippedExistingUpdates = new LinkedHashSet<>();

    /**
     * Throttle updateObjective.
     */
    @Inject(method = "updateObjective", at = @At("HEAD"), cancellable = true)
    private void perfmods$throttleUpdateObjective(class_266 objective, CallbackInfo ci) {
        // Chỉ throttle cho ServerScoreboard
        if (!(((Object) this) instanceof class_2995)) {
            // class_269 is the shared base class, so scoreboards that are not class_2995 keep
            // their normal behaviour.
            return;
        }

        // CHỈ THROTTLE NẾU OBJECTIVE ĐÃ ĐƯỢC ĐĂNG KÝ
        if (!field_1428.containsValue(objective)) {
            // containsValue scans every registered objective, so the cost grows with the objective
            // count. Objectives not in the map run without throttling.
            return; // Let it run
        }

        // Kiểm tra throttle: nếu chưa đủ thời gian, skip
        if (!CriteriaThrottle.INSTANCE.shouldUpdateCriteria()) {
            // Cancelling at HEAD skips the whole method body. The check passes for the entire tick
            // after the counter reaches a multiple of 20, so updates go through in at most one
            // tick out of twenty.
            perfmods$skippedUpdates.add(objective);
            ci.cancel(); // Skip this call, run it at the next flush
        }
    }

    /**
     * Throttle updateExistingObjective.
     * 
     * Khi bị gọi liên tục 20 lần/giây, ta chỉ thực sự update mỗi 1 giây.
     */
    @Inject(method = "updateExistingObjective", at = @At("HEAD"), cancellable = true)
    private void perfmods$throttleUpdateExistingObjective(class_266 objective, CallbackInfo ci) {
        // Chỉ throttle cho ServerScoreboard
        if (!(((Object) this) instanceof class_2995)) {
            return;
        }

        // CHỈ THROTTLE NẾU OBJECTIVE ĐÃ ĐƯỢC ĐĂNG KÝ
        if (!field_1428.containsValue(objective)) {
            return; // Let it run
        }

        // Kiểm tra throttle
        if (!CriteriaThrottle.INSTANCE.shouldUpdateCriteria()) {
            // Same rule as updateObjective, and both share the one counter.
            perfmods$skippedExistingUpdates.add(objective);
            ci.cancel(); // Skip this call, run it at the next flush
        }
    }

    /**
     * Runs each skipped update once, with the objective as it is now. Called when the throttle
     * lets updates through, so these calls pass.
     */
    @Override
    @Unique
    public void perfmods$runSkippedObjectiveUpdates() {
        List<class_266> updates = new ArrayList<>(perfmods$skippedUpdates);
        List<class_266> existingUpdates = new ArrayList<>(perfmods$skippedExistingUpdates);
        perfmods$skippedUpdates.clear();
        perfmods$skippedExistingUpdates.clear();
        for (class_266 objective : updates) {
            this.method_1185(objective);
        }
        for (class_266 objective : existingUpdates) {
            this.method_1175(objective);
        }
    }
}
