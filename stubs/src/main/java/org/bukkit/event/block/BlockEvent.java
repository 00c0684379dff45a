// Stand-in for Paper's API: org.bukkit.event.block.BlockEvent (the stand-in has no blocks).
package org.bukkit.event.block;

import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    protected BlockEvent() {
    }
}
