// Stand-in for a Paper dropped item entity.
package paperstub;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StubItem extends StubEntity implements Item {

    private final ItemStack stack;

    StubItem(StubServer server, ItemStack stack, Location loc) {
        super(server, UUID.randomUUID(), loc);
        this.stack = stack;
    }

    @Override public ItemStack getItemStack() {
        return stack.clone();
    }

    @Override public String getName() {
        return "Item";
    }
}
