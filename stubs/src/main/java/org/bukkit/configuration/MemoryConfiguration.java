// Stand-in of the Paper API: a configuration held in memory; nested sections are instances of this class too.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Splits paths on a fixed '.' and has no defaults configuration or options, while Paper's lets the
 * separator be changed and falls back to defaults; nested sections share the root they were
 * created under.
 */
public class MemoryConfiguration implements Configuration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final MemoryConfiguration root;

    public MemoryConfiguration() { root = this; }

    private MemoryConfiguration(MemoryConfiguration root) { this.root = root; }

    @Override public Configuration getRoot() { return root; }

    @Override public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.getOrDefault(path, def);
        return values.get(path.substring(0, dot)) instanceof MemoryConfiguration s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value instanceof Map<?, ?> m ? section(m) : value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(values.get(head) instanceof MemoryConfiguration)) {
            if (value == null) return;
            values.put(head, new MemoryConfiguration(root));
        }
        ((MemoryConfiguration) values.get(head)).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            out.add(k);
            if (deep && v instanceof MemoryConfiguration s) for (String sub : s.getKeys(true)) out.add(k + "." + sub);
        });
        return out;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0L; }

    @Override public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : getList(path) == null ? List.of() : getList(path)) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof String s && s.trim().matches("-?\\d+")) out.add(Integer.valueOf(s.trim()));
        }
        return out;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : getList(path) == null ? List.of() : getList(path))
            if (o != null && !(o instanceof Map<?, ?>) && !(o instanceof List<?>)) out.add(String.valueOf(o));
        return out;
    }

    /** Replaces every value with the given map's; nested maps become sections, and a key without a value is left out. */
    protected void replace(Map<?, ?> map) {
        values.clear();
        map.forEach((k, v) -> {
            if (v != null) values.put(String.valueOf(k), v instanceof Map<?, ?> m ? section(m) : v);
        });
    }

    /** The values as plain nested maps. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof MemoryConfiguration s ? s.toMap() : v));
        return out;
    }

    private MemoryConfiguration section(Map<?, ?> map) {
        MemoryConfiguration s = new MemoryConfiguration(root);
        s.replace(map);
        return s;
    }
}
