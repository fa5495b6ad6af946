// Stand-in for FML's extension point marker (what a mod container hands out by type).
package net.neoforged.fml;

public interface IExtensionPoint {
}
