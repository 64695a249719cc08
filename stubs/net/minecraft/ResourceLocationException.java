// Stand-in for Minecraft's net.minecraft.ResourceLocationException: thrown for malformed resource locations.
package net.minecraft;

/** A resource location with characters that are not allowed. */
public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
