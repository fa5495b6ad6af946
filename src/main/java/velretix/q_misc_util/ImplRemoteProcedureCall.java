/*
 * Carries named static-method calls between client and server as custom payloads and runs them on
 * arrival. A sender builds a payload with createS2CPacket or createC2SPacket, which reject
 * argument types that have no tag. The codec writes the method path, a count and each argument as
 * a tag byte followed by its value, and reads them back in the same order. On receipt, handle
 * queues invokeSafely, which puts the player first for client calls, finds a matching overload
 * through the shared METHODS cache and invokes it, logging anything thrown.
 */
package velretix.q_misc_util;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Remote procedure calls by name: one side names a public static method of a nested class called
 * {@code RemoteCallables} ({@code "package.Outer.RemoteCallables.method"}) with its arguments; the other side decodes
 * the arguments and invokes the method with them. A call to the server gets the calling player as its first
 * argument. Only methods of {@code RemoteCallables} classes are reachable, so a client cannot call anything else.
 * <p>
 * Arguments are sent with a tag for their type, so the receiver reads them without knowing the method; the types are
 * those callers pass: null, boolean, int, long, float, double, String, UUID, ResourceLocation, ResourceKey, Vec3,
 * BlockPos, DQuaternion, CompoundTag (and byte arrays).
 */
public final class ImplRemoteProcedureCall {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** The simple name a class must have for its methods to be called remotely. */
    public static final String CALLABLES_CLASS_NAME = "RemoteCallables";
    
    /**
     * Cache from method path to its public static overloads, filled on first use by findMethod; a
     * path that fails to resolve is never stored, so it is resolved again on the next call.
     */
    private static final Map<String, List<Method>> METHODS = new ConcurrentHashMap<>();
    
    private ImplRemoteProcedureCall() {
    }
    
    /**
     * The arguments are validated and copied now, so an unsendable type fails at the caller rather
     * than later in the encoder.
     */
    public static S2CRPCPayload createS2CPacket(String methodPath, Object... arguments) {
        return new S2CRPCPayload(methodPath, checkArguments(arguments));
    }
    
    public static C2SRPCPayload createC2SPacket(String methodPath, Object... arguments) {
        return new C2SRPCPayload(methodPath, checkArguments(arguments));
    }
    
    /** A call from the server, run on the client. */
    public record S2CRPCPayload(String methodPath, List<Object> arguments) implements CustomPacketPayload {
        public static final Type<S2CRPCPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("q_misc_util", "rpc_s2c"));
        /**
         * The decoder must read exactly what writeCall wrote: the path string first, then the
         * argument list.
         */
        public static final StreamCodec<FriendlyByteBuf, S2CRPCPayload> CODEC = StreamCodec.of(
            (buf, payload) -> writeCall(buf, payload.methodPath(), payload.arguments()),
            buf -> new S2CRPCPayload(buf.readUtf(), readArguments(buf))
        );
        
        public void handle(IPayloadContext context) {
            // The call is deferred through enqueueWork instead of running where the payload was
            // decoded; no player is passed, so the method receives the arguments alone.
            context.enqueueWork(() -> invokeSafely(methodPath, null, arguments));
        }
        
