// Stand-in for FML's FMLLoadCompleteEvent, posted on each mod bus by the loader.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLLoadCompleteEvent extends Event {
}
