// Stand-in for the Paper server: the PersistentDataContainer implementation of the stand-in (primitive values).
package paperstub.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StubDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type, @NotNull C value) {
        // Casts the value to the primitive type instead of calling type.toPrimitive as Paper does.
        // A type whose complex and primitive classes differ, such as BOOLEAN, therefore fails
        // here.
        values.put(key, type.getPrimitiveType().cast(value));
    }

    @Override
    public void remove(@NotNull NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public <P, C> boolean has(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public boolean has(@NotNull NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> @Nullable C get(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag for " + key + " is not a " + type.getPrimitiveType().getSimpleName());
        }
        // Likewise casts to the complex type instead of calling type.fromPrimitive as Paper does.
        return type.getComplexType().cast(v);
    }

    @Override
    public @NotNull Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    StubDataContainer copy() {
        StubDataContainer c = new StubDataContainer();
        c.values.putAll(values);
        return c;
    }

    /**
     * Writes only String, Integer, Long, Double and Byte values in its own layout, whereas Paper
     * stores containers as NBT, which covers every primitive type.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            out.writeUTF(e.getKey().toString());
            Object v = e.getValue();
            if (v instanceof String s) {
                out.writeByte('S');
                out.writeUTF(s);
            } else if (v instanceof Integer i) {
                out.writeByte('I');
                out.writeInt(i);
            } else if (v instanceof Long l) {
                out.writeByte('L');
                out.writeLong(l);
            } else if (v instanceof Double d) {
                out.writeByte('D');
                out.writeDouble(d);
            } else {
                out.writeByte('B');
                out.writeByte((Byte) v);
            }
        }
    }

    void read(DataInputStream in) throws IOException {
        for (int n = in.readInt(); n > 0; n--) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            Object v = switch (in.readByte()) {
                case 'S' -> in.readUTF();
                case 'I' -> in.readInt();
                case 'L' -> in.readLong();
                case 'D' -> in.readDouble();
                default -> in.readByte();
            };
            values.put(key, v);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
