// Stand-in for a Paper player: state the plugin reads and sets, and everything it receives printed as "[Name] ...".
package paperstub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

final class StubPlayer extends StubEntity implements Player {

    final String name;
    final InetAddress ip;
    final StubPlayerInventory inventory = new StubPlayerInventory(this);
    final StubInventory ender = new StubInventory(this, 27, Component.text("Ender Chest"));
    private final StubView crafting = new StubView(this, new StubInventory(this, 5, Component.text("Crafting")));
    volatile StubView view;
    private StubView closing;
    volatile GameMode mode = GameMode.SURVIVAL;
    volatile double health = 20;
    volatile int food = 20;
    volatile float saturation = 5;
    volatile boolean allowFlight, flying, sneaking;
    volatile Location compass;
    volatile Entity spectating;
    volatile ItemStack cursor;
    /** Players hidden from this one, with the plugins that hid them. */
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();

    StubPlayer(StubServer server, String name, InetAddress ip, StubPlayer prev) {
        super(server, StubServer.uuidOf(name), new Location(server.getWorld("world"), 0, 64, 0));
        this.name = name;
        this.ip = ip;
        compass = getLocation();
        if (prev != null) {
            loc = prev.loc;
            mode = prev.mode;
            health = prev.health;
            food = prev.food;
            saturation = prev.saturation;
            allowFlight = prev.allowFlight;
            flying = prev.flying;
            invulnerable = prev.invulnerable;
            System.arraycopy(prev.inventory.items, 0, inventory.items, 0, inventory.items.length);
            System.arraycopy(prev.ender.items, 0, ender.items, 0, ender.items.length);
            inventory.held = prev.inventory.held;
        }
    }

    // ---- what the player receives ----

    @Override public void sendMessage(Identity source, Component message, MessageType type) {
        server.print("[" + name + "]", message);
    }

    @Override public void sendActionBar(Component message) {
        server.print("[" + name + " actionbar]", message);
    }

    @Override public void showTitle(Title title) {
        server.print("[" + name + " title] " + StubServer.plain(title.title()) + " | " + StubServer.plain(title.subtitle()));
    }

    @Override public void playSound(Sound sound) {
        server.print("[" + name + " sound] " + sound.name().asString());
    }

    /**
     * The position is ignored and the sound is only printed, whereas Paper plays it at those
     * coordinates.
     */
    @Override public void playSound(Sound sound, double x, double y, double z) {
        playSound(sound);
    }

    /**
     * The emitter is ignored and the sound is only printed, whereas Paper plays it from the
     * emitter.
     */
    @Override public void playSound(Sound sound, Sound.Emitter emitter) {
        playSound(sound);
    }

    @Override public void kick(Component message) {
        server.print("[" + name + " kicked]", message == null ? Component.empty() : message);
        if (server.isMain()) server.quit(this);
        else server.later(() -> server.quit(this));
    }

    @Override public void kick() {
        kick(Component.text("Kicked by an operator."));
    }

    // ---- identity, permissions ----

    @Override public String getName() {
        return name;
    }

    @Override public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    @Override public Player getPlayer() {
        return isOnline() ? this : null;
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

    @Override public boolean hasPermission(String node) {
        Map<String, Boolean> g;
        synchronized (server.grants) {
            g = server.grants.get(id);
        }
        return server.pm.has(isOp(), g, node);
    }

    /**
     * Always 0 in this stub; Paper reports the player's measured connection latency.
     */
    @Override public int getPing() {
        return 0;
    }

    @Override public InetSocketAddress getAddress() {
        // The port is fixed here rather than being the client's real remote port.
        return new InetSocketAddress(ip, 50000);
    }

    // ---- state ----

    @Override public boolean isSneaking() {
        return sneaking;
    }

    @Override public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override public void setCompassTarget(Location l) {
        compass = l.clone();
    }

    @Override public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override public boolean isFlying() {
        return flying;
    }

    @Override public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override public GameMode getGameMode() {
        return mode;
    }

    @Override public void setGameMode(GameMode m) {
        mode = m;
        boolean fly = m == GameMode.CREATIVE || m == GameMode.SPECTATOR;
        allowFlight = fly;
        flying = m == GameMode.SPECTATOR || (fly && flying);
        if (m != GameMode.SPECTATOR) spectating = null;
    }

    @Override public void setHealth(double h) {
        if (h < 0 || h > 20) throw new IllegalArgumentException("Health value (" + h + ") must be between 0 and 20.0");
        health = h;
    }

    @Override public double getHealth() {
        return health;
    }

    /**
     * Only max health is answered, always as 20, and every other attribute gives null, whereas a
     * real player has many attributes that hold their current values.
     */
    @Override public AttributeInstance getAttribute(Attribute attribute) {
        if (attribute != Attribute.GENERIC_MAX_HEALTH) return null;
        return new AttributeInstance() {
            @Override public Attribute getAttribute() {
                return attribute;
            }

            @Override public double getValue() {
                return 20;
            }
        };
    }

    @Override public int getFoodLevel() {
        return food;
    }

    @Override public void setFoodLevel(int value) {
        food = value;
    }

    @Override public float getSaturation() {
        return saturation;
    }

    @Override public void setSaturation(float value) {
        saturation = value;
    }

    @Override public void setSpectatorTarget(Entity entity) {
        spectating = entity;
    }

    @Override public Entity getSpectatorTarget() {
        return spectating;
    }

    /**
     * Does nothing here; Paper resends the whole inventory to the client.
     */
    @Override public void updateInventory() {
    }

    // ---- visibility ----

    @Override public void hidePlayer(Plugin plugin, Player player) {
        synchronized (hidden) {
            hidden.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(plugin);
        }
    }

    @Override public void showPlayer(Plugin plugin, Player player) {
        synchronized (hidden) {
            Set<Plugin> by = hidden.get(player.getUniqueId());
            if (by != null && by.remove(plugin) && by.isEmpty()) hidden.remove(player.getUniqueId());
        }
    }

    @Override public boolean canSee(Player player) {
        synchronized (hidden) {
            return !hidden.containsKey(player.getUniqueId());
        }
    }

    // ---- inventories ----

    @Override public PlayerInventory getInventory() {
        return inventory;
    }

    @Override public Inventory getEnderChest() {
        return ender;
    }

    @Override public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override public void setItemOnCursor(ItemStack item) {
        cursor = StubInventory.empty(item) ? null : item.clone();
    }

    @Override public InventoryView openInventory(Inventory inv) {
        if (view != null) closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        StubView v = new StubView(this, (StubInventory) inv);
        v.top.viewers.add(this);
        view = v;
        return v;
    }

    @Override public InventoryView getOpenInventory() {
        StubView v = view;
        return v == null ? crafting : v;
    }

    @Override public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLAYER);
    }

    @Override public void closeInventory(InventoryCloseEvent.Reason reason) {
        StubView v = view;
        if (v == null || v == closing) return;
        closing = v;
        try {
            server.pm.callEvent(new InventoryCloseEvent(v, reason));
        } finally {
            closing = null;
        }
        v.top.viewers.remove(this);
        if (view == v) view = null;
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
    }
}
