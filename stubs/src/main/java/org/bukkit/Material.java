// Stand-in for Paper's API: org.bukkit.Material, with only the constants the plugin and the stand-in use.
package org.bukkit;

import java.util.Locale;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum Material {
    AIR(64), ANVIL(64), APPLE(64), ARROW(64), BARRIER(64), BELL(64), BLACK_STAINED_GLASS_PANE(64), BLUE_ICE(64),
    BOOK(64), BOW(1), BREAD(64), CHEST(64), CLOCK(64), COAL(64), COBBLESTONE(64), COMMAND_BLOCK(64), COMPARATOR(64),
    COMPASS(64), COOKED_BEEF(64), COOKED_PORKCHOP(64), CRAFTING_TABLE(64), DIAMOND(64), DIAMOND_AXE(1),
    DIAMOND_BLOCK(64), DIAMOND_BOOTS(1), DIAMOND_CHESTPLATE(1), DIAMOND_HELMET(1), DIAMOND_LEGGINGS(1),
    DIAMOND_PICKAXE(1), DIAMOND_SWORD(1), DIRT(64), ELYTRA(1), EMERALD(64), ENCHANTED_GOLDEN_APPLE(64),
    ENDER_CHEST(64), ENDER_EYE(64), ENDER_PEARL(16), END_STONE(64), EXPERIENCE_BOTTLE(64), FIREWORK_ROCKET(64),
    GLASS(64), GLISTERING_MELON_SLICE(64), GOLDEN_APPLE(64), GOLDEN_HELMET(1), GOLD_INGOT(64), GOLD_NUGGET(64),
    GRASS_BLOCK(64), GRAY_CONCRETE(64), GRAY_DYE(64), GRAY_STAINED_GLASS_PANE(64), HOPPER(64), IRON_AXE(1),
    IRON_BARS(64), IRON_BOOTS(1), IRON_CHESTPLATE(1), IRON_HELMET(1), IRON_INGOT(64), IRON_LEGGINGS(1),
    KNOWLEDGE_BOOK(1), LANTERN(64), LAVA_BUCKET(1), LEAD(64), LEATHER_BOOTS(1), LEATHER_CHESTPLATE(1),
    LEATHER_HELMET(1), LEATHER_LEGGINGS(1), LEVER(64), LIGHT_BLUE_CONCRETE(64), LIGHT_GRAY_CONCRETE(64),
    LIGHT_GRAY_STAINED_GLASS_PANE(64), LIME_CONCRETE(64), LIME_DYE(64), LIME_STAINED_GLASS_PANE(64), MILK_BUCKET(1),
    NAME_TAG(64), NETHERITE_BOOTS(1), NETHERITE_CHESTPLATE(1), NETHERITE_HELMET(1), NETHERITE_LEGGINGS(1),
    NETHERITE_SWORD(1), NETHERRACK(64), NETHER_STAR(64), NOTE_BLOCK(64), OAK_LOG(64), OAK_PLANKS(64), OAK_SIGN(16),
    ORANGE_CONCRETE(64), ORANGE_STAINED_GLASS_PANE(64), PAPER(64), PLAYER_HEAD(64), POTION(1), QUARTZ_BLOCK(64),
    REDSTONE(64), REDSTONE_LAMP(64), REDSTONE_TORCH(64), RED_CONCRETE(64), RED_DYE(64), RED_STAINED_GLASS_PANE(64),
    SCULK_SENSOR(64), SHIELD(1), SHULKER_BOX(1), SPECTRAL_ARROW(64), SPRUCE_LOG(64), SPYGLASS(1), STONE(64),
    STONE_BRICKS(64), STONE_SWORD(1), STRUCTURE_VOID(64), TNT_MINECART(1), TORCH(64), TOTEM_OF_UNDYING(1),
    WATER_BUCKET(1), WHEAT_SEEDS(64), WHITE_BED(1), WRITABLE_BOOK(1), WRITTEN_BOOK(16), YELLOW_CONCRETE(64),
    YELLOW_STAINED_GLASS_PANE(64);

    private final int maxStack;

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    /**
     * A leading minecraft: is stripped in any letter case and hyphens become underscores here,
     * whereas Bukkit removes all non-word characters, so hyphens vanish there.
     */
    public static @Nullable Material matchMaterial(@NotNull String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) {
            n = n.substring(10);
        }
        n = n.replaceAll("[\\s-]+", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only AIR counts as a non-item here, unlike Bukkit, where block-only materials also return
     * false.
     */
    public boolean isItem() {
        return this != AIR;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStack;
    }
}
