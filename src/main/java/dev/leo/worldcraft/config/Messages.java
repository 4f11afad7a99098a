/*
 * Supplies player-facing text from the server's messages file, falling back key by key to a
 * bundled defaults file. raw looks a key up in the server's file and then in the defaults. text
 * substitutes {prefix} and then name and value pairs into that string, and get turns the result
 * into an Adventure Component via MiniMessage.
 */
package dev.leo.worldcraft.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * All player-facing text, in MiniMessage, with placeholders {like_this}.
 * Anything missing from the given file falls back to the default file, so an
 * older messages file keeps working.
 */
public final class Messages {

    private final YamlConfiguration own;
    private final YamlConfiguration defaults;

    public Messages(File file, InputStream defaultsStream) {
        this.own = YamlConfiguration.loadConfiguration(file);
        YamlConfiguration d = new YamlConfiguration();
        // With no stream, or one that fails to load, the defaults stay empty and missing keys give
        // the "Missing message" text.
        if (defaultsStream != null) {
            try (InputStreamReader r = new InputStreamReader(defaultsStream, StandardCharsets.UTF_8)) {
                d = YamlConfiguration.loadConfiguration(r);
            } catch (Exception ignored) {
            }
        }
        this.defaults = d;
    }

    /** The raw MiniMessage string, without substituting placeholders. */
    public String raw(String key) {
        String v = own.getString(key);
        if (v == null) {
            v = defaults.getString(key, "<red>Missing message '" + key + "'");
        }
        return v;
    }

    public Component get(String key, Object... args) {
        return MiniMessage.miniMessage().deserialize(text(key, args));
    }

    /** The raw MiniMessage string with placeholders already substituted. */
    public String text(String key, Object... args) {
        // The prefix is substituted from its raw text before the caller's values, so it is not
        // escaped and may carry its own tags.
        String s = raw(key).replace("{prefix}", raw("prefix"));
        // args alternate names and values. For example, ("count", 5) replaces {count} with "5". An
        // odd trailing argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            // The value is interpolated into a MiniMessage string, so any
            // tags in it must be escaped or they would restyle the message.
            s = s.replace("{" + args[i] + "}", MiniMessage.miniMessage().escapeTags(String.valueOf(args[i + 1])));
        }
        return s;
    }
}
