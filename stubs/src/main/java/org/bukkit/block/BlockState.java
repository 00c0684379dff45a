// Stand-in for Paper's API: org.bukkit.block.BlockState (a tile entity; no members used).
package org.bukkit.block;

public interface BlockState {
}
