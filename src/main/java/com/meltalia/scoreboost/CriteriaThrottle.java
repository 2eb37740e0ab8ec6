package com.meltalia.scoreboost;

/**
 * Throttles updateCriteria calls to maximum 1 per second (20 ticks).
 * 
 * Khi các update objective xảy ra liên tục, chúng chỉ được cho chạy
 * 1 lần/giây thay vì mỗi tick lúc 20 TPS.
 */
public final class CriteriaThrottle {
    
    public static final CriteriaThrottle INSTANCE = new CriteriaThrottle();
    
    // 20 ticks = 1 giây
    private static final int UPDATE_INTERVAL_TICKS = 20;
    
    // Đếm tick tổng tích lũy (dùng để xác định lần update tiếp theo)
    private long tickCounter = 0L;
    
    private CriteriaThrottle() {}
    
    /**
     * Advance the internal tick counter.
     * Call once per server tick.
     */
    public void tick() {
        tickCounter++;
    }
    
    /**
     * Check if updateCriteria should be called now.
     * Returns true at most once every 20 ticks.
     */
    public boolean shouldUpdateCriteria() {
        // A counter of 0, before the first tick or after reset, would pass the modulo test, so
        // this keeps the result false until tick 20.
        if (tickCounter <= 0) return false;
        // Stays true from the tick() that reaches 20, 40, 60 until the next tick() call, so calls
        // made during the following tick also pass.
        return tickCounter % UPDATE_INTERVAL_TICKS == 0;
    }
    
    /**
     * Reset counter.
     */
    public void reset() {
        tickCounter = 0L;
    }
    
    public long getTickCounter() {
        return tickCounter;
    }

    /**
     * Interface mà ScoreboardMixin implement để chạy lại các objective update bị skip.
     */
    public interface SkippedUpdateAccess {
        void perfmods$runSkippedObjectiveUpdates();
    }
}
