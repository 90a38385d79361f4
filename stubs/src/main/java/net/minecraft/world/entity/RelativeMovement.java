// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.RelativeMovement (the mod only passes an empty set of it).
package net.minecraft.world.entity;

public enum RelativeMovement {
}
