// Stand-in for Mojang's shader Program (blaze3d): the game is the host and is not rebuilt here; only the stage type
// this mod names.
package com.mojang.blaze3d.shaders;

public class Program {
    public enum Type {
        VERTEX("vertex"),
        FRAGMENT("fragment");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
