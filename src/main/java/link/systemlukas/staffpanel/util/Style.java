package link.systemlukas.staffpanel.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/** Shared look of the panel's screens. */
public final class Style {

    private Style() {
    }

    /** A menu title's MiniMessage text as the inventory title. */
    public static Component title(String miniMessage) {
        return MiniMessage.miniMessage().deserialize(miniMessage);
    }
}
