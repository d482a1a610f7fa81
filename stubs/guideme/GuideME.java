// Replacement for GuideME's mod class: keeps the guides the mods built, by id, as opening one by id (the guide command) finds them.
package guideme;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod("guideme")
public class GuideME {
    private static final Map<ResourceLocation, Guide> GUIDES = new ConcurrentHashMap<>();

    static void register(Guide guide) {
        GUIDES.put(guide.getId(), guide);
    }

    /** The built guide with this id, or null. */
    @Nullable
    public static Guide getGuide(ResourceLocation id) {
        return GUIDES.get(id);
    }
}
