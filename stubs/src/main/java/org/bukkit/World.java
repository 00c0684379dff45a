// Stand-in for Paper's API: org.bukkit.World.
package org.bukkit;

import java.util.List;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface World {
    @NotNull String getName();

    @NotNull Environment getEnvironment();

    int getHighestBlockYAt(int x, int z);

    @NotNull Chunk[] getLoadedChunks();

    int getChunkCount();

    int getEntityCount();

    int getTileEntityCount();

    int getPlayerCount();

    @NotNull List<Player> getPlayers();

    @NotNull Location getSpawnLocation();

    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
