package px86.phantom;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

/** Starts the stand-in server with Phantom from the build's class folder, as Paper loads it. */
public final class StandIn implements AutoCloseable {

    public final StandInServer server;
    public final Path config;

    private StandIn(StandInServer server, Path config) {
        this.server = server;
        this.config = config;
    }

    /** Starts a server in dir, with config.yml text for Phantom when it is not null. */
    public static StandIn start(Path dir, String config) throws Exception {
        Path file = dir.resolve("plugins/Phantom/config.yml");
        if (config != null) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        Path classes = Path.of(Phantom.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return new StandIn(StandInServer.start(dir, classes), file);
    }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.exec(line));
        return out.toString();
    }

    /** What the player's client holds at a block. */
    public String client(String player, int x, int y, int z) {
        return server.exec("client " + player + " " + x + " " + y + " " + z).trim();
    }

    /** Spawns an entity and returns its id. */
    public int spawn(String type, int x, int y, int z) {
        String[] words = server.exec("spawn world " + type + " " + x + " " + y + " " + z).trim().split("\\D+");
        return Integer.parseInt(words[words.length - 1]);
    }

    /** The entity ids that the player's client holds. */
    public Set<Integer> entities(String player) {
        Set<Integer> ids = new HashSet<>();
        for (String word : server.exec("entities " + player).split("[^0-9]+")) {
            if (!word.isEmpty()) ids.add(Integer.parseInt(word));
        }
        return ids;
    }

    public Phantom phantom() {
        return server.plugin("Phantom");
    }

    @Override
    public void close() {
        server.stop();
    }
}
