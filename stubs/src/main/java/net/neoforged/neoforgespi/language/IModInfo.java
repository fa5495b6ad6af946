// Stand-in for NeoForge's IModInfo (a mod's declared metadata): the loader is the host and is not rebuilt here; only the
// members this mod calls.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    ArtifactVersion getVersion();
}
