// Stand-in for Paper's API: org.bukkit.persistence.PersistentDataHolder.
package org.bukkit.persistence;

import io.papermc.paper.persistence.PersistentDataViewHolder;
import org.jetbrains.annotations.NotNull;

public interface PersistentDataHolder extends PersistentDataViewHolder {
    @Override
    @NotNull PersistentDataContainer getPersistentDataContainer();
}
