// Stand-in for FML's FMLCommonSetupEvent, posted on each mod bus by the loader.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
