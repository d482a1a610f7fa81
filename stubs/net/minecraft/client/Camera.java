// Stand-in for Minecraft's Camera (host, not rebuilt): only where it is; the host places it.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Vec3 position;

    /** Host side: the game moves the camera with the player; the host gives its place outright. */
    public Camera(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }
}
