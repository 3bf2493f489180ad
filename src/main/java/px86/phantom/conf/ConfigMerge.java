package px86.phantom.conf;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Config merge that preserves the user's own settings.
 *
 * <p>When the bundled defaults contain a key the user's file lacks, that
 * missing block is spliced in from the defaults together with its comments,
 * while every value the user already has is left untouched.
 *
 * <p>Only blocks the user lacks are added. A key that exists but with an empty
 * value is never overwritten. Blocks are inserted by a small
 * indentation-aware scan, so the user's comments and grouping stay intact.
 */
public final class ConfigMerge {

    /**
     * Static helpers only; never instantiated.
     */
    private ConfigMerge() {
    }

    /** Result of merging one config file. */
    public record Outcome(boolean changed, List<String> added) {

        /**
         * Used when there is no file or no defaults, so nothing is read or written.
         */
        public static Outcome unchanged() {
            return new Outcome(false, List.of());
        }

    }

    /**
     * Merges the missing keys from the given default content into the file on
     * disk, preserving everything the user already has. The file is written only
     * when something changed; a missing file is treated as empty.
     */
    public static Outcome mergeFile(Path file, String defaultsText) throws IOException {
        if (file == null || defaultsText == null) {
            return Outcome.unchanged();
        }
        // A missing file reads as empty text, so every default block with a matching key line is
        // added.
        String current = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        Applied applied = apply(current, defaultsText);
        if (applied.changed()) {
            // A bare file name has no parent, so there is no directory to create.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            // Written only when something was added; a file with nothing missing is never
            // rewritten.
            Files.writeString(file, applied.text(), StandardCharsets.UTF_8);
        }
        return new Outcome(applied.changed(), applied.added());
    }

    /**
     * Merges in memory: returns whether anything was added, and the added paths.
     */
    public static Outcome merge(String currentText, String defaultsText) {
        Applied applied = apply(currentText, defaultsText);
        return new Outcome(applied.changed(), applied.added());
    }

    /** The merged text after adding the missing blocks. */
    public static String mergedText(String currentText, String defaultsText) {
        return apply(currentText, defaultsText).text();
    }

    /** Paths that the merge would add. */
    public static Set<String> addedKeys(String currentText, String defaultsText) {
        return new LinkedHashSet<>(apply(currentText, defaultsText).added());
    }

    /**
     * text is the original input, byte for byte, whenever changed is false.
     */
    record Applied(String text, List<String> added, boolean changed) {
    }

    static Applied apply(String currentText, String defaultsText) {
        // Null inputs count as empty text; an empty defaults text has no keys, so nothing is
        // missing.
        String current = currentText == null ? "" : currentText;
        String defaults = defaultsText == null ? "" : defaultsText;

        // The parsed trees only decide which paths are missing; all edits are made line by line on
        // the raw text.
        YamlConfiguration currentYaml = YamlConfiguration.loadConfiguration(new StringReader(current));
        YamlConfiguration defaultsYaml = YamlConfiguration.loadConfiguration(new StringReader(defaults));

        // Every key the user is missing, including keys nested inside maps
        // the user already has (e.g. one option missing inside an existing block).
        List<String> missing = missingPaths(currentYaml, defaultsYaml);
        if (missing.isEmpty()) {
            // The original text is returned as is, without a trailing newline being added.
            return new Applied(current, List.of(), false);
        }

        // Block paths keep the case of their keys, as the parsed trees do.
        List<Block> defaultBlocks = blocks(defaults);
        String merged = current;
        // Keeps the order paths were added and drops repeats.
        LinkedHashSet<String> added = new LinkedHashSet<>();

        // Splice the whole missing top-level blocks in first. Keys without a
        // matching default block are skipped.
        for (String path : missingTopLevel(missing)) {
            // A top-level block spans its whole nested body, so missing nested keys under it come
            // along in one piece.
            Block block = findBlock(defaultBlocks, path);
            if (block == null) {
                continue;
            }
            merged = appendBlock(merged, block.text);
            added.add(path);
        }

        // Then add any keys that live inside a map the user already has. Re-read
        // the result so a newly added top-level block is available as a parent,
        // and insert the deepest paths first.
        YamlConfiguration afterTop = YamlConfiguration.loadConfiguration(new StringReader(merged));
        // Paths brought in with a top-level block are now present and drop out here.
        List<String> stillMissing = missingPaths(afterTop, defaultsYaml);
        // Deepest first, e.g. "a.b.c" (3 segments) before "a.b" (2). If both are missing, "a.b.c"
        // finds no parent and is skipped; "a.b" then brings it inside its own block. The other
        // order would insert "a.b.c" a second time. The sort is stable, so paths of equal depth
        // keep the defaults order.
        stillMissing.sort(Comparator.comparingInt((String p) -> -p.split("\\.").length));
        for (String path : stillMissing) {
            Block block = findBlock(defaultBlocks, path);
            if (block == null) {
                continue;
            }
            String next = insertIntoParent(merged, path, block);
            // A path is reported only when its insertion changed the text.
            if (!next.equals(merged)) {
                merged = next;
                added.add(path);
            }
        }

        // Paths were missing but none had a matching block, so this counts as unchanged and the
        // original text comes back.
        if (added.isEmpty()) {
            return new Applied(current, List.of(), false);
        }
        return new Applied(ensureTrailingNewline(merged), List.copyOf(added), true);
    }