        @Override
        public Type<S2CRPCPayload> type() {
            return TYPE;
        }
    }
    
    /** A call from a client, run on the server with the calling player as the first argument. */
    public record C2SRPCPayload(String methodPath, List<Object> arguments) implements CustomPacketPayload {
        public static final Type<C2SRPCPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("q_misc_util", "rpc_c2s"));
        public static final StreamCodec<FriendlyByteBuf, C2SRPCPayload> CODEC = StreamCodec.of(
            (buf, payload) -> writeCall(buf, payload.methodPath(), payload.arguments()),
            buf -> new C2SRPCPayload(buf.readUtf(), readArguments(buf))
        );
        
        public void handle(IPayloadContext context) {
            // The sender is cast to ServerPlayer because this payload is handled on the server,
            // and it is captured before queuing so the work uses the player who sent it.
            ServerPlayer player = (ServerPlayer) context.player();
            context.enqueueWork(() -> invokeSafely(methodPath, player, arguments));
        }
        
        @Override
        public Type<C2SRPCPayload> type() {
            return TYPE;
        }
    }
    
    // ---- invoking -----------------------------------------------------------------------
    
    private static void invokeSafely(String methodPath, @Nullable ServerPlayer player, List<Object> arguments) {
        try {
            invoke(methodPath, player, arguments);
        } catch (Exception | LinkageError e) {
            // Failures are logged with the path and arguments rather than thrown, so one bad call
            // does not propagate out of the queued work; LinkageError is caught too, which covers
            // classes that fail to load or link.
            LOGGER.error("Remote procedure call {} with {} failed", methodPath, arguments, e);
        }
    }
    
    /**
     * Invokes the named method with the arguments (preceded by the player when one is given). Throws when the method
     * cannot be found or is not callable remotely, and passes on what the method throws.
     */
    public static void invoke(String methodPath, @Nullable ServerPlayer player, List<Object> arguments) throws Exception {
        // The player goes into slot 0 when one is given, so a player with [1, "a"] becomes
        // [player, 1, "a"], matching the parameter list findMethod checks against.
        Object[] args;
        if (player != null) {
            args = new Object[arguments.size() + 1];
            args[0] = player;
            for (int i = 0; i < arguments.size(); i++) {
                args[i + 1] = arguments.get(i);
            }
        } else {
            args = arguments.toArray();
        }
        Method method = findMethod(methodPath, args);
        try {
            // The receiver is null because resolve only keeps static methods.
            method.invoke(null, args);
        } catch (InvocationTargetException e) {
            // The method's own Exception is rethrown unwrapped so callers see what the method
            // threw; a cause that is an Error keeps its InvocationTargetException wrapper.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }
    
    private static Method findMethod(String methodPath, Object[] args) throws ReflectiveOperationException {
        // Among the overloads, the first whose parameters accept the arguments wins, in the order
        // getMethods returned them.
        List<Method> candidates = METHODS.get(methodPath);
        if (candidates == null) {
            candidates = resolve(methodPath);
            METHODS.put(methodPath, candidates);
        }
        for (Method method : candidates) {
            if (accepts(method, args)) {
                return method;
            }
        }
        throw new NoSuchMethodException("No remote callable " + methodPath + " takes " + Arrays.toString(describe(args)));
    }
    
    private static List<Method> resolve(String methodPath) throws ReflectiveOperationException {
        // The last dot splits the owner class from the method name; a path with no dot, or with
        // the dot first, has no class part and is rejected.
        int dot = methodPath.lastIndexOf('.');
        if (dot <= 0) {
            throw new NoSuchMethodException("Not a method path: " + methodPath);
        }
        Class<?> owner = findClass(methodPath.substring(0, dot));
        String methodName = methodPath.substring(dot + 1);
        // The simple-name check runs before any method lookup, so a path naming any other class
        // fails even if such a method exists there.
        if (!owner.getSimpleName().equals(CALLABLES_CLASS_NAME)) {
            throw new IllegalAccessException(owner.getName() + " is not a " + CALLABLES_CLASS_NAME + " class");
        }
        List<Method> found = new ArrayList<>();
        // getMethods yields only public methods, inherited ones included; the static filter drops
        // instance methods, which could not be invoked with a null receiver.
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())) {
                found.add(method);
            }
        }
        if (found.isEmpty()) {
            throw new NoSuchMethodException("No public static method " + methodName + " in " + owner.getName());
        }
        return found;
    }
    
    /** The class by its source name: nested classes are tried with '$' from the innermost dot outwards. */
    private static Class<?> findClass(String sourceName) throws ClassNotFoundException {
        ClassLoader loader = ImplRemoteProcedureCall.class.getClassLoader();
        String name = sourceName;
        // Each failed lookup turns the last remaining dot into '$', so a.b.Outer.RemoteCallables
        // is tried as written and then as a.b.Outer$RemoteCallables; forName with initialize false
        // only loads the class, and once no dot is left the original name is reported.
        while (true) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                int dot = name.lastIndexOf('.');
                if (dot < 0) {
                    throw new ClassNotFoundException(sourceName);
                }
                name = name.substring(0, dot) + '$' + name.substring(dot + 1);
            }
        }
    }
    
    private static boolean accepts(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = box(types[i]);
            // A null argument fits any reference parameter but no primitive one; a non-null
            // argument must be an instance of the boxed parameter type, so an Integer fits int or
            // Integer while a Long does not fit int.
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Maps a primitive class to its wrapper so isInstance can test boxed values; after the seven
     * checks only char and void remain, and void cannot be a parameter type, so the fall-through
     * to Character covers char.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        return Character.class;
    }
    
    private static String[] describe(Object[] args) {
        // Used only in the error message, naming each argument's simple class or null.
        return Arrays.stream(args).map(a -> a == null ? "null" : a.getClass().getSimpleName()).toArray(String[]::new);
    }
    
    // ---- arguments on the wire ----------------------------------------------------------
    
    private static final int NULL = 0;
    /**
     * These values, with NULL as 0, are the tag byte sent before each argument; both sides read
     * the same constants, so renumbering one changes the wire format.
     */
    private static final int BOOLEAN = 1;
    private static final int INT = 2;
    private static final int LONG = 3;
    private static final int FLOAT = 4;
    private static final int DOUBLE = 5;
    private static final int STRING = 6;
    private static final int UUID_TAG = 7;
    private static final int RESOURCE_LOCATION = 8;
    private static final int RESOURCE_KEY = 9;
    private static final int VEC3 = 10;
    private static final int BLOCK_POS = 11;
    private static final int QUATERNION = 12;
    private static final int BYTE_ARRAY = 13;
    private static final int COMPOUND_TAG = 14;
    
    private static int tagOf(@Nullable Object value) {
        // The explicit null case is needed because a pattern switch without it throws
        // NullPointerException on null; any type outside the list maps to -1, which the callers
        // treat as unsendable.
        return switch (value) {
            case null -> NULL;
            case Boolean b -> BOOLEAN;
            case Integer n -> INT;
            case Long n -> LONG;
            case Float n -> FLOAT;
            case Double n -> DOUBLE;
            case String text -> STRING;
            case UUID uuid -> UUID_TAG;
            case ResourceLocation location -> RESOURCE_LOCATION;
            case ResourceKey<?> key -> RESOURCE_KEY;
            case Vec3 vec -> VEC3;
            case BlockPos pos -> BLOCK_POS;
            case DQuaternion rotation -> QUATERNION;
            case byte[] bytes -> BYTE_ARRAY;
            case CompoundTag tag -> COMPOUND_TAG;
            default -> -1;
        };
    }
    
    private static List<Object> checkArguments(Object[] arguments) {
        for (Object argument : arguments) {
            if (tagOf(argument) < 0) {
                throw new IllegalArgumentException("A remote procedure call cannot carry a " + argument.getClass().getName());
            }
        }
        // The array is cloned so later writes to the caller's varargs array do not change the
        // payload; Arrays.asList gives a fixed-size list over that copy.
        return Arrays.asList(arguments.clone());
    }
    
    private static void writeCall(FriendlyByteBuf buf, String methodPath, List<Object> arguments) {
        buf.writeUtf(methodPath);
        buf.writeVarInt(arguments.size());
        for (Object argument : arguments) {
            writeArgument(buf, argument);
        }
    }
    
    private static void writeArgument(FriendlyByteBuf buf, @Nullable Object value) {
        int tag = tagOf(value);
        // The check repeats here because a payload can also be built through its record
        // constructor, skipping checkArguments.
        if (tag < 0) {
            throw new IllegalArgumentException("A remote procedure call cannot carry a " + value.getClass().getName());
        }
        buf.writeByte(tag);
        switch (tag) {
            case BOOLEAN -> buf.writeBoolean((Boolean) value);
            case INT -> buf.writeInt((Integer) value);
            case LONG -> buf.writeLong((Long) value);
            case FLOAT -> buf.writeFloat((Float) value);
            case DOUBLE -> buf.writeDouble((Double) value);
            case STRING -> buf.writeUtf((String) value);
            case UUID_TAG -> buf.writeUUID((UUID) value);
            case RESOURCE_LOCATION -> buf.writeResourceLocation((ResourceLocation) value);
            case RESOURCE_KEY -> {
                ResourceKey<?> key = (ResourceKey<?>) value;
                // The registry's location is written ahead of the key so the reader can rebuild a
                // key for the right registry before reading the entry.
                buf.writeResourceLocation(key.registry());
                buf.writeResourceKey(key);
            }
            case VEC3 -> buf.writeVec3((Vec3) value);
            case BLOCK_POS -> buf.writeBlockPos((BlockPos) value);
            case QUATERNION -> {
                DQuaternion q = (DQuaternion) value;
                // Components go out in x, y, z, w order, the same order readArgument passes them
                // to the constructor.
                buf.writeDouble(q.x);
                buf.writeDouble(q.y);
                buf.writeDouble(q.z);
                buf.writeDouble(q.w);
            }
            case BYTE_ARRAY -> buf.writeByteArray((byte[]) value);
            case COMPOUND_TAG -> buf.writeNbt((CompoundTag) value);
            // NULL carries nothing after its tag byte.
            default -> {
            }
        }
    }
    
    private static List<Object> readArguments(FriendlyByteBuf buf) {
        // The count comes from the buffer as written and also serves as the list's initial
        // capacity.
        int count = buf.readVarInt();
        List<Object> arguments = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            arguments.add(readArgument(buf));
        }
        return arguments;
    }
    
    private static @Nullable Object readArgument(FriendlyByteBuf buf) {
        // A byte outside the known tags ends decoding with an exception, since the bytes after it
        // could not be interpreted.
        int tag = buf.readByte();
        return switch (tag) {
            case NULL -> null;
            case BOOLEAN -> buf.readBoolean();
            case INT -> buf.readInt();
            case LONG -> buf.readLong();
            case FLOAT -> buf.readFloat();
            case DOUBLE -> buf.readDouble();
            case STRING -> buf.readUtf();
            case UUID_TAG -> buf.readUUID();
            case RESOURCE_LOCATION -> buf.readResourceLocation();
            case RESOURCE_KEY -> {
                // The registry key is rebuilt from the location written first; its type is
                // Registry of Object because the registry is only known at run time.
                ResourceKey<Registry<Object>> registry = ResourceKey.createRegistryKey(buf.readResourceLocation());
                yield buf.readResourceKey(registry);
            }
            case VEC3 -> buf.readVec3();
            case BLOCK_POS -> buf.readBlockPos();
            case QUATERNION -> new DQuaternion(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
            case BYTE_ARRAY -> buf.readByteArray();
            case COMPOUND_TAG -> buf.readNbt();
            default -> throw new IllegalStateException("Unknown remote procedure call argument tag " + tag);
        };
    }
}
