/*
 * Makes sure the PacketEvents plugin is running before the caller continues. ensure reuses an
 * installed copy, enabling it if needed; otherwise it looks for the expected jar in the plugins
 * folder, calls download when the jar is absent or its SHA-256 differs from the pinned hash, then
 * loads and enables it. download tries each mirror in order, writing to a temporary file that is
 * moved into place only after status and hash checks pass.
 */
package px86.phantom.platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class PeBootstrap {

    /**
     * The jar name and mirror paths are derived from this version; the pinned hash is checked
     * against whatever file is fetched.
     */
    public static final String REQUIRED_VERSION = "2.13.0";
    private static final String PLUGIN_NAME = "packetevents";
    private static final String JAR_NAME = "packetevents-spigot-" + REQUIRED_VERSION + ".jar";
    private static final String EXPECTED_SHA256 =
            "6d9ece0d87ee727a79a20b7ffbd432021609c6f52bafcb654fc2d3e9b6f064c5";

    private static final String[] DOWNLOAD_URLS = {
            "https://github.com/retrooper/packetevents/releases/download/v" + REQUIRED_VERSION
                    + "/packetevents-spigot-" + REQUIRED_VERSION + ".jar",
            "https://cdn.modrinth.com/data/HYKaKraK/versions/h0ncTpUP/packetevents-spigot-"
                    + REQUIRED_VERSION + ".jar"
    };

    private PeBootstrap() {
    }

    public static boolean ensure(JavaPlugin plugin) {
        Logger log = plugin.getLogger();
        PluginManager pm = Bukkit.getPluginManager();

        Plugin existing = pm.getPlugin(PLUGIN_NAME);
        if (existing != null) {
            warnIfVersionMismatch(log, existing);
            // enablePlugin reports nothing back, so isEnabled is checked again to detect a failed
            // enable.
            if (!existing.isEnabled()) {
                log.info("Enabling existing PacketEvents plugin...");
                pm.enablePlugin(existing);
            }
            if (!existing.isEnabled()) {
                log.severe("PacketEvents is installed but failed to enable.");
                return false;
            }
            return true;
        }

        // The data folder sits inside the plugins directory, so its parent is where the dependency
        // jar goes.
        Path pluginsDir = plugin.getDataFolder().toPath().getParent();
        if (pluginsDir == null) {
            log.severe("Could not resolve the server plugins directory.");
            return false;
        }

        Path jar = pluginsDir.resolve(JAR_NAME);
        try {
            // An existing jar with the wrong hash is downloaded again and replaced rather than
            // loaded.
            if (!Files.isRegularFile(jar) || !sha256Matches(jar)) {
                if (!download(log, jar, plugin.getPluginMeta().getVersion())) {
                    return false;
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "Failed to prepare PacketEvents " + REQUIRED_VERSION, e);
            return false;
        }

        try {
            log.info("Loading PacketEvents " + REQUIRED_VERSION + " from " + jar.getFileName() + "...");
            Plugin loaded = pm.loadPlugin(jar.toFile());
            if (loaded == null) {
                log.severe("PluginManager returned null while loading PacketEvents.");
                return false;
            }
            pm.enablePlugin(loaded);
            if (!loaded.isEnabled()) {
                log.severe("PacketEvents was loaded but failed to enable.");
                return false;
            }
            log.info("PacketEvents " + REQUIRED_VERSION + " loaded successfully.");
            return true;
        } catch (InvalidPluginException | InvalidDescriptionException e) {
            log.log(Level.SEVERE, "Failed to load downloaded PacketEvents jar", e);
            return false;
        }
    }

    public static boolean isAvailable() {
        Plugin pe = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        return pe != null && pe.isEnabled();
    }

    /**
     * The installed version only has to start with the required one, ignoring case, so 2.13.0 with
     * a suffix passes and 2.12.1 warns; a mismatch never stops startup.
     */
    private static void warnIfVersionMismatch(Logger log, Plugin pe) {
        String installed = pe.getPluginMeta().getVersion();
        if (installed == null) {
            return;
        }
        if (!installed.toLowerCase(Locale.ROOT).startsWith(REQUIRED_VERSION.toLowerCase(Locale.ROOT))) {
            log.warning("PacketEvents " + installed + " is installed; Phantom was built against "
                    + REQUIRED_VERSION + ". Update PacketEvents if you hit protocol issues.");
        }
    }

    private static boolean download(Logger log, Path jar, String pluginVersion)
            throws IOException, NoSuchAlgorithmException {
        Files.createDirectories(jar.getParent());
        // Deleting any leftover first means the temporary file holds only the bytes of the new
        // response.
        Path temp = jar.resolveSibling(JAR_NAME + ".download");
        Files.deleteIfExists(temp);

        // Connect timeout 15 seconds, whole-request timeout 90 seconds; redirects are followed
        // except from HTTPS to HTTP, which the NORMAL policy refuses.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        IOException lastError = null;
        for (String url : DOWNLOAD_URLS) {
            try {
                log.info("Downloading PacketEvents " + REQUIRED_VERSION + " from " + url + " ...");
                HttpResponse<Path> res = client.send(
                        HttpRequest.newBuilder(URI.create(url))
                                .timeout(Duration.ofSeconds(90))
                                .header("User-Agent", "Phantom/" + pluginVersion + " (PacketEvents dependency bootstrap)")
                                .GET()
                                .build(),
                        HttpResponse.BodyHandlers.ofFile(temp));

                // The body is written to the temporary file even for an error status, so it is
                // deleted before the next mirror.
                if (res.statusCode() < 200 || res.statusCode() >= 300) {
                    log.warning("Download failed (HTTP " + res.statusCode() + ") from " + url);
                    Files.deleteIfExists(temp);
                    continue;
                }
                if (!sha256Matches(temp)) {
                    log.warning("Downloaded PacketEvents jar failed SHA-256 check from " + url);
                    Files.deleteIfExists(temp);
                    continue;
                }

                // Atomic replace where the file system supports it, otherwise a plain replacing
                // move.
                try {
                    Files.move(temp, jar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ex) {
                    Files.move(temp, jar, StandardCopyOption.REPLACE_EXISTING);
                }
                log.info("Saved PacketEvents " + REQUIRED_VERSION + " to " + jar.getFileName());
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Files.deleteIfExists(temp);
                log.severe("PacketEvents download interrupted.");
                return false;
            } catch (IOException e) {
                lastError = e;
                log.log(Level.WARNING, "Failed downloading PacketEvents from " + url, e);
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                }
            }
        }
        // The last I/O error is thrown to ensure even if a later mirror failed only on status or
        // hash; the manual-install message appears only when no mirror had an I/O error.
        if (lastError != null) {
            throw lastError;
        }
        log.severe("Could not download PacketEvents " + REQUIRED_VERSION + " from any mirror. "
                + "Install " + JAR_NAME + " into the plugins folder manually.");
        return false;
    }

    /**
     * A missing path counts as a mismatch. The file is hashed in 8 KiB chunks rather than read
     * whole, and the lowercase hex digest is compared ignoring case.
     */
    private static boolean sha256Matches(Path jar) throws IOException, NoSuchAlgorithmException {
        if (!Files.isRegularFile(jar)) {
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(jar)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
        }
        String actual = HexFormat.of().formatHex(digest.digest());
        return EXPECTED_SHA256.equalsIgnoreCase(actual);
    }
}
