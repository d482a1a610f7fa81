// Replacement for Jade's IPluginConfig: the players' provider settings, handed to tooltip components (none are read here).
package snownee.jade.api.config;

public interface IPluginConfig {
}
