// Replacement for AE2's GridFlags: node flags (kept for the callers; channels are not modelled).
package appeng.api.networking;

public enum GridFlags {
    REQUIRE_CHANNEL
}
