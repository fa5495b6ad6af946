// Stand-in for Distant Horizons' config tree: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.config;

import com.seibel.distanthorizons.core.config.types.ConfigEntry;

public class Config {
    public static class Client {
        public static class Advanced {
            public static class Debugging {
                public static final ConfigEntry<Boolean> lodOnlyMode = new ConfigEntry<>(false);
            }

            public static class Graphics {
                public static class Quality {
                    public static final ConfigEntry<Boolean> ditherDhFade = new ConfigEntry<>(true);
                }
            }
        }
    }

    public static class Common {
        public static class WorldGenerator {
            public static final ConfigEntry<Boolean> enableDistantGeneration = new ConfigEntry<>(true);
        }
    }

    public static class Server {
        public static final ConfigEntry<Boolean> enableServerGeneration = new ConfigEntry<>(true);
    }
}
