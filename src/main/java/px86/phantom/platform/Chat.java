/*
 * Sends chat messages to a command sender behind a shared bold gold name and gray separator
 * prefix, with the text in white. Every String method ends in sendText, so info, success, error
 * and warn look identical; detail joins label and value with ": ".
 */
package px86.phantom.platform;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;

public final class Chat {

    /**
     * Built once and shared; append returns a new component, so sending never changes this prefix.
     */
    private static final Component PREFIX = Component.text()
            .append(Component.text("Phantom", NamedTextColor.GOLD, TextDecoration.BOLD))
            .append(Component.text(" | ", NamedTextColor.GRAY))
            .build();

    private Chat() {
    }

    public static void send(CommandSender sender, String message) {
        info(sender, message);
    }

    public static void send(CommandSender sender, Component message) {
        // color sets the message's own color to white before it is placed after the prefix.
        sender.sendMessage(PREFIX.append(message.color(NamedTextColor.WHITE)));
    }

    public static void info(CommandSender sender, String message) {
        sendText(sender, message);
    }

    public static void success(CommandSender sender, String message) {
        sendText(sender, message);
    }

    public static void error(CommandSender sender, String message) {
        sendText(sender, message);
    }

    public static void warn(CommandSender sender, String message) {
        sendText(sender, message);
    }

    public static void detail(CommandSender sender, String label, String value) {
        sendText(sender, label + ": " + value);
    }

    /**
     * Sends an empty line with no prefix.
     */
    public static void blank(CommandSender sender) {
        sender.sendMessage(Component.empty());
    }

    private static void sendText(CommandSender sender, String message) {
        sender.sendMessage(PREFIX.append(Component.text(message, NamedTextColor.WHITE)));
    }
}
