// Stand-in for NeoForge's RegisterPayloadHandlersEvent: the loader is the host and is not rebuilt here; only the
// members this mod calls. Posted on the mod bus; keeps the registrars it handed out.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

public class RegisterPayloadHandlersEvent extends Event {
    private final List<PayloadRegistrar> registrars = new ArrayList<>();

    /** A registrar whose payloads carry this network version. */
    public PayloadRegistrar registrar(String version) {
        PayloadRegistrar registrar = new PayloadRegistrar(version);
        registrars.add(registrar);
        return registrar;
    }

    /** Everything registered through this event's registrars, in order. */
    public List<PayloadRegistration<?>> getRegistrations() {
        List<PayloadRegistration<?>> all = new ArrayList<>();
        registrars.forEach(registrar -> all.addAll(registrar.registrations()));
        return all;
    }
}
