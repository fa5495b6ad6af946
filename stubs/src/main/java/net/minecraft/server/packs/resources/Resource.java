// Stand-in for Minecraft's Resource: the game is the host and is not rebuilt here; a file of a resource pack, opened on
// demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class Resource {
    private final Callable<InputStream> streamSupplier;

    public Resource(Callable<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        try {
            return streamSupplier.call();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
