// Stand-in for Mojang authlib's GameProfile: Mojang's library is not served by any registry here; only the members this mod calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
    public String getName() {
        return name;
    }
}
