// Stand-in for NeoForge's ModContainer (host, not rebuilt): a loaded mod, its bus and the configs it registered.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.EventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final String displayName;
    private final EventBus eventBus = new EventBus();
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String displayName) {
        this.modId = modId;
        this.displayName = displayName;
    }

    public IModInfo getModInfo() {
        return new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    public String getModId() {
        return modId;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * The config is only recorded here, whereas NeoForge also registers it with its config
     * tracker, which loads and saves the file.
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
