// Stand-in for NeoForge's Dist (host, not rebuilt): the physical side.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
