// Stand-in for Paper's API: org.bukkit.persistence.PersistentDataType (primitive types only).
package org.bukkit.persistence;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike Paper's interface, this one has no toPrimitive or fromPrimitive, so each type here stores
 * its value as it is.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    @NotNull Class<P> getPrimitiveType();

    @NotNull Class<C> getComplexType();

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(@NotNull Class<P> type) {
            this.type = type;
        }

        @Override
        public @NotNull Class<P> getPrimitiveType() {
            return type;
        }

        @Override
        public @NotNull Class<P> getComplexType() {
            return type;
        }
    }
}
