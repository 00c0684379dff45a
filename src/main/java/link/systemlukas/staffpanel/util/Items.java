package link.systemlukas.staffpanel.util;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Fluent {@link ItemStack} construction. Every item gets all item flags, and can be stamped with a tool id
 * in the PDC so the listener can recognise "our" items without comparing names. All text enters through a
 * {@link Component} — callers parse markup themselves.
 */
public final class Items {

    /** Persistent-data key marking a plugin-owned item; value is its tool id. */
    public static final NamespacedKey TOOL = NamespacedKey.fromString("staffpanel:tool");

    private Items() {
    }

    public static Builder of(Material material) {
        return new Builder(material);
    }

    public static ItemStack pane(Material material) {
        // The empty name replaces the material's default name, so filler panes show no label.
        return of(material).name(Component.empty()).build();
    }

    /** The tool id a stack carries, or {@code null} for anything else (including empty/typeless). */
    public static String toolOf(ItemStack item) {
        // Air and other meta-less stacks report no tool.
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(TOOL, PersistentDataType.STRING);
    }

    public static boolean isTool(ItemStack item) {
        return toolOf(item) != null;
    }

    public static final class Builder {

        private final ItemStack stack;
        private Component name;
        private final List<Component> lore = new ArrayList<>();
        private boolean glow;
        private String tool;
        private Color dye;
        private PlayerProfile profile;
        private OfflinePlayer owner;

        private Builder(Material material) {
            this.stack = new ItemStack(material);
        }

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        /**
         * Appends, so repeated lore and line calls accumulate in call order.
         */
        public Builder lore(List<Component> lines) {
            this.lore.addAll(lines);
            return this;
        }

        public Builder line(Component line) {
            this.lore.add(line);
            return this;
        }

        public Builder amount(int amount) {
            // Clamped to 1..64, e.g. 0 becomes 1 and 100 becomes 64.
            stack.setAmount(Math.max(1, Math.min(64, amount)));
            return this;
        }

        public Builder glow(boolean glow) {
            this.glow = glow;
            return this;
        }

        /** Stamps the stack with a tool id so listeners can recognise it. */
        public Builder tool(String id) {
            this.tool = id;
            return this;
        }

        public Builder dye(Color color) {
            this.dye = color;
            return this;
        }

        public Builder owner(OfflinePlayer player) {
            this.owner = player;
            return this;
        }

        public Builder profile(PlayerProfile profile) {
            this.profile = profile;
            return this;
        }

        public ItemStack build() {
            ItemMeta meta = stack.getItemMeta();
            if (name != null) {
                meta.displayName(name);
            }
            if (!lore.isEmpty()) {
                meta.lore(lore);
            }
            // Every flag is added to every item, hiding attributes, enchantments and similar
            // tooltip lines.
            meta.addItemFlags(ItemFlag.values());
            if (glow) {
                // Property-style override so the glint shows without needing a real enchant.
                meta.setEnchantmentGlintOverride(true);
            }
            if (tool != null) {
                // This is the value toolOf and isTool read back.
                meta.getPersistentDataContainer().set(TOOL, PersistentDataType.STRING, tool);
            }
            // The dye is silently dropped for items without leather meta.
            if (dye != null && meta instanceof LeatherArmorMeta leather) {
                leather.setColor(dye);
            }
            if (meta instanceof SkullMeta skull) {
                // A profile wins over an owner when both are set. Both are ignored for anything
                // that isn't a skull.
                if (profile != null) {
                    skull.setPlayerProfile(profile);
                } else if (owner != null) {
                    skull.setOwningPlayer(owner);
                }
            }
            // getItemMeta returns a copy, so nothing above takes effect until it is written back
            // here.
            stack.setItemMeta(meta);
            // Every build() call returns this same stack instance, not a fresh one.
            return stack;
        }
    }

    /** Profile carrying a base64 {@code textures} value, signed if a signature is given. */
    public static PlayerProfile texturedProfile(UUID id, String name, String value, String signature) {
        PlayerProfile p = Bukkit.createProfile(id, name);
        // A null signature yields an unsigned property.
        p.setProperty(signature == null ? new ProfileProperty("textures", value)
                : new ProfileProperty("textures", value, signature));
        return p;
    }
}
