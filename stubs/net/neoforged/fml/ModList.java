// Stand-in for NeoForge's ModList (host, not rebuilt): the mods the host loaded.
package net.neoforged.fml;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.ModFileScanData;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<ModFileScanData> scanData = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public List<ModFileScanData> getAllScanData() {
        return scanData;
    }

    /** The classes the loader's scan found carrying the annotation: how the JEI and Jade replacements find their plugins. */
    public List<Class<?>> findAnnotatedClasses(Class<? extends Annotation> annotation) {
        List<Class<?>> found = new ArrayList<>();
        for (ModFileScanData data : scanData) {
            for (ModFileScanData.AnnotationData entry : data.getAnnotations()) {
                if (entry.annotationType() == annotation) {
                    found.add(entry.clazz());
                }
            }
        }
        return found;
    }

    /** Called by the host as it loads each mod. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
