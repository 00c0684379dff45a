// Stand-in for the Paper server: the ItemMeta implementations of the stand-in (plain, skull, leather armour).
package paperstub.api;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StubItemMeta implements ItemMeta {
    private static final MiniMessage MM = MiniMessage.miniMessage();
    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glint;
    private StubDataContainer data = new StubDataContainer();

    /** A new meta of the kind the material takes, carrying a copy of from's common parts (and its own, same kind). */
    public static StubItemMeta convert(@Nullable StubItemMeta from, @NotNull Material type) {
        // Only PLAYER_HEAD gets skull meta and only LEATHER_ materials get leather meta; every
        // other material gets plain meta. Paper also gives SkullMeta to the other head and skull
        // materials, and it has many more meta kinds, such as those for books and potions.
        StubItemMeta m = type == Material.PLAYER_HEAD ? new Skull()
                : type.name().startsWith("LEATHER_") ? new Leather() : new StubItemMeta();
        if (from != null) {
            if (from.getClass() == m.getClass()) {
                return from.clone();
            }
            m.copyBase(from);
        }
        return m;
    }

    private void copyBase(StubItemMeta from) {
        displayName = from.displayName;
        lore = from.lore == null ? null : new ArrayList<>(from.lore);
        flags = EnumSet.copyOf(from.flags);
        glint = from.glint;
        data = from.data.copy();
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty() && glint == null && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public @Nullable Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(@Nullable Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public @Nullable List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(@Nullable List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public void addItemFlags(@NotNull ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public @NotNull Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public boolean hasItemFlag(@NotNull ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return glint != null;
    }

    @Override
    public @NotNull Boolean getEnchantmentGlintOverride() {
        if (glint == null) {
            throw new IllegalStateException("No glint override set");
        }
        return glint;
    }

    @Override
    public void setEnchantmentGlintOverride(@Nullable Boolean override) {
        glint = override;
    }

    @Override
    public @NotNull StubDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public @NotNull StubItemMeta clone() {
        try {
            StubItemMeta m = (StubItemMeta) super.clone();
            m.copyBase(this);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(((StubItemMeta) o).displayName, displayName)
                && Objects.equals(((StubItemMeta) o).lore, lore) && ((StubItemMeta) o).flags.equals(flags)
                && Objects.equals(((StubItemMeta) o).glint, glint) && ((StubItemMeta) o).data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, glint, data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", flags=" + flags + ", glint=" + glint + "}";
    }

    private static void writeText(DataOutputStream out, @Nullable String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** Writes this meta in the stand-in's own byte format (see ItemStack.serializeAsBytes). */
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(this instanceof Skull ? 1 : this instanceof Leather ? 2 : 0);
        writeText(out, displayName == null ? null : MM.serialize(displayName));
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) {
            for (Component c : lore) {
                out.writeUTF(MM.serialize(c));
            }
        }
        out.writeInt(flags.size());
        for (ItemFlag f : flags) {
            out.writeUTF(f.name());
        }
        out.writeByte(glint == null ? 0 : glint ? 2 : 1);
        data.write(out);
        writeOwn(out);
    }

    public static StubItemMeta read(DataInputStream in, Material type) throws IOException {
        int kind = in.readByte();
        StubItemMeta m = kind == 1 ? new Skull() : kind == 2 ? new Leather() : new StubItemMeta();
        String name = readText(in);
        m.displayName = name == null ? null : MM.deserialize(name);
        int n = in.readInt();
        if (n >= 0) {
            m.lore = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                m.lore.add(MM.deserialize(in.readUTF()));
            }
        }
        for (n = in.readInt(); n > 0; n--) {
            m.flags.add(ItemFlag.valueOf(in.readUTF()));
        }
        int g = in.readByte();
        m.glint = g == 0 ? null : g == 2;
        m.data.read(in);
        m.readOwn(in);
        return convert(m, type);
    }

    void writeOwn(DataOutputStream out) throws IOException {
    }

    void readOwn(DataInputStream in) throws IOException {
    }

    /** Meta of PLAYER_HEAD items. */
    public static class Skull extends StubItemMeta implements SkullMeta {
        private StubProfile profile;

        @Override
        public @Nullable PlayerProfile getPlayerProfile() {
            return profile == null ? null : profile.copy();
        }

        @Override
        public void setPlayerProfile(@Nullable PlayerProfile p) {
            if (p == null) {
                profile = null;
                return;
            }
            profile = new StubProfile(p.getId(), p.getName());
            p.getProperties().forEach(profile::setProperty);
        }

        @Override
        public boolean setOwningPlayer(@Nullable OfflinePlayer owner) {
            profile = owner == null ? null : new StubProfile(owner.getUniqueId(), owner.getName());
            return true;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && profile == null;
        }

        @Override
        public @NotNull Skull clone() {
            Skull s = (Skull) super.clone();
            s.profile = profile == null ? null : profile.copy();
            return s;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(((Skull) o).profile, profile);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(profile);
        }

        @Override
        void writeOwn(DataOutputStream out) throws IOException {
            out.writeBoolean(profile != null);
            if (profile != null) {
                writeText(out, profile.getId() == null ? null : profile.getId().toString());
                writeText(out, profile.getName());
                out.writeInt(profile.getProperties().size());
                for (ProfileProperty p : profile.getProperties()) {
                    out.writeUTF(p.getName());
                    out.writeUTF(p.getValue());
                    writeText(out, p.getSignature());
                }
            }
        }

        @Override
        void readOwn(DataInputStream in) throws IOException {
            if (in.readBoolean()) {
                String id = readText(in);
                profile = new StubProfile(id == null ? null : UUID.fromString(id), readText(in));
                for (int n = in.readInt(); n > 0; n--) {
                    profile.setProperty(new ProfileProperty(in.readUTF(), in.readUTF(), readText(in)));
                }
            }
        }
    }

    /** Meta of LEATHER_* armour. */
    public static class Leather extends StubItemMeta implements LeatherArmorMeta {
        private static final Color DEFAULT = Color.fromRGB(0xA06540);
        private Color color;

        @Override
        public @NotNull Color getColor() {
            return color == null ? DEFAULT : color;
        }

        @Override
        public void setColor(@Nullable Color color) {
            this.color = color;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && color == null;
        }

        @Override
        public @NotNull Leather clone() {
            return (Leather) super.clone();
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(((Leather) o).color, color);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(color);
        }

        @Override
        void writeOwn(DataOutputStream out) throws IOException {
            out.writeInt(color == null ? -1 : color.asRGB());
        }

        @Override
        void readOwn(DataInputStream in) throws IOException {
            int rgb = in.readInt();
            color = rgb < 0 ? null : Color.fromRGB(rgb);
        }
    }
}
