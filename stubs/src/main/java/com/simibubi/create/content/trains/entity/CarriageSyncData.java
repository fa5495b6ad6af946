// Stand-in for Create's CarriageSyncData (the carriage state sent to clients): the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.trains.entity;

public class CarriageSyncData {
}
