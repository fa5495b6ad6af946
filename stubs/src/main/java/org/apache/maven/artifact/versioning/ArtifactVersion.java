// Stand-in for Maven's ArtifactVersion, the type of a NeoForge mod's version: the pom does not have maven-artifact; only
// what this mod calls (its text).
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
