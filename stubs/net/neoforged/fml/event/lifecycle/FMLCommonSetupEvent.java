// Stand-in for NeoForge's FMLCommonSetupEvent (host, not rebuilt): posted on each mod bus at common setup.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
}
