// Stand-in for Minecraft's net.minecraft.client.Screenshot: saves the frame to a PNG file.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {
    }

    /** Writes the frame (blank here: nothing is drawn) as a PNG under gameDirectory/screenshots and reports it. */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        File folder = new File(gameDirectory, "screenshots");
        File file = new File(folder, name);
        try {
            Files.createDirectories(folder.toPath());
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(
                    Math.max(1, target.width), Math.max(1, target.height), java.awt.image.BufferedImage.TYPE_INT_ARGB);
            javax.imageio.ImageIO.write(image, "png", file);
            messageConsumer.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException e) {
            messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
