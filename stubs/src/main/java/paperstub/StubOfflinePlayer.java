// Stand-in for a Paper offline player: a UUID and the last known name.
package paperstub;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class StubOfflinePlayer implements OfflinePlayer {

    private final StubServer server;
    private final UUID id;
    private final String name;

    StubOfflinePlayer(StubServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override public UUID getUniqueId() {
        return id;
    }

    @Override public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override public String getName() {
        return name;
    }

    @Override public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override public boolean isOp() {
        synchronized (server.ops) {
            return server.ops.contains(id);
        }
    }

    @Override public void setOp(boolean value) {
        synchronized (server.ops) {
            if (value) server.ops.add(id);
            else server.ops.remove(id);
        }
    }
}
