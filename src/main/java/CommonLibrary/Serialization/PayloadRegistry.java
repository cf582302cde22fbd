/*
 * Maps registered payload types to their specs in both directions: by runtime class for encoding
 * and by signed short object number for decoding. register rejects a duplicate class or number
 * before changing anything. It then records the spec in a list kept in registration order, in a
 * class map and in one of two arrays indexed by number, one for zero and up and one for negatives.
 * Lookups, poolOf, objectNumberOf and decode only read these structures.
 */
package CommonLibrary.Serialization;

import CommonLibrary.crypto.EncryptionType;
import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Holds a set of {@link PayloadSpec}s and provides fast lookups used for serialization
 * and deserialization.
 */
public class PayloadRegistry {
    private final List<PayloadSpec> specsList;
    /**
     * Read-only view of specsList returned by getSpecs; it shows later registrations too.
     */
    private final List<PayloadSpec> specsView;
    private final Map<Class<? extends FramedPayload>, PayloadSpec> specsByType;
    /**
     * Slot n holds the spec with object number n; the array grows on demand and unused slots are
     * null.
     */
    private PayloadSpec[] specsByNumber;
    /**
     * Slot -1 - n holds the spec with negative number n, so -1 maps to 0 and -32768 to 32767.
     */
    private PayloadSpec[] specsByNegativeNumber;
    public final String name;

    public PayloadRegistry(String name) {
        this.name = name;
        this.specsList = new ArrayList<>();
        this.specsView = Collections.unmodifiableList(specsList);
        this.specsByType = new HashMap<>();
        this.specsByNumber = new PayloadSpec[0];
        this.specsByNegativeNumber = new PayloadSpec[0];
    }

    public Optional<PayloadSpec> find(FramedPayload message) {
        return Optional.ofNullable(lookup(message));
    }

    public Optional<PayloadSpec> find(short number) {
        return Optional.ofNullable(lookup(number));
    }

    /**
     * Matches the exact runtime class, so an instance of a subclass of a registered type gives
     * null.
     */
    public PayloadSpec lookup(FramedPayload message) {
        if (message == null) return null;
        return specsByType.get(message.getClass());
    }

    /**
     * Uses the same index mapping as indexSpec; a number past the table's end or an empty slot
     * gives null rather than an exception.
     */
    public PayloadSpec lookup(short number) {
        var table = number >= 0 ? specsByNumber : specsByNegativeNumber;
        int index = number >= 0 ? number : -1 - number;
        return index >= table.length ? null : table[index];
    }

    /** The executor pool of the given payload type, or {@link ExecutorPool#PIPELINE} if unregistered. */
    public ExecutorPool poolOf(Class<? extends FramedPayload> payloadType) {
        if (payloadType == null) return ExecutorPool.PIPELINE;
        var spec = specsByType.get(payloadType);
        return spec == null ? ExecutorPool.PIPELINE : spec.pool();
    }

    protected <T extends FramedPayload> void register(Class<T> payloadType, short objectNumber,
                                                      EncryptionType encryptionType, boolean needsSignature,
                                                      java.util.function.Function<io.netty.buffer.ByteBuf, T> reader) {
        register(payloadType, objectNumber, encryptionType, needsSignature, ExecutorPool.PIPELINE, reader);
    }

    protected <T extends FramedPayload> void register(Class<T> payloadType, short objectNumber,
                                                      EncryptionType encryptionType, boolean needsSignature,
                                                      ExecutorPool pool,
                                                      java.util.function.Function<io.netty.buffer.ByteBuf, T> reader) {
        // Both duplicate checks run before any change, so a rejected registration leaves the list,
        // map and arrays untouched.
        if (specsByType.containsKey(payloadType)) {
            throw new IllegalStateException("[" + name + "] Duplicate specification type: " + payloadType.getName());
        }

        if (lookup(objectNumber) != null) {
            throw new IllegalStateException("[" + name + "] Duplicate specification object number: " + objectNumber);
        }

        // Widens the typed reader to a Function returning FramedPayload so every spec stores the
        // same reader type.
        Function<ByteBuf, FramedPayload> reflectionFreeReader = reader::apply;

        PayloadSpec spec = new PayloadSpec(payloadType, objectNumber, encryptionType,
                needsSignature, pool, reflectionFreeReader);

        specsList.add(spec);
        specsByType.put(payloadType, spec);
        indexSpec(spec);
    }

    private void indexSpec(PayloadSpec spec) {
        var number = spec.objectNumber();
        int index = number >= 0 ? number : -1 - number;
        if (number >= 0) {
            specsByNumber = growArray(specsByNumber, index);
            specsByNumber[index] = spec;
        } else {
            specsByNegativeNumber = growArray(specsByNegativeNumber, index);
            specsByNegativeNumber[index] = spec;
        }
    }

    /**
     * Capacity starts at 16 or the current length and doubles until it exceeds index; existing
     * slots are copied over. Example: an empty table and index 20 grow from 16 to 32, and index
     * 32767 needs 32768 slots.
     */
    private static PayloadSpec[] growArray(PayloadSpec[] specs, int index) {
        if (index < specs.length) {
            return specs;
        }
        int capacity = Math.max(16, specs.length);
        while (capacity <= index) {
            capacity *= 2;
        }
        var larger = new PayloadSpec[capacity];
        System.arraycopy(specs, 0, larger, 0, specs.length);
        return larger;
    }


    /**
     * Unlike lookup, an unregistered or null payload raises IllegalArgumentException instead of
     * giving null.
     */
    public short objectNumberOf(FramedPayload message) {
        var spec = lookup(message);
        if (spec != null) return spec.objectNumber();
        throw new IllegalArgumentException("[" + name + "] No specification found for " + (message == null ? "null" : message.getClass().getName()));
    }

    /**
     * Decode a payload body of the given message code from {@code buffer}.
     */
    public FramedPayload decode(io.netty.buffer.ByteBuf buffer, short messageCode) {
        // An unknown code is rejected before anything is read from buffer; otherwise reading is
        // left to the spec.
        var spec = lookup(messageCode);
        if (spec == null) throw new IllegalArgumentException("[" + name + "] Unknown object number: " + messageCode);
        return spec.read(buffer);
    }

    public java.util.List<PayloadSpec> getSpecs() {
        return specsView;
    }
}
