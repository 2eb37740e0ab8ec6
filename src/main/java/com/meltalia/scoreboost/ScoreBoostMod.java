package com.meltalia.scoreboost;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2995;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ScoreBoost
 * 
 * Gộp 2 tính năng:
 *   1. Score flush: Cache scoreboard trong memory, flush 1 lần/giây
 *   2. Criteria throttle: Giới hạn update objective 1 lần/giây
 * 
 * Tick listener đếm tick mỗi tick và flush mỗi 20 tick (vì updateScore bị cancel ở mọi tick).
 */
public class ScoreBoostMod implements ModInitializer {

    public static final String MOD_ID = "scoreboost";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    // Số tick giữa các lần flush score (20 = 1 giây)
    private static final int FLUSH_INTERVAL_TICKS = 20;
    
    @Override
    public void onInitialize() {
        LOGGER.info("[ScoreBoost] Initializing ScoreBoost mod...");
        
        // Đăng ký tick listener để flush pending score changes
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);
        
        LOGGER.info("[ScoreBoost] Initialization complete. Flush interval: {} ticks (1s)", FLUSH_INTERVAL_TICKS);
    }
    
    /**
     * Counts before checking, so flushes run at the end of ticks 20, 40, 60. The counter keeps
     * that value through the next tick, which is the tick in which ScoreboardMixin lets objective
     * updates through.
     */
    private void onServerTick(MinecraftServer server) {
        // Criteria throttle: đếm tick mỗi server tick
        CriteriaThrottle.INSTANCE.tick();
        
        // Score flush: chỉ flush mỗi 20 tick để tránh updateScore liên tục 20 lần/giây
        if (CriteriaThrottle.INSTANCE.shouldUpdateCriteria()) {
            flushPendingScoreChanges(server);
        }
    }

    /**
     * Flush pending score changes tới network.
     * 
     * Vì updateScore bị cancel ở mọi tick (kể cả tick mà không flush),
     * ta cần gọi flush từ tick listener để push changes ra ngoài.
     */
    private void flushPendingScoreChanges(MinecraftServer server) {
        // Errors are logged and swallowed so a failing flush never propagates out of the tick
        // event.
        try {
            class_2995 scoreboard = server.method_3845();
            // Skipped objective updates go first, so clients have the objective before its scores.
            if (scoreboard instanceof CriteriaThrottle.SkippedUpdateAccess skippedUpdates) {
                skippedUpdates.perfmods$runSkippedObjectiveUpdates();
            }
            // Scoreboards that do not implement FlushAccess are skipped without flushing.
            if (scoreboard instanceof ScoreboardSyncCache.FlushAccess flushAccess) {
                flushAccess.perfmods$flushPendingScoreChanges();
            }
        } catch (Exception e) {
            LOGGER.error("[ScoreBoost] Error flushing pending score changes", e);
        }
    }
}
