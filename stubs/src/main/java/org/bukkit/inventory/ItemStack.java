// Stand-in for Paper's API: org.bukkit.inventory.ItemStack, with its own byte format for serializeAsBytes.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import paperstub.api.StubItemMeta;

public class ItemStack implements Cloneable {
    private static final int FORMAT = 0x5354_0001;
    private Material type;
    private int amount;
    private StubItemMeta meta;

    public ItemStack(@NotNull Material type) {
        this(type, 1);
    }

    public ItemStack(@NotNull Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public @NotNull Material getType() {
        return type;
    }

    public void setType(@NotNull Material type) {
        this.type = type;
        if (meta != null) {
            meta = StubItemMeta.convert(meta, type);
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of this stack's meta (a fresh one when it has none); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : StubItemMeta.convert(null, type);
    }

    public boolean setItemMeta(@Nullable ItemMeta itemMeta) {
        meta = itemMeta == null || type.isAir() ? null : StubItemMeta.convert((StubItemMeta) itemMeta, type);
        return true;
    }

    public @NotNull ItemStack withType(@NotNull Material type) {
        ItemStack s = clone();
        s.setType(type);
        return s;
    }

    public boolean isSimilar(@Nullable ItemStack other) {
        return other != null && other.type == type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private StubItemMeta metaOrNull() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrNull());
    }

    @Override
    public @NotNull ItemStack clone() {
        try {
            ItemStack s = (ItemStack) super.clone();
            s.meta = meta == null ? null : meta.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public @NotNull byte[] serializeAsBytes() {
        if (isEmpty()) {
            throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(hasItemMeta());
            if (hasItemMeta()) {
                meta.write(out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static @NotNull ItemStack deserializeBytes(@NotNull byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != FORMAT) {
                throw new IllegalArgumentException("Not a serialized ItemStack");
            }
            ItemStack s = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) {
                s.meta = StubItemMeta.read(in, s.type);
            }
            return s;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized ItemStack", e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
