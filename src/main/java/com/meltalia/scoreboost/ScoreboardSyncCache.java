package com.meltalia.scoreboost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache score changes trong memory, theo từng người chơi.
 * 
 * Thread-safe using ConcurrentHashMap.
 */
public final class ScoreboardSyncCache {
    
    public static final ScoreboardSyncCache INSTANCE = new ScoreboardSyncCache();
    
    // Player name -> Map of objective key (scoreHolder\0objective) -> ScoreChange
    private final Map<String, Map<String, ScoreChange>> pendingChangesByPlayer;
    
    private ScoreboardSyncCache() {
        this.pendingChangesByPlayer = new ConcurrentHashMap<>();
    }
    
    /** Composite key for deduplication */
    private static String dedupKey(String scoreHolder, String objective) {
        // The NUL separator keeps pairs like ("a","bc") and ("ab","c") from forming the same key,
        // as long as names contain no NUL.
        return scoreHolder + "\0" + objective;
    }
    
    /**
     * Record a score change for a player (last write wins per scoreHolder/objective)
     */
    public void recordScoreChange(String playerName, String scoreHolder, String objective, int oldScore, int newScore) {
        // computeIfAbsent on ConcurrentHashMap creates each player's map once, even under
        // concurrent calls.
        Map<String, ScoreChange> changes = pendingChangesByPlayer.computeIfAbsent(playerName, k -> new ConcurrentHashMap<>());
        String key = dedupKey(scoreHolder, objective);
        // Replaces any earlier change or removal for the same holder and objective, so only the
        // latest one survives.
        changes.put(key, new ScoreChange(scoreHolder, objective, oldScore, newScore, false));
    }
    
    /**
     * Record a score removal
     */
    public void recordScoreRemoval(String playerName, String scoreHolder, String objective, int oldScore) {
        Map<String, ScoreChange> changes = pendingChangesByPlayer.computeIfAbsent(playerName, k -> new ConcurrentHashMap<>());
        String key = dedupKey(scoreHolder, objective);
        // A removal records newScore as 0 and overwrites any pending change for the same key.
        changes.put(key, new ScoreChange(scoreHolder, objective, oldScore, 0, true));
    }
    
    /**
     * Get pending changes for a player
     */
    public Collection<ScoreChange> getPendingChanges(String playerName) {
        Map<String, ScoreChange> changes = pendingChangesByPlayer.get(playerName);
        if (changes == null || changes.isEmpty()) {
            return Collections.emptyList();
        }
        // Returns a copy, so later writes do not show up in it. Order follows the
        // ConcurrentHashMap, not insertion order.
        return Collections.unmodifiableList(new ArrayList<>(changes.values()));
    }
    
    /**
     * Clear changes after they've been sent
     */
    public void clearChanges(String playerName) {
        // Drops the player's whole map, including changes recorded after getPendingChanges was
        // read.
        pendingChangesByPlayer.remove(playerName);
    }
    
    /**
     * Check if a player has pending changes
     */
    public boolean hasPendingChanges(String playerName) {
        Map<String, ScoreChange> changes = pendingChangesByPlayer.get(playerName);
        return changes != null && !changes.isEmpty();
    }
    
    /**
     * Clear ALL pending changes for ALL players. Called after each flush.
     */
    public void clearAll() {
        // Empties every player's map. ServerScoreboardMixin calls this only after a flush that had
        // entries.
        pendingChangesByPlayer.clear();
    }
    
    /**
     * Interface mà ServerScoreboardMixin implement để expose API flush ra ngoài mixin.
     */
    public interface FlushAccess {
        /** Flush all pending score changes tới client ngay lập tức */
        void perfmods$flushPendingScoreChanges();
    }

    /**
     * Represents a single score change
     */
    public static class ScoreChange {
        private final String scoreHolder;
        private final String objective;
        private final int oldScore;
        private final int newScore;
        private final boolean removed;
        
        public ScoreChange(String scoreHolder, String objective, int oldScore, int newScore, boolean removed) {
            this.scoreHolder = scoreHolder;
            this.objective = objective;
            this.oldScore = oldScore;
            this.newScore = newScore;
            this.removed = removed;
        }
        
        public String getScoreHolder() { return scoreHolder; }
        public String getObjective() { return objective; }
        public int getOldScore() { return oldScore; }
        public int getNewScore() { return newScore; }
        public boolean isRemoved() { return removed; }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ScoreChange that)) return false;
            // Equality and hashCode use only holder and objective, matching dedupKey. Two changes
            // with different scores or removal flags compare equal.
            return scoreHolder.equals(that.scoreHolder) && objective.equals(that.objective);
        }
        
        @Override
        public int hashCode() {
            return 31 * scoreHolder.hashCode() + objective.hashCode();
        }
        
        @Override
        public String toString() {
            return "ScoreChange{scoreHolder='" + scoreHolder + "', objective='" + objective + 
                   "', oldScore=" + oldScore + ", newScore=" + newScore + ", removed=" + removed + "}";
        }
    }
}
