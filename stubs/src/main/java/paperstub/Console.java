// Stand-in for the server console: the line commands of shared/stubs.md, each run on the main thread.
package paperstub;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.GameMode;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

final class Console {

    private static final String USAGE = "[console] Unknown line. Lines: join <name> [ip], quit, op, deop, perm <name> <node> [true|false], "
            + "/<command>, as <name> /<command>, chat <name> <text>, tab <name> /<partial>, show, click <name> <slot> [left|right|shift_left|shift_right], "
            + "close, cursor/give <name> <material> [amount], hold <name> <slot>, use <name> [player], sneak <name> on|off, "
            + "move <name> <x> <y> <z> [world], break, place, drop, swap, pickup <name> <material>, attack <name> <player>, inv, "
            + "entities <world> <cx> <cz> <entities> <tiles>, ping, papi <name> <text>, wait <ticks>, stop";

    private final StubServer server;

    Console(StubServer server) {
        this.server = server;
    }

    /** Thrown for a line that cannot run; its message is printed. */
    private static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message, null, false, false);
        }
    }

    void run(String line) {
        if (line.isEmpty()) return;
        String[] a = line.split(" +");
        try {
            switch (a[0]) {
                case "join" -> join(a);
                case "chat" -> chat(player(a[1]), rest(line, 2));
                case "ping" -> ping();
                case "wait" -> server.waitTicks(Long.parseLong(a[1]));
                case "stop" -> server.shutdown();
                default -> server.onMain(() -> {
                    try {
                        exec(a, line);
                    } catch (Refused e) {
                        server.print("[console] " + e.getMessage());
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                        server.print(USAGE);
                    } catch (IllegalArgumentException e) {
                        server.print("[console] " + e.getMessage());
                    }
                });
            }
        } catch (Refused e) {
            server.print("[console] " + e.getMessage());
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            server.print(USAGE);
        }
    }

    /** The text after the first n words. */
    private static String rest(String line, int n) {
        String s = line;
        for (int i = 0; i < n; i++) {
            int sp = s.indexOf(' ');
            if (sp < 0) throw new ArrayIndexOutOfBoundsException();
            s = s.substring(sp + 1).stripLeading();
        }
        return s;
    }

    private StubPlayer player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new Refused(name + " is not online");
        return (StubPlayer) p;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new Refused("Unknown material " + name);
        return m;
    }

    private void outcome(String verb, String name, boolean cancelled) {
        server.print("[console] " + verb + " " + name + ": " + (cancelled ? "cancelled" : "done"));
    }

    private boolean call(Event e) {
        server.pm.callEvent(e);
        return e instanceof Cancellable c && c.isCancelled();
    }

    // ---- connections ----

    private void join(String[] a) {
        String name = a[1];
        InetAddress ip;
        try {
            ip = InetAddress.getByName(a.length > 2 ? a[2] : "127.0.0.1");
        } catch (UnknownHostException e) {
            throw new Refused("Bad address " + a[2]);
        }
        // A name that is already online is refused here, while the real server lets the new login
        // through and kicks the older session.
        if (server.getPlayerExact(name) != null) throw new Refused(name + " is already online");
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, ip, StubServer.uuidOf(name));
        server.fire(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            server.print("[" + name + " kicked]", pre.kickMessage());
            return;
        }
        server.onMain(() -> {
            StubPlayer prev;
            synchronized (server.online) {
                prev = server.known.get(pre.getUniqueId());
            }
            StubPlayer p = new StubPlayer(server, name, ip, prev);
            // No ban list, whitelist or player-limit check comes before this event, unlike the
            // real server, which can deny the login for those reasons.
            PlayerLoginEvent login = new PlayerLoginEvent(p, ip);
            server.pm.callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                server.print("[" + name + " kicked]", login.kickMessage());
                return;
            }
            synchronized (server.online) {
                server.online.put(p.id, p);
                server.known.put(p.id, p);
            }
            PlayerJoinEvent join = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
            server.pm.callEvent(join);
            if (join.joinMessage() != null) for (Player o : server.getOnlinePlayers()) o.sendMessage(join.joinMessage());
        });
    }

    /** The player leaves (main thread). */
    void quit(StubPlayer p) {
        if (!p.isOnline()) return;
        p.closeInventory(org.bukkit.event.inventory.InventoryCloseEvent.Reason.DISCONNECT);
        PlayerQuitEvent quit = new PlayerQuitEvent(p, Component.text(p.name + " left the game", NamedTextColor.YELLOW));
        server.pm.callEvent(quit);
        synchronized (server.online) {
            server.online.remove(p.id);
        }
        p.scheduler.retire();
        if (quit.quitMessage() != null) for (Player o : server.getOnlinePlayers()) o.sendMessage(quit.quitMessage());
    }

    private void chat(StubPlayer p, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
        AsyncChatEvent e = new AsyncChatEvent(p, viewers, Component.text(text));
        server.fire(e);
        if (e.isCancelled()) return;
        // The line is only the name, a space and the message, and the event's renderer is never
        // asked; on Paper each viewer gets the output of the event's chat renderer.
        Component line = Component.text(p.name + " ").append(e.message());
        for (Audience v : e.viewers()) v.sendMessage(line);
    }

    private void ping() {
        List<PaperServerListPingEvent.ListedPlayerInfo> listed = new ArrayList<>();
        // Every online player is listed, while the real server puts at most 12 players, in random
        // order, in the ping's sample.
        for (Player p : server.getOnlinePlayers()) listed.add(new PaperServerListPingEvent.ListedPlayerInfo(p.getName(), p.getUniqueId()));
        PaperServerListPingEvent e = new PaperServerListPingEvent(Component.text("A Minecraft Server"), listed.size(), server.getMaxPlayers(), listed);
        server.fire(e);
        if (e.isCancelled()) {
            server.print("[ping] cancelled");
            return;
        }
        List<String> names = new ArrayList<>();
        for (PaperServerListPingEvent.ListedPlayerInfo i : e.getListedPlayers()) names.add(i.name());
        server.print("[ping] motd: " + StubServer.plain(e.motd()) + " | players: " + e.getNumPlayers() + "/" + e.getMaxPlayers()
                + " | listed: " + String.join(", ", names));
    }

    // ---- the rest, on the main thread ----

    private void exec(String[] a, String line) {
        if (line.startsWith("/")) {
            dispatch(server.console, line.substring(1));
            return;
        }
        switch (a[0]) {
            case "quit" -> quit(player(a[1]));
            case "op", "deop" -> {
                new StubOfflinePlayer(server, StubServer.uuidOf(a[1]), a[1]).setOp(a[0].equals("op"));
                server.print("[console] " + (a[0].equals("op") ? "Made " + a[1] + " a server operator" : "Made " + a[1] + " no longer a server operator"));
            }
            case "perm" -> {
                boolean v = a.length < 4 || Boolean.parseBoolean(a[3]);
                synchronized (server.grants) {
                    server.grants.computeIfAbsent(StubServer.uuidOf(a[1]), k -> new java.util.HashMap<>()).put(a[2].toLowerCase(), v);
                }
                server.print("[console] " + a[1] + " " + a[2] + " = " + v);
            }
            case "as" -> {
                StubPlayer p = player(a[1]);
                String cmd = rest(line, 2);
                if (!cmd.startsWith("/")) throw new ArrayIndexOutOfBoundsException();
                PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, cmd);
                if (call(e)) return;
                String msg = e.getMessage();
                dispatch(p, msg.startsWith("/") ? msg.substring(1) : msg);
            }
            case "tab" -> tab(player(a[1]), rest(line, 2));
            case "show" -> show(player(a[1]));
            case "click" -> click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? a[3] : "left");
            case "close" -> player(a[1]).closeInventory();
            case "cursor" -> player(a[1]).setItemOnCursor(new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "give" -> player(a[1]).inventory.addItem(new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "hold" -> player(a[1]).inventory.setHeldItemSlot(Integer.parseInt(a[2]));
            case "use" -> use(player(a[1]), a.length > 2 ? player(a[2]) : null);
            case "sneak" -> player(a[1]).sneaking = a[2].equals("on");
            case "move" -> move(player(a[1]), a);
            // No block is taken away or set either way; only whether the event was cancelled is
            // printed.
            case "break" -> outcome("break", a[1], call(new BlockBreakEvent(player(a[1]))));
            case "place" -> outcome("place", a[1], call(new BlockPlaceEvent(player(a[1]))));
            case "drop" -> drop(player(a[1]));
            case "swap" -> {
                StubPlayer p = player(a[1]);
                boolean c = call(new PlayerSwapHandItemsEvent(p));
                if (!c) {
                    // The two slots are swapped directly, so items a listener sets on the event
                    // are not used; on Paper the event's main-hand and off-hand items become the
                    // result.
                    ItemStack main = p.inventory.items[p.inventory.held];
                    p.inventory.items[p.inventory.held] = p.inventory.items[40];
                    p.inventory.items[40] = main;
                }
                outcome("swap", a[1], c);
            }
            case "pickup" -> {
                StubPlayer p = player(a[1]);
                StubItem item = new StubItem(server, new ItemStack(material(a[2])), p.getLocation());
                boolean c = call(new EntityPickupItemEvent(p, item));
                if (!c) p.inventory.addItem(item.getItemStack());
                outcome("pickup", a[1], c);
            }
            case "attack" -> {
                StubPlayer p = player(a[1]), t = player(a[2]);
                EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(p, t, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 2.0);
                boolean c = call(e);
                // Damage is a fixed 2.0 with no armour reduction, and health may reach zero
                // without the death event the real server would fire.
                if (!c && !t.invulnerable && (t.mode == GameMode.SURVIVAL || t.mode == GameMode.ADVENTURE))
                    t.health = Math.max(0, t.health - e.getDamage());
                outcome("attack", a[1], c);
            }
            case "inv" -> inv(player(a[1]));
            case "entities" -> {
                StubWorld w = (StubWorld) server.getWorld(a[1]);
                if (w == null) throw new Refused("Unknown world " + a[1]);
                w.load(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5]));
                server.print("[console] loaded chunk " + a[2] + "," + a[3] + " in " + a[1] + " with " + a[4] + " entities and " + a[5] + " tile entities");
            }
            case "papi" -> {
                if (server.pm.getPlugin("PlaceholderAPI") == null) throw new Refused("PlaceholderAPI is not running (start with --placeholderapi)");
                Player p = server.getPlayerExact(a[1]);
                OfflinePlayer who = p != null ? p : server.getOfflinePlayer(StubServer.uuidOf(a[1]));
                server.print("[papi] " + PlaceholderAPI.setPlaceholders(who, rest(line, 2)));
            }
            default -> server.print(USAGE);
        }
    }

    // ---- commands ----

    private PluginCommand find(String label) {
        String low = label.toLowerCase();
        // Any namespace before a colon is simply dropped, so a prefixed label can match another
        // plugin's command; the real command map resolves such a label only to the named plugin's
        // command.
        String l = low.substring(low.indexOf(':') + 1);
        for (Plugin p : server.pm.enabled()) {
            for (Map.Entry<String, Map<String, Object>> c : server.pm.descriptions.get(p).getCommands().entrySet()) {
                Object aliases = c.getValue() == null ? null : c.getValue().get("aliases");
                boolean alias = aliases instanceof List<?> list ? list.stream().anyMatch(x -> l.equalsIgnoreCase(String.valueOf(x)))
                        : aliases != null && l.equalsIgnoreCase(String.valueOf(aliases));
                if (c.getKey().equalsIgnoreCase(l) || alias) return ((JavaPlugin) p).getCommand(c.getKey());
            }
        }
        return null;
    }

    private Map<String, Object> info(PluginCommand cmd) {
        Map<String, Object> m = server.pm.descriptions.get(cmd.getPlugin()).getCommands().get(cmd.getName());
        return m == null ? Map.of() : m;
    }

    private boolean allowed(CommandSender s, PluginCommand cmd) {
        Object perm = info(cmd).get("permission");
        if (perm == null) return true;
        for (String node : String.valueOf(perm).split(";")) if (s.hasPermission(node)) return true;
        return false;
    }

    void dispatch(CommandSender s, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand cmd = find(label);
        if (cmd == null) {
            s.sendMessage(Component.text("Unknown or incomplete command, see below for error", NamedTextColor.RED));
            return;
        }
        if (!allowed(s, cmd)) {
            s.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.", NamedTextColor.RED));
            return;
        }
        try {
            if (!cmd.getExecutor().onCommand(s, cmd, label, args)) {
                Object usage = info(cmd).get("usage");
                if (usage != null) for (String u : String.valueOf(usage).replace("<command>", label).split("\n")) s.sendMessage(Component.text(u));
            }
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + cmd.getPlugin().getName(), e);
            s.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
        }
    }

    private void tab(StubPlayer p, String partial) {
        if (!partial.startsWith("/")) throw new ArrayIndexOutOfBoundsException();
        String body = partial.substring(1);
        List<String> out = new ArrayList<>();
        int sp = body.indexOf(' ');
        if (sp < 0) {
            for (Plugin pl : server.pm.enabled())
                for (String c : server.pm.descriptions.get(pl).getCommands().keySet()) {
                    PluginCommand cmd = ((JavaPlugin) pl).getCommand(c);
                    if (c.startsWith(body.toLowerCase()) && allowed(p, cmd)) out.add(c);
                }
        } else {
            String label = body.substring(0, sp);
            String[] args = body.substring(sp + 1).split(" ", -1);
            PluginCommand cmd = find(label);
            if (cmd != null && allowed(p, cmd)) {
                TabCompleter tc = cmd.getTabCompleter() != null ? cmd.getTabCompleter()
                        : cmd.getExecutor() instanceof TabCompleter t ? t : null;
                List<String> r = null;
                try {
                    if (tc != null) r = tc.onTabComplete(p, cmd, label, args);
                } catch (Throwable e) {
                    server.getLogger().log(Level.SEVERE, "Exception when " + p.name + " attempted to tab complete " + body, e);
                }
                if (r == null) {
                    String last = args[args.length - 1].toLowerCase();
                    r = new ArrayList<>();
                    // Names stay in the order of getOnlinePlayers, while Bukkit's default
                    // completion sorts them case-insensitively.
                    for (Player o : server.getOnlinePlayers())
                        if (p.canSee(o) && o.getName().toLowerCase().startsWith(last)) r.add(o.getName());
                }
                out.addAll(r);
            }
        }
        server.print("[" + p.name + " tab] " + String.join(", ", out));
    }

    // ---- inventories ----

    /** "<MATERIAL> x<amount>[ *] <name>[ | <lore line>]..." */
    static String describe(ItemStack it) {
        StringBuilder b = new StringBuilder(it.getType().name()).append(" x").append(it.getAmount());
        ItemMeta m = it.getItemMeta();
        if (m != null && m.hasEnchantmentGlintOverride() && m.getEnchantmentGlintOverride()) b.append(" *");
        b.append(' ').append(m != null && m.hasDisplayName() ? StubServer.plain(m.displayName()) : defaultName(it.getType()));
        if (m != null && m.lore() != null) for (Component l : m.lore()) b.append(" | ").append(StubServer.plain(l));
        return b.toString();
    }

    private static String defaultName(Material m) {
        StringBuilder b = new StringBuilder();
        for (String w : m.name().toLowerCase().split("_")) {
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    private void slots(String prefix, ItemStack[] items) {
        for (int i = 0; i < items.length; i++)
            if (!StubInventory.empty(items[i])) server.print(prefix + i + ": " + describe(items[i]));
    }

    private void show(StubPlayer p) {
        StubView v = p.view;
        if (v == null) throw new Refused(p.name + " has no inventory open");
        String prefix = "[" + p.name + " view] ";
        server.print(prefix + StubServer.plain(v.top.title));
        slots(prefix, v.top.items);
    }

    private void click(StubPlayer p, int raw, String how) {
        StubView v = p.view;
        if (v == null) throw new Refused(p.name + " has no inventory open");
        ClickType type = ClickType.valueOf(how.toUpperCase());
        boolean c = call(new InventoryClickEvent(v, raw, type));
        if (!c && p.view == v && raw >= 0 && raw < v.countSlots()) {
            StubInventory inv = raw < v.top.getSize() ? v.top : p.inventory;
            int slot = v.convertSlot(raw);
            ItemStack cur = inv.getItem(slot);
            ItemStack cursor = p.cursor;
            // A right click here moves or merges just as a left click does; in the game a right
            // click picks up half a stack or puts down a single item.
            if (type.isShiftClick()) {
                if (cur != null) {
                    StubInventory other = inv == v.top ? p.inventory : v.top;
                    Map<Integer, ItemStack> left = other.addItem(cur);
                    inv.setItem(slot, left.isEmpty() ? null : left.get(0));
                }
            } else if (cursor != null && cur != null && cursor.isSimilar(cur)) {
                int move = Math.min(cursor.getAmount(), cur.getType().getMaxStackSize() - cur.getAmount());
                cur.setAmount(cur.getAmount() + move);
                cursor.setAmount(cursor.getAmount() - move);
                if (cursor.getAmount() <= 0) p.cursor = null;
            } else {
                inv.setItem(slot, cursor);
                p.setItemOnCursor(cur);
            }
        }
        outcome("click", p.name, c);
    }

    private void inv(StubPlayer p) {
        String prefix = "[" + p.name + " inv] ";
        Location l = p.getLocation();
        server.print(prefix + "world: " + l.getWorld().getName());
        server.print(prefix + "location: " + l.getX() + " " + l.getY() + " " + l.getZ());
        server.print(prefix + "gamemode: " + p.mode);
        server.print(prefix + "flying: " + p.flying + ", allowFlight: " + p.allowFlight);
        server.print(prefix + "invulnerable: " + p.invulnerable);
        server.print(prefix + "health: " + p.health);
        server.print(prefix + "food: " + p.food);
        server.print(prefix + "sneaking: " + p.sneaking + ", held slot: " + p.inventory.held);
        slots(prefix, p.inventory.items);
        if (p.cursor != null) server.print(prefix + "cursor: " + describe(p.cursor));
        slots(prefix + "ender ", p.ender.items);
        List<String> sees = new ArrayList<>();
        for (Player o : server.getOnlinePlayers()) if (o != p && p.canSee(o)) sees.add(o.getName());
        server.print(prefix + "sees: " + String.join(", ", sees));
    }

    // ---- actions ----

    private void use(StubPlayer p, StubPlayer target) {
        ItemStack held = p.inventory.getItem(p.inventory.held);
        if (target == null) {
            outcome("use", p.name, call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held, EquipmentSlot.HAND)));
            return;
        }
        boolean at = call(new PlayerInteractAtEntityEvent(p, target, EquipmentSlot.HAND));
        boolean on = call(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
        outcome("use", p.name, at || on);
    }

    private void move(StubPlayer p, String[] a) {
        // A world name here changes the player's world through PlayerMoveEvent; on the real server
        // a world change happens only by teleport, with PlayerTeleportEvent.
        World w = a.length > 5 ? server.getWorld(a[5]) : p.getWorld();
        if (w == null) throw new Refused("Unknown world " + a[5]);
        PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
        boolean c = call(e);
        if (!c) p.loc = e.getTo().clone();
        outcome("move", p.name, c);
    }

    private void drop(StubPlayer p) {
        ItemStack held = p.inventory.getItem(p.inventory.held);
        if (held == null) throw new Refused(p.name + " holds nothing");
        // The whole held stack is dropped, while a plain drop in the game throws a single item and
        // leaves the rest in the hand.
        boolean c = call(new PlayerDropItemEvent(p, new StubItem(server, held.clone(), p.getLocation())));
        if (!c) p.inventory.setItem(p.inventory.held, null);
        outcome("drop", p.name, c);
    }
}
