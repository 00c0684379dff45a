// Stand-in for Paper's API: org.bukkit.configuration.MemorySection, a tree of ordered maps addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String fullPath;

    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.fullPath = "";
    }

    protected MemorySection(@NotNull MemorySection parent, @NotNull String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    @Override
    public @NotNull Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String k : s.getKeys(true)) {
                    out.add(e.getKey() + "." + k);
                }
            }
        }
        return out;
    }

    /** The value at path in this tree only, without defaults. */
    private Object raw(String path) {
        MemorySection s = this;
        int i;
        while ((i = path.indexOf('.')) >= 0) {
            if (!(s.map.get(path.substring(0, i)) instanceof MemorySection next)) {
                return null;
            }
            s = next;
            path = path.substring(i + 1);
        }
        return s.map.get(path);
    }

    private Object defaultValue(String path) {
        Configuration d = root.getDefaults();
        return d == null ? null : d.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public boolean contains(@NotNull String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(@NotNull String path) {
        return raw(path) != null;
    }

    @Override
    public @Nullable Object get(@NotNull String path) {
        if (path.isEmpty()) {
            return this;
        }
        Object v = raw(path);
        return v != null ? v : defaultValue(path);
    }

    @Override
    public @Nullable Object get(@NotNull String path, @Nullable Object def) {
        // An empty path gives def here, whereas Bukkit's get returns the section itself for it.
        Object v = raw(path);
        return v != null ? v : def;
    }

    @Override
    public void set(@NotNull String path, @Nullable Object value) {
        MemorySection s = this;
        int i;
        while ((i = path.indexOf('.')) >= 0) {
            String head = path.substring(0, i);
            Object next = s.map.get(head);
            if (!(next instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                next = new MemorySection(s, head);
                s.map.put(head, next);
            }
            s = (MemorySection) next;
            path = path.substring(i + 1);
        }
        if (value == null) {
            s.map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection child = new MemorySection(s, path);
            s.map.put(path, child);
            child.putAll(m);
        } else {
            s.map.put(path, value);
        }
    }

    /** Copies a parsed map in, turning nested maps into sections. */
    protected void putAll(Map<?, ?> m) {
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> sub) {
                MemorySection child = new MemorySection(this, key);
                map.put(key, child);
                child.putAll(sub);
            } else if (e.getValue() != null) {
                map.put(key, e.getValue());
            }
        }
    }

    /** This section as plain nested maps, for dumping. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }

    @Override
    public @NotNull ConfigurationSection createSection(@NotNull String path) {
        set(path, new LinkedHashMap<>());
        return (ConfigurationSection) raw(path);
    }

    @Override
    public @Nullable String getString(@NotNull String path) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? null : v.toString();
    }

    @Override
    public @Nullable String getString(@NotNull String path, @Nullable String def) {
        Object v = raw(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    /**
     * Numeric strings parse here, so getInt on "12" gives 12, whereas Bukkit's number getters
     * return the default for any value that is not a Number.
     */
    private static Number number(Object v) {
        if (v instanceof Number n) {
            return n;
        }
        if (v instanceof String s) {
            try {
                return Double.valueOf(s.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    @Override
    public int getInt(@NotNull String path) {
        Number n = number(get(path));
        return n == null ? 0 : n.intValue();
    }

    @Override
    public int getInt(@NotNull String path, int def) {
        Number n = number(raw(path));
        return n == null ? def : n.intValue();
    }

    @Override
    public long getLong(@NotNull String path) {
        Number n = number(get(path));
        return n == null ? 0L : n.longValue();
    }

    @Override
    public long getLong(@NotNull String path, long def) {
        Number n = number(raw(path));
        return n == null ? def : n.longValue();
    }

    @Override
    public boolean getBoolean(@NotNull String path) {
        return get(path) instanceof Boolean b && b;
    }

    @Override
    public boolean getBoolean(@NotNull String path, boolean def) {
        return raw(path) instanceof Boolean b ? b : def;
    }

    @Override
    public @Nullable List<?> getList(@NotNull String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public @NotNull List<String> getStringList(@NotNull String path) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) {
            for (Object o : l) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public @NotNull List<Integer> getIntegerList(@NotNull String path) {
        List<Integer> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) {
            for (Object o : l) {
                Number n = number(o);
                if (n != null) {
                    out.add(n.intValue());
                }
            }
        }
        return out;
    }

    @Override
    public @NotNull List<Map<?, ?>> getMapList(@NotNull String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) {
            for (Object o : l) {
                if (o instanceof Map<?, ?> m) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    @Override
    public @Nullable ConfigurationSection getConfigurationSection(@NotNull String path) {
        Object v = raw(path);
        if (v != null) {
            return v instanceof ConfigurationSection s ? s : null;
        }
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(@NotNull String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
