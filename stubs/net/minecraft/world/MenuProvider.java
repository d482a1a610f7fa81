// Stand-in for Minecraft's MenuProvider (host, not rebuilt): what opens a menu and titles its screen.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
