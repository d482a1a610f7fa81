// Replacement for Jade's IWailaPlugin: a plugin's common (server data) and client (tooltip) registration hooks.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {}

    default void registerClient(IWailaClientRegistration registration) {}
}
