package link.systemlukas.staffpanel.backend;

import net.kyori.adventure.text.Component;

/** What a backend hands back for an inventory screen — live access or the reason it was refused. */
public record InventoryGrant(InventoryAccess access, Component refusal) {
    public static InventoryGrant of(InventoryAccess access) {
        return new InventoryGrant(access, null);
    }

    public static InventoryGrant refused(Component refusal) {
        return new InventoryGrant(null, refusal);
    }

    /**
     * Decided by access alone: a grant built with both an access and a refusal still counts as
     * granted.
     */
    public boolean granted() {
        return access != null;
    }
}
