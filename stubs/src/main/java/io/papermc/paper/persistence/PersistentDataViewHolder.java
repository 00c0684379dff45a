// Stand-in for Paper's API: io.papermc.paper.persistence.PersistentDataViewHolder.
package io.papermc.paper.persistence;

import org.jetbrains.annotations.NotNull;

public interface PersistentDataViewHolder {
    @NotNull PersistentDataContainerView getPersistentDataContainer();
}
