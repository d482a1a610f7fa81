// Stand-in for NeoForge's KeyConflictContext (host, not rebuilt): the context the code names.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    IN_GAME
}
