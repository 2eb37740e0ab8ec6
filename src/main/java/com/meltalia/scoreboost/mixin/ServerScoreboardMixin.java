package com.meltalia.scoreboost.mixin;

import com.meltalia.scoreboost.ScoreBoostMod;
import com.meltalia.scoreboost.ScoreboardSyncCache;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_2995;
import net.minecraft.class_9015;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin vào ServerScoreboard để cache score updates.
 * 
 * Khi game logic gọi updateScore/onScoreRemoved, changes được giữ lại trong
 * pending flushes và được sync tối đa 1 lần/giây.
 */
@Mixin(value = class_2995.class, priority = 900)
public class ServerScoreboardMixin implements ScoreboardSyncCache.FlushAccess {

    @Shadow @Final
    private MinecraftServer field_13428; // server

    @Shadow
    protected void method_1176(class_9015 scoreHolder, class_266 objective, class_267 scoreAccess) {
        // This body is never run. Mixin binds calls to the target class's method of this name.
        throw new AssertionError("Shadow not injected");
    }
    
    @Shadow
    public void method_1190(class_9015 scoreHolder, class_266 objective) {
        throw new AssertionError("Shadow not injected");
    }

    /**
     * Set only while flushing, so the flush's own calls pass through both injections instead of
     * being cancelled and queued again.
     */
    @Unique
    private boolean perfmods$flushing = false;
    
    /**
     * Intercept updateScore.
     * 
     * Cancel mọi call, ghi nhớ vào pending flushes.
     * Changes sẽ được flush sau mỗi 1 giây (20 ticks).
     */
    @Inject(
        method = "updateScore",
        at = @At("HEAD"),
        cancellable = true
    )
    private void perfmods$onUpdateScore(class_9015 scoreHolder, class_266 objective, 
                                         class_267 scoreAccess, CallbackInfo ci) {
        if (perfmods$flushing) {
            // Nếu đang flush, không cancel nữa
            return;
        }
        
        try {
            String scoreHolderName = scoreHolder.method_5820();
            String objectiveName = objective.method_1113();
            int newScore = scoreAccess.method_55397();
            
            // Cancel - don't send immediately
            String key = scoreHolderName + ":" + objectiveName;
            // Yields 0 when the key was never seen, was removed, or was evicted.
            int oldScore = perfmods$lastScores.getOrDefault(key, 0);
            
            // Always queue for the next flush so that updates within the
            // throttle window are not silently dropped.
            perfmods$pendingFlushes.put(key, new FlushEntry(scoreHolder, objective, scoreAccess, false));
            // Updated even though the call is cancelled, so this map tracks the newest requested
            // value, not what clients have received.
            perfmods$lastScores.put(key, newScore);
            perfmods$evictExcessLastScores();
            ScoreboardSyncCache.INSTANCE.recordScoreChange(scoreHolderName, scoreHolderName, objectiveName, oldScore, newScore);
            // Reached only if nothing above threw. On an exception the call stays uncancelled and
            // vanilla runs it immediately.
            ci.cancel();
            
        } catch (Exception e) {
            // On error, allow vanilla to handle
            ScoreBoostMod.LOGGER.error("[ScoreBoost] Error intercepting updateScore, falling back to vanilla", e);
        }
    }
    
    /**
     * Tracks pending score operations for later flush.
     */
    private static class FlushEntry {
        /**
         * Holds the objects passed to the intercepted call. score is null for removals.
         */
        final class_9015 scoreHolder;
        final class_266 objective;
        final class_267 score;
        final boolean removed;
        
        FlushEntry(class_9015 scoreHolder, class_266 objective, 
                   class_267 score, boolean removed) {
            this.scoreHolder = scoreHolder;
            this.objective = objective;
            this.score = score;
            this.removed = removed;
        }

        // Mixin re-points method calls to its copy of this class, but not field reads.
        class_9015 scoreHolder() { return scoreHolder; }
        class_266 objective() { return objective; }
        class_267 score() { return score; }
        boolean removed() { return removed; }
        
        @Override
        public String toString() {
            return "FlushEntry{scoreHolder=" + scoreHolder.method_5820() + 
                   ", objective=" + objective.method_1113() +
                   ", score=" + (score != null ? score.method_55397() : "null") + 
                   ", removed=" + removed + "}";
        }
    }
    
