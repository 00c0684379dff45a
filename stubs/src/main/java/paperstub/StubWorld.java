// Stand-in for a Paper world: flat (highest block y 64), spawn 0,64,0, chunks loaded by the console's `entities`.
package paperstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class StubWorld implements World {

    private static final BlockState TILE = new BlockState() {};
    private final StubServer server;
    private final String name;
    private final Environment env;
    private final Map<Long, StubChunk> chunks = new ConcurrentHashMap<>();

    StubWorld(StubServer server, String name, Environment env) {
        this.server = server;
        this.name = name;
        this.env = env;
    }

    /** Loads (or reloads) a chunk holding that many entities and tile entities. */
    void load(int x, int z, int entities, int tiles) {
        Entity[] es = new Entity[entities];
        for (int i = 0; i < entities; i++) es[i] = new StubItem(server, new ItemStack(Material.COBBLESTONE), new Location(this, x * 16 + 8, 65, z * 16 + 8));
        BlockState[] ts = new BlockState[tiles];
        Arrays.fill(ts, TILE);
        chunks.put(((long) x << 32) ^ (z & 0xffffffffL), new StubChunk(x, z, es, ts));
    }

    private final class StubChunk implements Chunk {
        final int x, z;
        final Entity[] entities;
        final BlockState[] tiles;

        StubChunk(int x, int z, Entity[] entities, BlockState[] tiles) {
            this.x = x;
            this.z = z;
            this.entities = entities;
            this.tiles = tiles;
        }

        @Override public int getX() {
            return x;
        }

        @Override public int getZ() {
            return z;
        }

        @Override public World getWorld() {
            return StubWorld.this;
        }

        @Override public Entity[] getEntities() {
            return entities.clone();
        }

        @Override public BlockState[] getTileEntities(boolean useSnapshot) {
            // Ignores useSnapshot and always returns copies of the same arrays of shared states.
            // Paper gives live states when useSnapshot is false.
            return tiles.clone();
        }
    }

    @Override public String getName() {
        return name;
    }

    @Override public Environment getEnvironment() {
        return env;
    }

    @Override public int getHighestBlockYAt(int x, int z) {
        // Always 64 here, whereas Paper reads the height from the chunk's heightmap at that
        // column.
        return 64;
    }

    @Override public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    @Override public int getChunkCount() {
        return chunks.size();
    }

    @Override public int getEntityCount() {
        return chunks.values().stream().mapToInt(c -> c.entities.length).sum();
    }

    @Override public int getTileEntityCount() {
        return chunks.values().stream().mapToInt(c -> c.tiles.length).sum();
    }

    @Override public int getPlayerCount() {
        return getPlayers().size();
    }

    @Override public List<Player> getPlayers() {
        List<Player> in = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) in.add(p);
        return in;
    }

    @Override public Location getSpawnLocation() {
        // Always 0,64,0 here, whereas Paper returns the spawn point the world has stored.
        return new Location(this, 0, 64, 0);
    }
}
