// Replacement for AE2's IActionSource: who performs a storage operation (not checked here).
package appeng.api.networking.security;

public interface IActionSource {
    static IActionSource ofMachine(IActionHost machine) {
        // The machine is dropped here, while AE2's source keeps it and returns it from machine().
        return new IActionSource() {
        };
    }
}
