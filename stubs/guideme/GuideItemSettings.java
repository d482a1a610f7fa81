// Replacement for GuideME's GuideItemSettings: how the guide's book item is named, described and drawn.
package guideme;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record GuideItemSettings(Optional<Component> displayName, List<Component> tooltipLines, Optional<ResourceLocation> itemModel) {
}
