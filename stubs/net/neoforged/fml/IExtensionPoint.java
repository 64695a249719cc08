// Stand-in for FML's net.neoforged.fml.IExtensionPoint: marker for things a mod offers the loader.
package net.neoforged.fml;

/** Marker for extension points a mod registers on its container. */
public interface IExtensionPoint {
}
