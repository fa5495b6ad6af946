// Stand-in for FML's mod container: the mod's id, its mod bus and the extension points it
// registered.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensionPoints.put(point, () -> extension);
    }

    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensionPoints.get(point)).map(supplier -> (T) supplier.get());
    }

    private String version = "1";

    /** Loader side: the version the mod declares (FML's default when none is declared is "1"). */
    public ModContainer withVersion(String version) {
        this.version = version;
        return this;
    }

    public net.neoforged.neoforgespi.language.IModInfo getModInfo() {
        org.apache.maven.artifact.versioning.ArtifactVersion artifactVersion = new org.apache.maven.artifact.versioning.DefaultArtifactVersion(version);
        // This IModInfo answers only getVersion. The loader's one also carries the mod id, display
        // name and dependencies read from the mod's metadata.
        return new net.neoforged.neoforgespi.language.IModInfo() {
            @Override
            public org.apache.maven.artifact.versioning.ArtifactVersion getVersion() {
                return artifactVersion;
            }
        };
    }
}
