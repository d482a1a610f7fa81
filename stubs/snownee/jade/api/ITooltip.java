// Replacement for Jade's ITooltip: the lines of the looked-at block's tooltip.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void add(Component component);
}
