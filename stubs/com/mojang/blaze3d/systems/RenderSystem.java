// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem: render state switches, which change nothing here.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }
}
