// Stand-in for Minecraft 1.20.1 net.minecraft.client.Camera (the mod only passes it along).
package net.minecraft.client;

public class Camera {
    /** Host side. */
    public Camera() {
    }
}
