// Stand-in for Minecraft's LootParams (host, not rebuilt): the values handed to a block's drops.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public <T> Builder withParameter(LootContextParam<T> parameter, T value) {
            params.put(parameter, value);
            return this;
        }

        /**
         * A null value leaves any earlier value for the parameter in place here, whereas
         * Minecraft's builder removes it.
         */
        public <T> Builder withOptionalParameter(LootContextParam<T> parameter, T value) {
            if (value != null) {
                params.put(parameter, value);
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(LootContextParam<T> parameter) {
            return (T) params.get(parameter);
        }
    }
}
