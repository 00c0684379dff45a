// Stand-in for Paper's API: org.bukkit.event.server.ServerEvent.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
    public ServerEvent() {
    }

    public ServerEvent(boolean isAsync) {
        super(isAsync);
    }
}
