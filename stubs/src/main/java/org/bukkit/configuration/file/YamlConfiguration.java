// Stand-in for the Paper API: a YAML configuration (parsing and writing by SnakeYAML, comments kept).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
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
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final DumperOptions dumperOptions;
    private final LoaderOptions loaderOptions;
    private final Constructor constructor;
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setWidth(80);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(true);
        loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        loaderOptions.setProcessComments(true);
        constructor = new Constructor(loaderOptions);
        representer = new Representer(dumperOptions);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        MappingNode node = toNodeTree(this);
        List<String> header = new LinkedList<>(options().getHeader());
        if (!header.isEmpty()) header.add(null);
        node.setBlockComments(commentLines(header, CommentType.BLOCK));
        if (node.getBlockComments().isEmpty() && node.getValue().isEmpty()) return "";
        if (node.getValue().isEmpty()) node.setFlowStyle(DumperOptions.FlowStyle.FLOW);
        StringWriter writer = new StringWriter();
        yaml.serialize(node, writer);
        return writer.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        MappingNode node;
        try {
            Node raw = yaml.compose(new StringReader(contents));
            if (raw != null && !(raw instanceof MappingNode)) throw new InvalidConfigurationException("Top level is not a Map.");
            node = (MappingNode) raw;
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        for (String key : new ArrayList<>(map.keySet())) set(key, null);
        if (node != null) {
            adjustNodeComments(node);
            options().setHeader(loadHeader(commentLines(node.getBlockComments())));
            fromNodeTree(node, this);
        }
    }

    /** Leading comments up to the last blank line before the first key form the header. */
    private static void adjustNodeComments(MappingNode node) {
        if (node.getBlockComments() != null || node.getValue().isEmpty()) return;
        Node keyNode = node.getValue().get(0).getKeyNode();
        List<CommentLine> lines = keyNode.getBlockComments();
        if (lines == null) return;
        int index = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getCommentType() == CommentType.BLANK_LINE) index = i;
        }
        if (index != -1) {
            node.setBlockComments(new ArrayList<>(lines.subList(0, index + 1)));
            keyNode.setBlockComments(new ArrayList<>(lines.subList(index + 1, lines.size())));
        }
    }

    private static List<String> loadHeader(List<String> header) {
        LinkedList<String> list = new LinkedList<>(header);
        if (!list.isEmpty()) list.removeLast();
        while (!list.isEmpty() && list.peek() == null) list.remove();
        return list;
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section) {
        constructor.flatten(input);
        for (NodeTuple tuple : input.getValue()) {
            Node key = tuple.getKeyNode();
            String keyString = String.valueOf(constructor.construct(key));
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode anchor) value = anchor.getRealNode();
            if (value instanceof MappingNode mapping) {
                fromNodeTree(mapping, section.createSection(keyString));
            } else {
                section.set(keyString, constructor.construct(value));
            }
            section.setComments(keyString, commentLines(key.getBlockComments()));
            if (value instanceof MappingNode || value instanceof SequenceNode) {
                section.setInlineComments(keyString, commentLines(key.getInLineComments()));
            } else {
                section.setInlineComments(keyString, commentLines(value.getInLineComments()));
            }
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
            if (value instanceof MappingNode || value instanceof SequenceNode) key.setInLineComments(inline);
            else value.setInLineComments(inline);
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
        } catch (FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    /** SnakeYAML's safe constructor, with its node-level entry points opened up. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) { return constructObject(node); }

        void flatten(MappingNode node) { flattenMapping(node); }
    }
}
