// Stand-in for Paper's API: org.bukkit.persistence.PersistentDataContainer.
package org.bukkit.persistence;

import io.papermc.paper.persistence.PersistentDataContainerView;
import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

public interface PersistentDataContainer extends PersistentDataContainerView {
    <P, C> void set(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type, @NotNull C value);

    void remove(@NotNull NamespacedKey key);
}
