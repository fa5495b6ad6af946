// Stand-in for Mojang's shader Program (blaze3d): the game is the host and is not rebuilt here; only the stage type
// this mod names.
package com.mojang.blaze3d.shaders;

public class Program {
    public enum Type {
        VERTEX("vertex", ".vsh"),
        FRAGMENT("fragment", ".fsh");

        private final String name;
        private final String extension;

        Type(String name, String extension) {
            this.name = name;
            this.extension = extension;
        }

        public String getName() {
            return name;
        }

        public String getExtension() {
            return extension;
        }
    }
}
