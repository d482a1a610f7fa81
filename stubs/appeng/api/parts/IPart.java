// Replacement for AE2's IPart: a part on a cable bus (only told apart here; no parts are made).
package appeng.api.parts;

public interface IPart {
}
