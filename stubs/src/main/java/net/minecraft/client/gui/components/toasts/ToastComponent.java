// Stand-in for Minecraft's toast queue: keeps the toasts added.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<Toast> queued = new ArrayList<>();

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    public List<Toast> queued() {
        return List.copyOf(queued);
    }
}
