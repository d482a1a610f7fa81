// Stand-in for NeoForge's ICapabilityProvider (host, not rebuilt).
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
