// Stand-in of the Paper API: a map of configuration values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection getConfigurationSection(String path);
    Configuration getRoot();
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    long getLong(String path);
    List<?> getList(String path);
    List<Integer> getIntegerList(String path);
    List<String> getStringList(String path);
}
