// Stand-in for Sable's ClipContextExtension (added to ClipContext by Sable's mixins): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import java.util.function.Predicate;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface ClipContextExtension {
    void sable$setIgnoreMainLevel(boolean ignore);

    void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring);
}
