// Stand-in of the Paper API: a key "namespace:key", compared by value.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plugin's namespace, its name lower-cased. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** "ns:key", or "key" in the minecraft namespace; null when either part has other characters. */
    public static NamespacedKey fromString(String text) {
        int c = text.indexOf(':');
        String ns = c < 0 ? "minecraft" : text.substring(0, c), key = text.substring(c + 1);
        return ns.matches("[a-z0-9._-]+") && key.matches("[a-z0-9._/-]+") ? new NamespacedKey(ns, key) : null;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
