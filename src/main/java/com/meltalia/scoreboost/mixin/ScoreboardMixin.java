package com.meltalia.scoreboost.mixin;

import com.meltalia.scoreboost.CriteriaThrottle;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2995;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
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
 * Các lần gọi bị skip không được chạy lại.
 */
@Mixin(value = class_269.class, priority = 900)
public class ScoreboardMixin {

    /**
     * objectivesByName. Only objectives present as values here are throttled.
     */
    @Shadow @Final
    private Object2ObjectMap<String, class_266> field_1428; // objectivesByName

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
            ci.cancel(); // Skip this call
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
            ci.cancel(); // Skip this call
        }
    }
}
