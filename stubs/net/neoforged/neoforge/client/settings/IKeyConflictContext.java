// Stand-in for NeoForge's IKeyConflictContext (host, not rebuilt): when a key mapping is in force; only the type is used.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
}