    /**
     * Cache for tracking what scores we've queued for flush.
     */
    @Unique
    private final Map<String, FlushEntry> perfmods$pendingFlushes = new LinkedHashMap<>();
    
    /**
     * Bounds lastScores only. pendingFlushes has no cap and is emptied by each flush.
     */
    @Unique
    private static final int LAST_SCORES_CAP = 1024;

    /**
     * Uses insertion order, and re-putting an existing key keeps its position, so eviction drops
     * the key first seen earliest rather than the least recently updated one.
     */
    @Unique
    private final Map<String, Integer> perfmods$lastScores = new LinkedHashMap<>();
    
    /** Drops the oldest entries once the cap is exceeded. */
    @Unique
    private void perfmods$evictExcessLastScores() {
        // Example: with 1025 keys, one pass removes the oldest and leaves 1024.
        while (perfmods$lastScores.size() > LAST_SCORES_CAP) {
            var it = perfmods$lastScores.keySet().iterator();
            if (!it.hasNext()) break;
            it.next();
            it.remove();
        }
    }
    
    /**
     * Intercept onScoreRemoved.
     * 
     * Queue removal để sync khi onScoreRemoved bị gọi
     */
    @Inject(
        method = "onScoreRemoved",
        at = @At("HEAD"),
        cancellable = true
    )
    private void perfmods$onScoreRemoved(class_9015 scoreHolder, class_266 objective, CallbackInfo ci) {
        if (perfmods$flushing) {
            return;
        }
        
        try {
            String scoreHolderName = scoreHolder.method_5820();
            String objectiveName = objective.method_1113();
            // Uses the same key as updateScore, so a removal replaces a pending update for that
            // pair and a later update replaces the removal. The LinkedHashMap keeps the key's
            // original position.
            String key = scoreHolderName + ":" + objectiveName;
            
            // Queue the removal
            perfmods$pendingFlushes.put(key, new FlushEntry(scoreHolder, objective, null, true));
            // A removed key reads as 0 on its next update.
            Integer oldScore = perfmods$lastScores.remove(key); // Mark as removed
            ScoreboardSyncCache.INSTANCE.recordScoreRemoval(scoreHolderName, scoreHolderName, objectiveName, oldScore != null ? oldScore : 0);
            ci.cancel();
            
        } catch (Exception e) {
            ScoreBoostMod.LOGGER.error("[ScoreBoost] Error intercepting onScoreRemoved, falling back to vanilla", e);
        }
    }
    
    /**
     * Flush pending score changes ngay lập tức (bao gồm tất cả).
     * Được gọi từ server tick listener mỗi giây.
     * 
     * Flushes tất cả pending changes, ngay kể cả các skipped entries,
     * để đảm bảo client always có dữ liệu mới nhất.
     */
    @Override
    @Unique
    public void perfmods$flushPendingScoreChanges() {
        // Returning here also skips clearing ScoreboardSyncCache.
        if (perfmods$pendingFlushes.isEmpty()) {
            return;
        }
        
        // Set flag to prevent recursive interception
        perfmods$flushing = true;
        // The flag is set before the first call and reset in finally, so a throw cannot leave
        // interception switched off.
        try {
            // Iterate all pending flushes and actually send them
            var it = perfmods$pendingFlushes.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                FlushEntry flush = entry.getValue();
                
                // A failing entry is logged and the remaining entries still run. The clear below
                // discards the failed entry, and it is not retried.
                try {
                    // Call the original updateScore/onScoreRemoved 
                    // (but with flag set, we won't cancel it)
                    if (flush.removed()) {
                        this.method_1190(flush.scoreHolder(), flush.objective());
                    } else {
                        this.method_1176(flush.scoreHolder(), flush.objective(), flush.score());
                    }
                } catch (Exception e) {
                    ScoreBoostMod.LOGGER.error("[ScoreBoost] Error flushing score change for entry: " + flush, e);
                }
            }
        } finally {
            // Clear flag and cache
            perfmods$flushing = false;
            perfmods$pendingFlushes.clear();
        }

        try {
            ScoreboardSyncCache.INSTANCE.clearAll();
        } catch (Exception e) {
            ScoreBoostMod.LOGGER.error("[ScoreBoost] Error clearing sync cache", e);
        }
    }
}