    /** Keys at any depth present in the defaults but absent from the user's config at the exact path. */
    static List<String> missingPaths(YamlConfiguration current, YamlConfiguration defaults) {
        // getKeys(true) lists section paths as well as leaves, so a missing map and every key
        // inside it all appear.
        List<String> missing = new ArrayList<>();
        for (String path : defaults.getKeys(true)) {
            // Defaults attached to the configuration are ignored; only keys written in the user's
            // text count.
            if (!current.contains(path, true)) {
                missing.add(path);
            }
        }
        return missing;
    }

    /**
     * Paths without a dot, kept in the order of the missing list.
     */
    private static List<String> missingTopLevel(List<String> missing) {
        List<String> topLevel = new ArrayList<>();
        for (String path : missing) {
            if (!path.contains(".")) {
                topLevel.add(path);
            }
        }
        return topLevel;
    }

    /** Splits default YAML text into key blocks and records each block's path. */
    static List<Block> blocks(String text) {
        // Every key line yields a block, so a nested key has a block of its own and also lies
        // inside its parent's block.
        String[] lines = text.split("\n", -1);
        List<Block> result = new ArrayList<>();
        Deque<KeyLine> stack = new ArrayDeque<>();
        int blockStart = 0;
        for (int i = 0; i < lines.length; i++) {
            KeyLine key = keyLine(lines[i]);
            if (key == null) {
                continue;
            }
            // Drops entries at the same or deeper indent, so the stack holds only ancestors. E.g.
            // "a" at 0, "b" at 2, then "c" at 2 pops "b" and gives "a.c".
            while (!stack.isEmpty() && stack.peekLast().indent >= key.indent) {
                stack.removeLast();
            }
            stack.addLast(key);
            String path = dotted(stack);

            // A key with an inline value is a leaf: only its own line. A key with
            // a nested body extends until the next sibling at its indent or less.
            int end = i + 1;
            // Any text after the colon counts as an inline value, including a trailing comment.
            if (!hasInlineValue(lines[i])) {
                // Comments and list items never end the body, because keyLine returns null for
                // them.
                while (end < lines.length && !startsNewSibling(lines[end], key.indent)) {
                    end++;
                }
                // Comments and blank lines at the end lead the next key's block, not this one.
                while (end > i + 1 && (lines[end - 1].isBlank() || lines[end - 1].trim().startsWith("#"))) {
                    end--;
                }
            }
            // Comment and blank lines directly above the key belong to its block.
            int capStart = leadingComments(lines, blockStart, i);
            result.add(new Block(path, key.indent, join(lines, capStart, end)));
            // Lines at or before the current key line can never become leading comments of a later
            // key.
            blockStart = i + 1;
        }
        return result;
    }

