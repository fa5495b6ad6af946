// Stand-in for Create's main class: the mod is not served by any registry here; only the members this mod calls or names as mixin targets.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public class Create {
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();
}
