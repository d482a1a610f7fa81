// Stand-in for Minecraft's InputConstants (host, not rebuilt): key identities, and a key-down set that the host fills instead of GLFW.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public class InputConstants {
    private static final Set<Integer> KEYS_DOWN = ConcurrentHashMap.newKeySet();

    /** A key code of -1 means the key is known by its scan code only. */
    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** The window handle is ignored: there is one window, and its keys are the ones the host set down. */
    public static boolean isKeyDown(long window, int key) {
        return KEYS_DOWN.contains(key);
    }

    /** Host side: holds a key down or lets it go. */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            KEYS_DOWN.add(key);
        } else {
            KEYS_DOWN.remove(key);
        }
    }

    public enum Type {
        /**
         * No MOUSE type here, unlike Minecraft's.
         */
        KEYSYM, SCANCODE;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        /** One Key per type and value, so keys compare by identity. */
        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** A printable key is named by its character, as GLFW names it on a US layout; other keys are not named here. */
        public Component getDisplayName() {
            return type == Type.KEYSYM && value > 32 && value <= 96
                    ? Component.literal(String.valueOf((char) value)) : Component.translatable("key.keyboard.unknown");
        }
    }
}
