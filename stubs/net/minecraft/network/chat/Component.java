// Stand-in for Minecraft's Component (host, not rebuilt): chat text; getString() gives the plain text in the loaded language.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return translatable(key, new Object[0]);
    }

    /** Arguments fill %s and %1$s; a Component argument gives its text, anything else String.valueOf. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(() -> MutableComponent.translate(key, args));
    }

    /** The game's client resolves a keybind to the name of the key bound to that mapping; so does this. */
    static MutableComponent keybind(String name) {
        return new MutableComponent(() -> net.minecraft.client.KeyMapping.createNameSupplier(name).get().getString());
    }
}
