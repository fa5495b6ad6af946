// Stand-in for Catnip's CatnipServices: the mod is not served by any registry here; only the members this mod calls.
package net.createmod.catnip.platform;

import net.createmod.catnip.platform.services.NetworkHelper;

public class CatnipServices {
    public static final NetworkHelper NETWORK = new NetworkHelper();
}
