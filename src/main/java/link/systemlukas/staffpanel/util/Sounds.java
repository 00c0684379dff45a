/*
 * Plays Adventure sounds named by string keys to a single player, with constants for the default
 * keys and three shortcuts that fix volume and pitch.
 */
package link.systemlukas.staffpanel.util;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.entity.Player;

/**
 * Keys are strings so they can come from config; an invalid key is silently ignored.
 */
public final class Sounds {

    public static final String CLICK = "ui.button.click";
    public static final String OPEN = "block.ender_chest.open";
    public static final String CLOSE = "block.ender_chest.close";
    public static final String OK = "block.note_block.chime";
    public static final String DENIED = "entity.villager.no";
    public static final String ALERT = "block.note_block.bell";
    public static final String PAGE = "item.book.page_turn";
    public static final String PUNISH = "entity.iron_golem.hurt";
    public static final String FREEZE = "block.glass.break";
    public static final String TICK = "block.note_block.hat";

    private Sounds() {
    }

    public static void play(Player player, String key, float volume, float pitch) {
        // null, an empty string or "none" mean no sound, so config can switch a sound off.
        if (key == null || key.isEmpty() || "none".equals(key)) {
            return;
        }
        try {
            // A key without a namespace resolves to minecraft; the PLAYER source means the
            // client's player volume slider applies.
            player.playSound(Sound.sound(Key.key(key), Sound.Source.PLAYER, volume, pitch));
        } catch (InvalidKeyException ignored) {
            // A mistyped config key must never take an action down with it.
        }
    }

    public static void click(Player player) {
        play(player, CLICK, 0.6f, 1.3f);
    }

    public static void ok(Player player) {
        play(player, OK, 0.8f, 1.2f);
    }

    public static void denied(Player player) {
        play(player, DENIED, 0.7f, 1.0f);
    }
}
