// Stand-in for NeoForge's FMLClientSetupEvent (host, not rebuilt): posted on each mod bus at client setup.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
