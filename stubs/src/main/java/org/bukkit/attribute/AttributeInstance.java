// Stand-in for Paper's API: org.bukkit.attribute.AttributeInstance.
package org.bukkit.attribute;

import org.jetbrains.annotations.NotNull;

public interface AttributeInstance {
    @NotNull Attribute getAttribute();

    double getValue();
}
