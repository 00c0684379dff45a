// Stand-in for Paper's console sender: an operator whose messages print as "[console] text".
package paperstub;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.Permission;

final class StubConsole implements ConsoleCommandSender {

    private final StubServer server;

    StubConsole(StubServer server) {
        this.server = server;
    }

    @Override public void sendMessage(Identity source, Component message, MessageType type) {
        server.print("[console]", message);
    }

    @Override public Server getServer() {
        return server;
    }

    @Override public String getName() {
        return "CONSOLE";
    }

    @Override public boolean isOp() {
        return true;
    }

    /**
     * Changing op status is ignored here; Bukkit's console instead throws
     * UnsupportedOperationException.
     */
    @Override public void setOp(boolean value) {
    }

    @Override public boolean hasPermission(String name) {
        return server.pm.has(true, null, name);
    }

    @Override public boolean hasPermission(Permission perm) {
        return hasPermission(perm.getName());
    }
}
