/*
 * Finds the pattern inventory of a provider block entity and tells the provider its contents
 * changed. The built-in provider class is handled directly; any other class is handled by
 * reflection. For those classes it first tries a no-argument "getLogic" to reach an inner object,
 * then probes candidate method names on that object. Found methods are cached per class, and
 * classes where lookup fails are recorded so later calls return at once. The caches are static
 * concurrent collections shared by both public methods, and LOGIC_METHODS is filled by whichever
 * of them reaches a class first.
 */
package com.cysaza.pattern_archive.util;

import appeng.api.inventories.InternalInventory;
import appeng.blockentity.crafting.PatternProviderBlockEntity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * 通过反射桥接 AE2 及其他模组的样板供应器
 * 按类缓存查到的方法，查找失败的类记入失败集合，之后直接跳过
 */
public class PatternProviderAdapter {

    /**
     * INV_METHODS and UPDATE_METHODS are keyed by the class of the object the method was found on;
     * LOGIC_METHODS is keyed by the owner's class.
     */
    private static final Map<Class<?>, Method> INV_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> LOGIC_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> UPDATE_METHODS = new ConcurrentHashMap<>();

    /**
     * Negative caches keyed by the owner's class; once added, a class is not retried while these
     * static sets live.
     */
    private static final Set<Class<?>> NO_INVENTORY_CLASSES = ConcurrentHashMap.newKeySet();
    private static final Set<Class<?>> NO_LOGIC_CLASSES = ConcurrentHashMap.newKeySet();
    private static final Set<Class<?>> NO_UPDATE_CLASSES = ConcurrentHashMap.newKeySet();

    private static final String[] CANDIDATE_INV_NAMES = {"getPatternInv", "getPatterns", "getPatternInventory", "getInternalInventory"};
    private static final String[] CANDIDATE_UPDATE_NAMES = {"updatePatterns", "markDirty", "saveChanges", "onContentChanged", "updateRedstoneState"};

    public static InternalInventory getInventory(Object owner) {
        if (owner == null) return null;
        Class<?> clazz = owner.getClass();

        // This is checked before the negative cache, so the built-in provider never goes through
        // reflection.
        if (owner instanceof PatternProviderBlockEntity vanillaProvider) {
            return vanillaProvider.getLogic().getPatternInv();
        }

        if (NO_INVENTORY_CLASSES.contains(clazz)) return null;

        try {
            Object targetObj = owner;

            Method logicGetter = LOGIC_METHODS.get(clazz);
            if (logicGetter != null) {
                targetObj = logicGetter.invoke(owner);
            } else if (!NO_LOGIC_CLASSES.contains(clazz)) {
                Method m = findMethodSilently(clazz, "getLogic");
                if (m != null) {
                    LOGIC_METHODS.put(clazz, m);
                    targetObj = m.invoke(owner);
                } else {
                    NO_LOGIC_CLASSES.add(clazz);
                }
            }

            // A null result from getLogic ends the lookup without marking the class as failed.
            if (targetObj == null) return null;
            Class<?> targetClass = targetObj.getClass();

            Method invMethod = INV_METHODS.get(targetClass);
            if (invMethod != null) {
                // If the cached method returns something other than an InternalInventory, this
                // gives null without adding the class to the failure set.
                Object res = invMethod.invoke(targetObj);
                if (res instanceof InternalInventory inv) return inv;
                return null;
            }

            // Names are tried in array order. A method that exists but returns a non-inventory is
            // skipped, and only a method whose result is an inventory is cached.
            for (String methodName : CANDIDATE_INV_NAMES) {
                Method m = findMethodSilently(targetClass, methodName);
                if (m != null) {
                    Object res = m.invoke(targetObj);
                    if (res instanceof InternalInventory inv) {
                        INV_METHODS.put(targetClass, m);
                        return inv;
                    }
                }
            }

            // Reached when no candidate produced an inventory; any reflection exception marks the
            // class the same way.
            NO_INVENTORY_CLASSES.add(clazz);
        } catch (Exception ignored) {
            NO_INVENTORY_CLASSES.add(clazz);
        }
        return null;
    }

    public static void notifyUpdate(Object owner) {
        if (owner == null) return;
        Class<?> clazz = owner.getClass();

        // setChanged runs for every block entity, even one whose class is already in
        // NO_UPDATE_CLASSES.
        if (owner instanceof BlockEntity be) be.setChanged();

        if (owner instanceof PatternProviderBlockEntity vanillaProvider) {
            vanillaProvider.getLogic().updatePatterns();
            return;
        }

        if (NO_UPDATE_CLASSES.contains(clazz)) return;

        try {
            Object targetObj = owner;

            Method logicGetter = LOGIC_METHODS.get(clazz);
            if (logicGetter != null) {
                Object logic = logicGetter.invoke(owner);
                // A null logic object leaves the owner itself as the target for the update search.
                if (logic != null) targetObj = logic;
            } else {
                Method m = findMethodSilently(clazz, "getLogic");
                if (m != null) {
                    LOGIC_METHODS.put(clazz, m);
                    Object logic = m.invoke(owner);
                    if (logic != null) targetObj = logic;
                }
            }

            Class<?> targetClass = targetObj.getClass();

            Method updateMethod = UPDATE_METHODS.get(targetClass);
            if (updateMethod != null) {
                updateMethod.invoke(targetObj);
                return;
            }

            // The first name that exists is cached and invoked. If that invocation throws, the
            // catch marks the class, so later calls return at the early check above.
            for (String methodName : CANDIDATE_UPDATE_NAMES) {
                Method m = findMethodSilently(targetClass, methodName);
                if (m != null) {
                    UPDATE_METHODS.put(targetClass, m);
                    m.invoke(targetObj);
                    return;
                }
            }

            NO_UPDATE_CLASSES.add(clazz);
        } catch (Exception ignored) {
            NO_UPDATE_CLASSES.add(clazz);
        }
    }

    /**
     * Walks up the superclass chain looking for a declared no-argument method of that name,
     * including non-public ones made accessible. Interfaces and Object are not searched, and null
     * is returned when nothing matches.
     */
    private static Method findMethodSilently(Class<?> clazz, String methodName) {
        Class<?> searchType = clazz;
        while (searchType != null && searchType != Object.class) {
            try {
                Method m = searchType.getDeclaredMethod(methodName);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                searchType = searchType.getSuperclass();
            }
        }
        return null;
    }
}
