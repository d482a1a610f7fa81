// Replacement for AE2's Actionable: whether a storage operation is carried out or only simulated.
package appeng.api.config;

public enum Actionable {
    MODULATE,
    SIMULATE
}
