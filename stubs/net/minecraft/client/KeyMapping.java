// Stand-in for Minecraft's KeyMapping (host, not rebuilt): a named binding that counts the clicks of its key until they are consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    /** Every mapping made, as in the game, where a mapping gets its key's presses from the moment it exists. */
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        this.category = category;
        ALL.add(this);
    }

    /** NeoForge's constructor; the conflict context only matters for the controls menu, which is not rebuilt. */
    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type inputType, int keyCode, String category) {
        this.name = name;
        this.key = inputType.getOrCreate(keyCode);
        this.category = category;
        ALL.add(this);
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                mapping.clickCount++;
            }
        }
    }

    /** The bound key's name for the mapping of that name; an unknown mapping shows its name translated. */
    public static Supplier<Component> createNameSupplier(String name) {
        for (KeyMapping mapping : ALL) {
            if (mapping.name.equals(name)) {
                return mapping::getTranslatedKeyMessage;
            }
        }
        return () -> Component.translatable(name);
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** A key code of -1 means the key is known by its scan code only. */
    public boolean matches(int keyCode, int scanCode) {
        return keyCode == -1
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }
}
