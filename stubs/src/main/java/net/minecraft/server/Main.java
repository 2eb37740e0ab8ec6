package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import net.minecraft.class_266;
import net.minecraft.class_2995;
import net.minecraft.class_9015;

/** Stand-in for the dedicated server's console: runs scoreboard and tick commands from standard input. */
public class Main {
    public static void main(String[] args) throws IOException {
        MinecraftServer server = new MinecraftServer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int printed = 0;
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                run(server, line.trim());
            } catch (RuntimeException e) {
                System.out.println("Can't run '" + line.trim() + "': " + e.getMessage());
            }
            List<MinecraftServer.Packet> sent = server.getSentPackets();
            for (; printed < sent.size(); printed++) {
                System.out.println(sent.get(printed));
            }
        }
    }

    static void run(MinecraftServer server, String line) {
        String[] w = line.split(" +");
        class_2995 board = server.method_3845();
        if (line.matches("tick step( \\S+)?")) {
            for (int n = w.length > 2 ? Integer.parseInt(w[2]) : 1; n > 0; n--) {
                server.tick();
            }
        } else if (line.matches("scoreboard objectives add \\S+( \\S+)?")) {
            if (board.getObjective(w[3]) != null) {
                throw new IllegalArgumentException("objective " + w[3] + " already exists");
            }
            // The second word is optional and ignored, whereas Minecraft requires a criterion
            // there and also accepts a display name.
            board.addObjective(w[3]);
        } else if (line.matches("scoreboard objectives modify \\S+ displayname .+")) {
            objective(board, w[3]).setDisplayName(line.substring(line.indexOf(" displayname ") + 13));
        } else if (line.matches("scoreboard players set \\S+ \\S+ \\S+")) {
            // w[3] is taken as a literal holder name, whereas Minecraft also accepts selectors
            // such as @a there.
            board.setScore(class_9015.of(w[3]), objective(board, w[4]), Integer.parseInt(w[5]));
        } else if (line.matches("scoreboard players reset \\S+ \\S+")) {
            board.resetScore(class_9015.of(w[3]), objective(board, w[4]));
        } else {
            throw new IllegalArgumentException("unknown command");
        }
    }

    private static class_266 objective(class_2995 board, String name) {
        class_266 objective = board.getObjective(name);
        if (objective == null) {
            throw new IllegalArgumentException("no objective " + name);
        }
        return objective;
    }
}