    /**
     * Outermost ancestor first, e.g. stack [a, b] gives "a.b".
     */
    private static String dotted(Deque<KeyLine> stack) {
        StringBuilder sb = new StringBuilder();
        for (KeyLine key : stack) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(key.name);
        }
        return sb.toString();
    }

    /**
     * Walks upward and stops at the first line that is neither blank nor a comment, never above
     * blockStart. Returns keyIndex when nothing is captured.
     */
    private static int leadingComments(String[] lines, int blockStart, int keyIndex) {
        int cap = keyIndex;
        for (int k = keyIndex - 1; k >= blockStart; k--) {
            String trimmed = lines[k].trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                cap = k;
            } else {
                break;
            }
        }
        return cap;
    }

    /**
     * E.g. "a: 1" is a leaf and "a:" opens a nested body.
     */
    private static boolean hasInlineValue(String line) {
        String trimmed = line.trim();
        int colon = trimmed.indexOf(':');
        return colon >= 0 && !trimmed.substring(colon + 1).trim().isEmpty();
    }

    private static boolean startsNewSibling(String line, int blockIndent) {
        KeyLine sibling = keyLine(line);
        // Only a key line at the block's indent or shallower ends the block.
        return sibling != null && sibling.indent <= blockIndent;
    }

    private static Block findBlock(List<Block> blocks, String path) {
        // First block with the exact path wins.
        for (Block block : blocks) {
            if (block.path.equals(path)) {
                return block;
            }
        }
        return null;
    }

    private static String appendBlock(String text, String block) {
        String base = text == null ? "" : text;
        // Guarantees one blank line before the block, e.g. "x: 1" becomes "x: 1\n\n". Empty text
        // gets no leading blank line.
        if (!base.isEmpty() && !base.endsWith("\n")) {
            base += "\n";
        }
        if (!base.isEmpty() && !base.endsWith("\n\n")) {
            base += "\n";
        }
        String addition = block;
        if (!addition.endsWith("\n")) {
            addition += "\n";
        }
        return base + addition;
    }

    /**
     * Inserts a missing nested key (and its comments) into its parent map of the
     * user's existing text, directly after the parent's children. A top-level key
     * is appended at the end. Returns the text unchanged when the parent is
     * absent; the parent's own block, inserted later, already contains the key.
     */
    private static String insertIntoParent(String text, String path, Block block) {
        // A path without a dot has no parent map, so the block goes at the end.
        int lastDot = path.lastIndexOf('.');
        if (lastDot < 0) {
            return appendBlock(text, block.text);
        }
        String parentPath = path.substring(0, lastDot);
        String[] lines = text.split("\n", -1);
        // A parent that is not found leaves the text unchanged.
        int parentLine = findPathLine(lines, parentPath);
        if (parentLine < 0) {
            return text;
        }
        int parentIndent = indentOf(lines[parentLine]);
        int insertAt = parentLine + 1;
        // Moves past every line indented deeper than the parent. Blank and comment lines are
        // crossed only when the next non-blank line is still deeper. Comments that lead the next
        // sibling stay above that sibling, and the new block lands before them.
        while (insertAt < lines.length) {
            String raw = lines[insertAt];
            String trimmed = raw.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                int next = nextNonEmpty(lines, insertAt + 1);
                if (next >= 0 && indentOf(lines[next]) > parentIndent) {
                    insertAt = next + 1;
                    continue;
                }
                break;
            }
            if (indentOf(raw) > parentIndent) {
                insertAt++;
                continue;
            }
            break;
        }
        List<String> out = new ArrayList<>(lines.length + 8);
        for (int k = 0; k < insertAt; k++) {
            out.add(lines[k]);
        }
        // Block lines keep their indentation from the defaults text. A blank line is dropped when
        // the output already ends with one, so no double blank lines appear.
        for (String add : block.text.split("\n", -1)) {
            if (add.isEmpty() && !out.isEmpty() && out.get(out.size() - 1).isEmpty()) {
                continue;
            }
            out.add(add);
        }
        for (int k = insertAt; k < lines.length; k++) {
            out.add(lines[k]);
        }
        // The lines came from split with -1, so a trailing newline in the input survives the join.
        return String.join("\n", out);
    }

    /** The line index of a dotted key path in the user's text, or -1 when absent. */
    private static int findPathLine(String[] lines, String dotPath) {
        // Each segment must sit exactly two spaces deeper than the one before. Names are compared
        // case-sensitively, as YAML keys are.
        String[] segments = dotPath.split("\\.");
        int minIndex = 0;
        int needIndent = 0;
        int found = -1;
        for (String segment : segments) {
            found = -1;
            for (int i = minIndex; i < lines.length; i++) {
                KeyLine key = keyLine(lines[i]);
                if (key == null) {
                    continue;
                }
                // A shallower key line means the search has left the parent's body.
                if (key.indent < needIndent) {
                    return -1;
                }
                if (key.indent == needIndent && key.name.equals(segment)) {
                    found = i;
                    minIndex = i + 1;
                    needIndent = key.indent + 2;
                    break;
                }
            }
            if (found < 0) {
                return -1;
            }
        }
        return found;
    }

    private static int nextNonEmpty(String[] lines, int from) {
        for (int i = from; i < lines.length; i++) {
            if (!lines[i].trim().isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts spaces only; a tab ends the indent.
     */
    private static int indentOf(String line) {
        int indent = 0;
        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }
        return indent;
    }

    private record KeyLine(String name, int indent) {
    }

    /** Parses a YAML mapping key line, or null for comments, list items, and non-keys. */
    private static KeyLine keyLine(String line) {
        // Returns null for comments, list items, lines whose first colon is at position 0, and
        // names containing a space.
        if (line == null) {
            return null;
        }
        int indent = indentOf(line);
        String body = line.substring(indent);
        if (body.isEmpty() || body.startsWith("#") || body.startsWith("-")) {
            return null;
        }
        int colon = body.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String name = body.substring(0, colon).trim();
        if (name.isEmpty() || name.contains(" ")) {
            return null;
        }
        return new KeyLine(name, indent);
    }

    /** Joins lines [from, to) into text, keeping a trailing newline when present. */
    private static String join(String[] lines, int from, int to) {
        // Lines from inclusive to exclusive, joined with newlines.
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from) {
                sb.append('\n');
            }
            sb.append(lines[i]);
        }
        // A trailing empty line already ends the text with its separator, e.g. ["a: 1", ""] gives
        // "a: 1\n". A non-empty last line gets a newline added.
        if (to > from && to - 1 < lines.length && !lines[to - 1].isEmpty()) {
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String ensureTrailingNewline(String text) {
        return text.endsWith("\n") ? text : text + "\n";
    }

    /**
     * path is the dotted key path. text holds the leading comments, the key line
     * and any nested body.
     */
    static final class Block {

        final String path;
        final int indent;
        final String text;

        Block(String path, int indent, String text) {
            this.path = path;
            this.indent = indent;
            this.text = text;
        }

    }

}
