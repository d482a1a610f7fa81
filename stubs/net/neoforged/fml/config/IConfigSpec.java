// Stand-in for NeoForge's IConfigSpec (host, not rebuilt): a config's shape; values become readable once loaded.
package net.neoforged.fml.config;

public interface IConfigSpec {
    void load();

    boolean isLoaded();
}
