// Stand-in for the Paper API: a YAML configuration (parsing and writing by SnakeYAML, comments kept).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final Constructor constructor;
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(true);
        LoaderOptions loaderOptions = new LoaderOptions();
        // SnakeYAML's default limits on aliases and input size stay in force, where Bukkit raises
        // both to Integer.MAX_VALUE.
        loaderOptions.setProcessComments(true);
        constructor = new Constructor(loaderOptions);
        representer = new Representer(dumperOptions);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        MappingNode node = toNodeTree(this);
        List<String> header = new ArrayList<>(options().getHeader());
        if (!header.isEmpty()) header.add(null);
        node.setBlockComments(commentLines(header, CommentType.BLOCK));
        StringWriter writer = new StringWriter();
        // An empty configuration is still serialized as a mapping, where Bukkit writes an empty
        // string when there is no header either.
        yaml.serialize(node, writer);
        return writer.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        MappingNode node;
        try {
            node = (MappingNode) yaml.compose(new StringReader(contents));
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
        // Existing values are not cleared first and no header is read into the options, unlike
        // Bukkit, which does both.
        if (node != null) fromNodeTree(node, this);
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section) {
        for (NodeTuple tuple : input.getValue()) {
            Node key = tuple.getKeyNode();
            String keyString = String.valueOf(constructor.construct(key));
            Node value = tuple.getValueNode();
            if (value instanceof MappingNode mapping) {
                fromNodeTree(mapping, section.createSection(keyString));
            } else {
                section.set(keyString, constructor.construct(value));
            }
            section.setComments(keyString, commentLines(key.getBlockComments()));
            Node commented = value instanceof MappingNode || value instanceof SequenceNode ? key : value;
            section.setInlineComments(keyString, commentLines(commented.getInLineComments()));
        }
    }

    private MappingNode toNodeTree(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof ConfigurationSection sub ? toNodeTree(sub)
                    : representer.represent(entry.getValue());
            key.setBlockComments(commentLines(section.getComments(entry.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(entry.getKey()), CommentType.IN_LINE);
            (value instanceof MappingNode || value instanceof SequenceNode ? key : value).setInLineComments(inline);
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<String> commentLines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments == null) return lines;
        for (CommentLine comment : comments) {
            if (comment.getCommentType() == CommentType.BLANK_LINE) {
                lines.add(null);
            } else {
                String line = comment.getValue();
                lines.add(line.startsWith(" ") ? line.substring(1) : line);
            }
        }
        return lines;
    }

    private static List<CommentLine> commentLines(List<String> comments, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            if (comment == null) lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else lines.add(new CommentLine(null, null, comment.isEmpty() ? comment : " " + comment, type));
        }
        return lines;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException ex) {
            // A missing file is logged as SEVERE too, where Bukkit silently returns the empty
            // configuration.
            Bukkit.getLogger().log(Level.SEVERE, "Reading " + file + " failed", ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Reading a configuration failed", ex);
        }
        return config;
    }

    /** SnakeYAML's safe constructor, with its node-level entry point opened up. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) { return constructObject(node); }
    }
}
