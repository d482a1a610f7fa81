// Stand-in for NeoForge's InputEvent (host, not rebuilt): posted on the game bus for the player's scrolls and
// key-mapping clicks.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;

        public InteractionKeyMappingTriggered(int button) {
            this.button = button;
        }

        /** Button 0 is attack, 1 is use, 2 is pick block. */
        public boolean isAttack() {
            return button == 0;
        }

        /** The arm's swing is not drawn here. */
        public void setSwingHand(boolean value) {
        }
    }
}
