// Stand-in for Paper's API: org.bukkit.Chunk.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

public interface Chunk {
    int getX();

    int getZ();

    @NotNull World getWorld();

    @NotNull Entity[] getEntities();

    @NotNull BlockState[] getTileEntities(boolean useSnapshot);
}
