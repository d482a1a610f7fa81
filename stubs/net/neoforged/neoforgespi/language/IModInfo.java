// Stand-in for NeoForge's IModInfo (host, not rebuilt): a mod's id and display name from its descriptor.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}
