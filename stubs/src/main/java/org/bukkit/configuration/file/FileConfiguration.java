// Stand-in for the Paper API: values are read from nested maps, a dotted path reaching into sections.
package org.bukkit.configuration.file;

import java.util.Map;

public abstract class FileConfiguration {

    protected Map<?, ?> root = Map.of();

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(key);
        }
        return value;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Integer value ? value : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }
}
