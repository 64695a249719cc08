// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: one file of a resource pack.
package net.minecraft.server.packs.resources;

/** One file of a pack. */
public class Resource {
}
