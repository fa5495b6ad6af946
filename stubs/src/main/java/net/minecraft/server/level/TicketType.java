// Stand-in for Minecraft's TicketType (a kind of chunk-loading ticket): the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.server.level;

import java.util.Comparator;

public record TicketType<T>(String name, Comparator<T> comparator, long timeout) {
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }
}
