/*
 * Runs the mod inside the stub server, with its mixins applied, and checks its scoreboard
 * throttling end to end. Score sets and resets, and updates of registered objectives, are expected
 * to be held and then sent once, newest value only, when the throttle's counter reaches a multiple
 * of twenty, or at once through FlushAccess. Every packet is compared as text tagged with its
 * tick. The throttle and cache singletons outlive each server, so each test resets them first.
 */
package com.meltalia.scoreboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2995;
import net.minecraft.class_9015;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod as the stand-in host loads it: mixins applied, ScoreBoostMod started from fabric.mod.json. */
class ScoreBoostModTest {
    private static final class_9015 ALICE = class_9015.of("alice");
    private static final class_9015 BOB = class_9015.of("bob");
    private final ScoreboardSyncCache cache = ScoreboardSyncCache.INSTANCE;
    private MinecraftServer server;
    private class_2995 board;

    @BeforeEach
    void startServer() {
        // Cleared before the server is built so that counts and held changes from an earlier test
        // don't leak in.
        CriteriaThrottle.INSTANCE.reset();
        ScoreboardSyncCache.INSTANCE.clearAll();
        // Its constructor calls ModClassLoader.startMods, which starts the mods once per JVM, so
        // one tick listener on the static END_SERVER_TICK serves every server built here.
        server = new MinecraftServer();
        board = server.method_3845();
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    private String sent() {
        return server.getSentPackets().toString();
    }

    private void assertChange(String player, int oldScore, int newScore, boolean removed) {
        Collection<ScoreboardSyncCache.ScoreChange> changes = cache.getPendingChanges(player);
        assertEquals(1, changes.size());
        ScoreboardSyncCache.ScoreChange change = changes.iterator().next();
        assertEquals(List.of(oldScore, newScore, removed), List.of(change.getOldScore(), change.getNewScore(), change.isRemoved()));
    }

    /** A holder whose name fails to read the first time. */
    private static class_9015 failingOnce(String name) {
        // An array is used because the lambda can only capture an effectively final local.
        boolean[] failed = {false};
        return () -> {
            if (!failed[0]) {
                failed[0] = true;
                throw new IllegalStateException("name not ready");
            }
            return name;
        };
    }

    @Test
    void startsWithMixinsAppliedAndTickListenerRegistered() {
        // Only the mixin can make the server scoreboard a FlushAccess.
        assertInstanceOf(ScoreboardSyncCache.FlushAccess.class, board);
        ticks(3);
        // Three ticks give counter 3, which shows the listener is registered once.
        assertEquals(3, CriteriaThrottle.INSTANCE.getTickCounter());
    }

    @Test
    void holdsScoreUpdatesUntilTickTwentyAndSendsNewestOnce() {
        class_266 kills = board.addObjective("kills");
        // Equal holders address one score, so only 7 is expected.
        board.setScore(class_9015.of("alice"), kills, 5);
        board.setScore(class_9015.of("alice"), kills, 7);
        board.setScore(class_9015.of("bob"), kills, 2);
        ticks(19);
        assertEquals("[]", sent());
        ticks(1);
        // The objective added at counter 0 is held too and goes out first.
        assertEquals("[[tick 20] objective kills, [tick 20] score alice kills 7, [tick 20] score bob kills 2]", sent());
        ticks(20);
        assertEquals(3, server.getSentPackets().size());
    }

    @Test
    void resetReplacesHeldUpdateAndLaterUpdateReplacesReset() {
        class_266 kills = board.addObjective("kills");
        board.setScore(ALICE, kills, 5);
        // The reset replaces Alice's held 5, and Bob's later 3 replaces his reset, so one packet
        // each is expected.
        board.resetScore(ALICE, kills);
        board.resetScore(BOB, kills);
        board.setScore(BOB, kills, 3);
        ticks(19);
        assertEquals("[]", sent());
        ticks(1);
        assertEquals("[[tick 20] objective kills, [tick 20] reset alice kills, [tick 20] score bob kills 3]", sent());
    }

    @Test
    void objectiveUpdatesPassInTheTickAfterEachTwentiethAndSkippedOnesRunAtTheNextFlush() {
        class_266 kills = board.addObjective("kills");
        ticks(5);
        // At counter 5 neither rename goes out, and a single K6, the name at flush time, is
        // expected at tick 20.
        kills.setDisplayName("K5");
        kills.setDisplayName("K6");
        board.setScore(ALICE, kills, 1);
        ticks(14);
        assertEquals("[]", sent());
        ticks(1);
        // The counter is still 20, after its flush, so K20 passes at once, while K21 at counter 21
        // waits for tick 40.
        kills.setDisplayName("K20");
        ticks(1);
        kills.setDisplayName("K21");
        assertEquals("[[tick 20] objective kills, [tick 20] objective kills displayname K6, [tick 20] score alice kills 1, "
                + "[tick 20] objective kills displayname K20]", sent());
        ticks(19);
        assertEquals(5, server.getSentPackets().size());
        assertEquals("[tick 40] objective kills displayname K21", server.getSentPackets().get(4).toString());
    }

    @Test
    void unregisteredObjectivesAndOtherScoreboardsPassStraightThrough() {
        // ghost is not in the board's objective map, so it is expected unthrottled at tick 0.
        board.method_1185(new class_266(board, "ghost"));
        List<String> synced = new ArrayList<>();
        // A plain scoreboard, not the server's, is expected to send both packets at once.
        class_269 plain = new class_269() {
            @Override
            protected void send(String packet) {
                synced.add(packet);
            }
        };
        plain.addObjective("kills").setDisplayName("Kills");
        assertEquals("[[tick 0] objective ghost]", sent());
        assertEquals(List.of("objective kills", "objective kills displayname Kills"), synced);
    }

    @Test
    void flushOnDemandSendsAllHeldNowAndNothingWhenEmpty() {
        ScoreboardSyncCache.FlushAccess flush = (ScoreboardSyncCache.FlushAccess) board;
        class_266 kills = board.addObjective("kills");
        board.setScore(ALICE, kills, 5);
        board.resetScore(BOB, kills);
        ticks(3);
        flush.perfmods$flushPendingScoreChanges();
        assertEquals("[[tick 3] score alice kills 5, [tick 3] reset bob kills]", sent());
        assertFalse(cache.hasPendingChanges("alice"));
        // Recorded only in the cache, this change is sent by neither flush and stays pending past
        // counter 20; the empty flush adds no packet.
        cache.recordScoreChange("carol", "carol", "kills", 0, 1);
        flush.perfmods$flushPendingScoreChanges();
        ticks(17);
        assertEquals(3, server.getSentPackets().size());
        assertTrue(cache.hasPendingChanges("carol"));
    }

    @Test
    void failingEntryIsLoggedAndTheOthersAreStillSent() {
        // Any packet naming carol throws, yet Alice's packet in the same flush must still go out.
        server = new MinecraftServer() {
            @Override
            public void send(String packet) {
                if (packet.contains("carol")) {
                    throw new IllegalStateException("connection lost");
                }
                super.send(packet);
            }
        };
        board = server.method_3845();
        class_266 kills = board.addObjective("kills");
        board.setScore(class_9015.of("carol"), kills, 1);
        board.setScore(ALICE, kills, 2);
        ticks(20);
        assertEquals("[[tick 20] objective kills, [tick 20] score alice kills 2]", sent());
    }

    @Test
    void cacheRecordsHeldChangesWithOldScoresUntilAFlushSends() {
        class_266 kills = board.addObjective("kills");
        board.setScore(ALICE, kills, 5);
        // Each time there is one pending change, whose old score is the previous value set, sent
        // or not: 0 to 5, 5 to 7, 7 to 0 removed, then 0 to 9.
        assertChange("alice", 0, 5, false);
        board.setScore(ALICE, kills, 7);
        assertChange("alice", 5, 7, false);
        board.resetScore(ALICE, kills);
        assertChange("alice", 7, 0, true);
        board.setScore(ALICE, kills, 9);
        assertChange("alice", 0, 9, false);
        ticks(20);
        assertFalse(cache.hasPendingChanges("alice"));
    }

    @Test
    void oldScoreIsZeroForThePairDroppedPastTheNewest1024() {
        class_266 kills = board.addObjective("kills");
        board.setScore(ALICE, kills, 5);
        // Alice plus p0 to p1022 make 1024 tracked pairs, so her old score 5 is still known.
        for (int i = 0; i < 1023; i++) {
            board.setScore(class_9015.of("p" + i), kills, i);
        }
        board.setScore(ALICE, kills, 6);
        assertChange("alice", 5, 6, false);
        // p1023 makes 1025 pairs, and the expected 0 shows that the pair dropped is Alice's, added
        // first, though she was just set to 6.
        board.setScore(class_9015.of("p1023"), kills, 1);
        board.setScore(ALICE, kills, 7);
        assertChange("alice", 0, 7, false);
    }

    @Test
    void pendingChangesAreACopyAndClearChangesDropsOnePlayer() {
        cache.recordScoreChange("alice", "alice", "kills", 0, 1);
        cache.recordScoreRemoval("bob", "bob", "kills", 3);
        // The copy must not see the second change, in deaths, while a fresh call sees one change
        // per objective.
        Collection<ScoreboardSyncCache.ScoreChange> copy = cache.getPendingChanges("alice");
        cache.recordScoreChange("alice", "alice", "deaths", 0, 2);
        assertEquals(1, copy.size());
        assertEquals(2, cache.getPendingChanges("alice").size());
        cache.clearChanges("alice");
        assertFalse(cache.hasPendingChanges("alice"));
        assertTrue(cache.hasPendingChanges("bob"));
    }

    @Test
    void throttlePassesOnEachMultipleOfTwentyUntilTheNextTick() {
        CriteriaThrottle throttle = CriteriaThrottle.INSTANCE;
        // Counter 0 does not pass, though zero is a multiple of twenty.
        assertFalse(throttle.shouldUpdateCriteria());
        List<Long> passing = new ArrayList<>();
        for (int i = 0; i < 41; i++) {
            throttle.tick();
            if (throttle.shouldUpdateCriteria()) {
                passing.add(throttle.getTickCounter());
            }
        }
        // Only 20 and 40 pass, each until the next tick.
        assertEquals(List.of(20L, 40L), passing);
        throttle.reset();
        assertFalse(throttle.shouldUpdateCriteria());
    }

    @Test
    void updateAndResetThatCannotBeHeldRunAtOnce() {
        class_266 kills = board.addObjective("kills");
        // The first name read throws, so neither change can be held, and both are expected at tick
        // 0 under the name from the retry.
        board.setScore(failingOnce("dave"), kills, 1);
        board.resetScore(failingOnce("erin"), kills);
        assertEquals("[[tick 0] score dave kills 1, [tick 0] reset erin kills]", sent());
        ticks(20);
        assertEquals(3, server.getSentPackets().size());
    }
}
