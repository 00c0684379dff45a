// Stand-in for Paper's API: io.papermc.paper.persistence.PersistentDataContainerView.
package io.papermc.paper.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PersistentDataContainerView {
    <P, C> boolean has(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type);

    boolean has(@NotNull NamespacedKey key);

    <P, C> @Nullable C get(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type);

    @NotNull Set<NamespacedKey> getKeys();

    boolean isEmpty();
}
