/*
 * Checks a configuration snapshot against fixed bounds and sorts each problem into errors, which
 * reject the configuration, or warnings, which are only reported. evaluate creates both lists and
 * passes them through each check helper in turn; helpers only append, so message order follows
 * call order. The result is frozen into an Outcome that logs itself before being returned, and it
 * is valid exactly when no error was collected.
 */
package px86.phantom.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Material;

public final class RulesCheck {

    /**
     * Inclusive bounds for mask-y and clear-y; a value of exactly -64 or 320 passes.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y =  320;

    private RulesCheck() {}

    /**
     * The logger is required first, so a null logger throws before any check runs. A null snapshot
     * yields a failed Outcome with one error and returns before emit, so that case is not logged
     * here.
     */
    public static Outcome evaluate(Options options, Logger log) {
        Objects.requireNonNull(log, "log");

        List<String> errors   = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        if (options == null) {
            errors.add("options snapshot is null");
            return Outcome.failed(errors, warnings);
        }

        checkDepths(options, errors, warnings);
        checkWorldLists(options, warnings);
        checkFill(options, errors, warnings);
        checkStructures(options, errors, warnings);
        checkRuntimeBudget(options, errors, warnings);

        Outcome outcome = errors.isEmpty()
                ? Outcome.ok(warnings)
                : Outcome.failed(errors, warnings);

        outcome.emit(log);
        return outcome;
    }

    public static Outcome validate(Options options, Logger log) {
        return evaluate(options, log);
    }

    private static void checkDepths(Options options, List<String> errors, List<String> warnings) {
        if (options.maskY() < MIN_Y || options.maskY() > MAX_Y) {
            errors.add("mask-y out of range [" + MIN_Y + "," + MAX_Y + "]: " + options.maskY());
        }
        if (options.clearY() < MIN_Y || options.clearY() > MAX_Y) {
            errors.add("clear-y out of range [" + MIN_Y + "," + MAX_Y + "]: " + options.clearY());
        }
        // Only a warning: mask-y 0 with clear-y -10 is still accepted, and the range errors above
        // can appear alongside it.
        if (options.clearY() < options.maskY()) {
            warnings.add("clear-y (" + options.clearY() + ") is below mask-y (" + options.maskY() + ")");
        }
    }

    /**
     * A null or empty enabled list gives one warning; otherwise each null or blank entry adds its
     * own, so two blank entries give two identical messages. A null disabled list is skipped
     * silently.
     */
    private static void checkWorldLists(Options options, List<String> warnings) {
        if (options.protectedWorlds() == null || options.protectedWorlds().isEmpty()) {
            warnings.add("worlds.enabled is empty — no worlds will be protected");
        } else {
            options.protectedWorlds().stream()
                    .filter(s -> s == null || s.isBlank())
                    .forEach(s -> warnings.add("blank entry in worlds.enabled"));
        }
        if (options.excludedWorlds() != null) {
            options.excludedWorlds().stream()
                    .filter(s -> s == null || s.isBlank())
                    .forEach(s -> warnings.add("blank entry in worlds.disabled"));
        }
    }

    /**
     * Nothing is checked while fill is off, so a bad block name is only reported once fill is
     * enabled.
     */
    private static void checkFill(Options options, List<String> errors, List<String> warnings) {
        if (!options.fillEnabled()) return;
        String block = options.fillBlock();
        if (block == null || block.isBlank()) {
            errors.add("fill.block is required when fill is enabled");
            return;
        }
        try {
            // The name is trimmed and upper-cased with the root locale, so " stone " resolves like
            // "STONE"; an unknown name makes valueOf throw IllegalArgumentException, reported
            // below as an error.
            Material m = Material.valueOf(block.trim().toUpperCase(Locale.ROOT));
            // Anything thrown by isBlock is swallowed, so only the placeable-block warning is
            // skipped and the name still counts as valid.
            try {
                if (!m.isBlock()) {
                    warnings.add("fill.block '" + block + "' is not a placeable block");
                }
            } catch (Throwable ignored) { }
        } catch (IllegalArgumentException e) {
            errors.add("fill.block is not a valid material: " + block);
        }
    }

    /**
     * Each structure's limits are checked only while its masking flag is on, so negative values in
     * a disabled section pass.
     */
    private static void checkStructures(Options options, List<String> errors, List<String> warnings) {
        if (options.dungeonMasking()) {
            // min-cobblestone of 0 or less is an error, 1 or 2 warns, and 3 or more passes
            // silently.
            if (options.dungeonMinCobble() < 1) {
                errors.add("structures.dungeons.min-cobblestone must be >= 1");
            } else if (options.dungeonMinCobble() < 3) {
                warnings.add("structures.dungeons.min-cobblestone is very low");
            }
            if (options.dungeonMinMossy() < 0) {
                errors.add("structures.dungeons.min-mossy-cobblestone must be >= 0");
            }
            if (options.dungeonRevealDistance() < 0) {
                errors.add("structures.dungeons.reveal-distance must be >= 0");
            }
        }
        if (options.amethystGeodeMasking()) {
            if (options.amethystGeodeRevealDistance() < 0) {
                errors.add("structures.amethyst-geodes.reveal-distance must be >= 0");
            }
            if (options.amethystGeodeMinBlocks() < 1) {
                errors.add("structures.amethyst-geodes.min-signature-blocks must be >= 1");
            }
        }
        if (options.mineshaftMasking()) {
            if (options.mineshaftRevealDistance() < 0) {
                errors.add("structures.mineshafts.reveal-distance must be >= 0");
            }
            if (options.mineshaftMinCobwebs() < 0) {
                errors.add("structures.mineshafts.min-cobwebs must be >= 0");
            }
        }
    }

