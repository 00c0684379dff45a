// Stand-in for Paper's API: org.bukkit.entity.Item (a dropped item).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public interface Item extends Entity {
    @NotNull ItemStack getItemStack();
}
