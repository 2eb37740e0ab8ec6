package com.meltalia.scoreboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.minecraft.class_266;
import net.minecraft.class_2995;
import net.minecraft.class_9015;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod as the stand-in host loads it: mixins applied, ScoreBoostMod started from fabric.mod.json. */
class ScoreBoostModTest {
    private MinecraftServer server;
    private class_2995 board;

    @BeforeEach
    void startServer() {
        CriteriaThrottle.INSTANCE.reset();
        ScoreboardSyncCache.INSTANCE.clearAll();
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

    @Test
    void startsWithMixinsAppliedAndTickListenerRegistered() {
        assertInstanceOf(ScoreboardSyncCache.FlushAccess.class, board);
        ticks(3);
        assertEquals(3, CriteriaThrottle.INSTANCE.getTickCounter());
    }

    @Test
    void holdsScoreUpdatesUntilTickTwentyAndSendsNewestOnce() {
        class_266 kills = board.addObjective("kills");
        board.setScore(class_9015.of("alice"), kills, 5);
        board.setScore(class_9015.of("alice"), kills, 7);
        board.setScore(class_9015.of("bob"), kills, 2);
        ticks(19);
        assertEquals("[]", sent());
        ticks(1);
        assertEquals("[[tick 20] score alice kills 7, [tick 20] score bob kills 2]", sent());
        ticks(20);
        assertEquals(2, server.getSentPackets().size());
    }
}