    private static void checkRuntimeBudget(Options options, List<String> errors, List<String> warnings) {
        if (options.workerThreads() < 1) {
            errors.add("performance.worker-threads must be >= 1");
        }
        // Scales with the machine: 4 processors give a limit of 8, a single processor still gives
        // 2. A count of 0 errors above but gets no warning here.
        int recommendedMax = Math.max(2, Runtime.getRuntime().availableProcessors() * 2);
        if (options.workerThreads() > recommendedMax) {
            warnings.add("performance.worker-threads (" + options.workerThreads()
                    + ") is above recommended " + recommendedMax);
        }

        if (options.visibilityIntervalTicks() < 1) {
            errors.add("reveal.check-every-ticks must be >= 1");
        }
        // Both radii accept 1 through 16 inclusive; 0 or 17 is an error.
        if (options.maxChunkRadius() < 1 || options.maxChunkRadius() > 16) {
            errors.add("reveal.max-chunk-radius must be 1..16");
        }
        if (options.continuousResyncRadius() < 1 || options.continuousResyncRadius() > 16) {
            errors.add("reveal.continuous.radius must be 1..16");
        }
        // No lower bound is enforced here; only values above 256 are flagged, and only as a
        // warning.
        if (options.continuousResyncPerTick() > 256) {
            warnings.add("reveal.continuous.max-chunks-per-tick is very high ("
                    + options.continuousResyncPerTick() + ")");
        }
        if (options.rayCount() < 1) {
            errors.add("reveal.ray-count must be >= 1");
        }

        // A missing section gives one error and skips its field checks.
        Options.OreTrace ore = options.oreTrace();
        if (ore == null) {
            errors.add("ore-trace section is missing");
        } else {
            if (ore.distance() <= 0) {
                errors.add("ore-trace.distance must be > 0");
            }
            if (ore.rehideDistance() <= 0) {
                errors.add("ore-trace.rehide-distance must be > 0");
            }
            // 1 through 4096 passes silently; above 4096 only warns.
            if (ore.maxBlocksPerChunk() < 1) {
                errors.add("ore-trace.max-blocks-per-chunk must be >= 1");
            } else if (ore.maxBlocksPerChunk() > 4096) {
                warnings.add("ore-trace.max-blocks-per-chunk is very high ("
                        + ore.maxBlocksPerChunk() + ")");
            }
            if (ore.updateTicks() < 1) {
                errors.add("ore-trace.update-ticks must be >= 1");
            }
        }

        Options.EntityTrace entity = options.entityTrace();
        if (entity == null) {
            errors.add("entity-trace section is missing");
        } else {
            if (entity.distance() <= 0) {
                errors.add("entity-trace.distance must be > 0");
            }
            // 1 through 512 passes; 0 is an error, 513 only a warning.
            if (entity.maxPerTick() < 1) {
                errors.add("entity-trace.max-per-tick must be >= 1");
            } else if (entity.maxPerTick() > 512) {
                warnings.add("entity-trace.max-per-tick is very high ("
                        + entity.maxPerTick() + ")");
            }
        }
    }

    /**
     * Both factories copy their lists with List.copyOf, so later changes to the lists passed in
     * never reach the Outcome; ok always stores an empty error list.
     */
    public record Outcome(boolean valid, List<String> errors, List<String> warnings) {
        public static Outcome ok(List<String> warnings)         { return new Outcome(true,  List.of(),         List.copyOf(warnings)); }
        public static Outcome failed(List<String> errors, List<String> warnings)
                                                                { return new Outcome(false, List.copyOf(errors), List.copyOf(warnings)); }

        public boolean isValid() { return valid; }
        public List<String> getErrors() { return errors; }
        public List<String> getWarnings() { return warnings; }

        /**
         * Errors go to SEVERE under a header only when invalid, warnings to WARNING only when
         * present, so a valid Outcome without warnings logs nothing.
         */
        void emit(Logger log) {
            if (!valid) {
                log.severe("Phantom config rejected:");
                errors.forEach(e -> log.severe("  • " + e));
            }
            if (!warnings.isEmpty()) {
                log.warning("Phantom config notes:");
                warnings.forEach(w -> log.warning("  • " + w));
            }
        }
    }

    @Deprecated
    public static final class ValidationResult {
        private final Outcome outcome;
        public ValidationResult(boolean valid, List<String> errors, List<String> warnings) {
            // When valid is true the errors argument is ignored and an empty error list is stored.
            this.outcome = valid ? Outcome.ok(warnings) : Outcome.failed(errors, warnings);
        }
        public boolean isValid() { return outcome.isValid(); }
        public List<String> getErrors() { return outcome.getErrors(); }
        public List<String> getWarnings() { return outcome.getWarnings(); }
    }
}
