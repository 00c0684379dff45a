// Stand-in for Paper's API: org.bukkit.inventory.meta.ItemMeta.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();

    @Nullable Component displayName();

    void displayName(@Nullable Component displayName);

    boolean hasLore();

    @Nullable List<Component> lore();

    void lore(@Nullable List<? extends Component> lore);

    void addItemFlags(@NotNull ItemFlag... itemFlags);

    @NotNull Set<ItemFlag> getItemFlags();

    boolean hasItemFlag(@NotNull ItemFlag flag);

    boolean hasEnchantmentGlintOverride();

    @NotNull Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(@Nullable Boolean override);

    @NotNull ItemMeta clone();
}
