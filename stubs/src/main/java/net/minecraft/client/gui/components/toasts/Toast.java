// Stand-in for Minecraft's toast: a notification in the corner; nothing is drawn.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
