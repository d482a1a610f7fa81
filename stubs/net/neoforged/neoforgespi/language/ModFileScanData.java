// Stand-in for NeoForge's ModFileScanData (host, not rebuilt): the class annotations the loader found in the mods'
// classes, which mods read to find their plugins.
package net.neoforged.neoforgespi.language;

import java.lang.annotation.Annotation;
import java.util.Set;

public class ModFileScanData {
    private final Set<AnnotationData> annotations;

    public ModFileScanData(Set<AnnotationData> annotations) {
        this.annotations = annotations;
    }

    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }

    /**
     * Loaded classes here; NeoForge records ASM Types.
     */
    public record AnnotationData(Class<? extends Annotation> annotationType, Class<?> clazz) {
    }
}
