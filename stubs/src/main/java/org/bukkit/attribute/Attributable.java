// Stand-in for Paper's API: org.bukkit.attribute.Attributable.
package org.bukkit.attribute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Attributable {
    @Nullable AttributeInstance getAttribute(@NotNull Attribute attribute);
}
