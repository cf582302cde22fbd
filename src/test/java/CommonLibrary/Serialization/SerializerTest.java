/*
 * Round-trip tests for Serializer: every value written to a ByteBuf must read back equal, and
 * where a size function exists it must match the bytes written. The tests cover scalars and
 * nullable values, dates read in another time zone, bounds that apply only inside a BoundsScope,
 * the int and long list encodings, payload collections and maps, files of payloads read in chunks,
 * images, a PayloadRegistry that decodes by object number, and length-prefixed framing. Tests that
 * share one buffer read values in the order they were written and end with nothing left unread.
 */
package CommonLibrary.Serialization;

import CommonLibrary.ByteCodedEnum;
import CommonLibrary.VersionInfo;
import CommonLibrary.VersionRange;
import CommonLibrary.fileio.StreamingFileBuffer;
import CommonLibrary.progress.NullProgressListener;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class SerializerTest {

    @Test
    void scalarValuesRoundTripAndSizesMatch() {
        ByteBuf buf = Unpooled.buffer();
        // null, the text null and the empty string must stay distinct, and a string with non-ASCII
        // characters must still match its size.
        String[] strings = {null, "null", "", "grüße ✓"};
        for (String s : strings) {
            // Measured as growth of the writer index, the bytes this one write adds.
            int before = buf.writerIndex();
            Serializer.writeString(s, buf);
            assertEquals(Serializer.sizeOf(s), buf.writerIndex() - before);
            assertEquals(s, Serializer.readString(buf));
        }

        UUID uuid = UUID.randomUUID();
        Serializer.writeUUID(uuid, buf);
        assertEquals(uuid, Serializer.readUUID(buf));

        // Each value is read back before the next is written, so the buffer is empty before each
        // write and readableBytes is the size of that single encoding.
        for (long v : new long[]{0, 127, 128, -1, Long.MAX_VALUE, Long.MIN_VALUE}) {
            Serializer.writeVarLong(v, buf);
            assertEquals(Serializer.varLongSize(v), buf.readableBytes());
            assertEquals(v, Serializer.readVarLong(buf));
            // The ZigZag form is checked on the same values, including both ends of the long
            // range.
            Serializer.writeZigZagLong(v, buf);
            assertEquals(v, Serializer.readZigZagLong(buf));
        }
        for (int v : new int[]{0, 300, -1, Integer.MIN_VALUE}) {
            Serializer.writeVarInt(v, buf);
            assertEquals(Serializer.varIntSize(v), buf.readableBytes());
            assertEquals(v, Serializer.readVarInt(buf));
            Serializer.writeZigZagInt(v, buf);
            assertEquals(Serializer.sizeOfZigZagInt(v), buf.readableBytes());
            assertEquals(v, Serializer.readZigZagInt(buf));
        }

        Serializer.writeNullableInt(null, buf);
        Serializer.writeNullableInt(7, buf);
        Serializer.writeNullableLong(null, buf);
        Serializer.writeNullableLong(-9L, buf);
        Serializer.writeNullableBoolean(null, buf);
        Serializer.writeNullableBoolean(true, buf);
        // Each nullable write must match sizeOf of the same boxed value, null included, so the six
        // sizes add up to everything written.
        assertEquals(Serializer.sizeOf((Integer) null) + Serializer.sizeOf(7) + Serializer.sizeOf((Long) null)
                + Serializer.sizeOf(-9L) + Serializer.sizeOf((Boolean) null) + Serializer.sizeOf(true), buf.readableBytes());
        assertNull(Serializer.readNullableInt(buf));
        assertEquals(7, Serializer.readNullableInt(buf));
        assertNull(Serializer.readNullableLong(buf));
        assertEquals(-9L, Serializer.readNullableLong(buf));
        assertNull(Serializer.readNullableBoolean(buf));
        assertTrue(Serializer.readNullableBoolean(buf));

        // 29 February checks a leap day, and the nanoseconds check that the date-time keeps full
        // precision.
        LocalDate date = LocalDate.of(2024, 2, 29);
        LocalDateTime time = LocalDateTime.of(2024, 2, 29, 13, 14, 15, 123_456_789);
        OffsetDateTime offsetTime = OffsetDateTime.of(time, ZoneOffset.UTC);
        Serializer.writeLocalDate(date, buf);
        Serializer.writeLocalDateTime(time, buf);
        Serializer.writeNullableLocalDateTime(null, buf);
        Serializer.writeNullableOffsetDateTime(offsetTime, buf);
        assertEquals(date, Serializer.readLocalDate(buf));
        assertEquals(time, Serializer.readLocalDateTime(buf));
        assertNull(Serializer.readNullableLocalDateTime(buf));
        assertEquals(offsetTime, Serializer.readNullableOffsetDateTime(buf));

        BigDecimal decimal = new BigDecimal("-12345.678900");
        Path path = Path.of("a", "b.txt");
        URI uri = URI.create("https://example.org/a?b=c");
        Serializer.writeBigDecimal(decimal, buf);
        Serializer.writePath(path, buf);
        Serializer.writeURI(uri, buf);
        assertEquals(Serializer.sizeOf(decimal) + Serializer.sizeOf(path) + Serializer.sizeOf(uri), buf.readableBytes());
        assertEquals(decimal, Serializer.readBigDecimal(buf));
        assertEquals(path, Serializer.readPath(buf));
        assertEquals(uri, Serializer.readURI(buf));

        ByteCodedEnum kind = new ByteCodedEnum(200);
        // Patch 300 does not fit in a byte, so the range must carry the patch as the short it is
        // declared as.
        Serializer.writeVersionRange(new VersionRange(new VersionInfo((byte) 1, (byte) 2, (short) 300),
                new VersionInfo((byte) 2, (byte) 0, (short) 1), true), buf);
        // ByteCodedEnum(200) creates code 200: reading it back returns the same instance, and code
        // 201, never created, looks up as null.
        Serializer.writeKind(kind, buf);
        VersionRange range = Serializer.readVersionRange(buf);
        assertEquals(300, range.getLow().getPatch());
        assertEquals(2, range.getHigh().getMajor());
        assertTrue(range.isInclusive());
        assertSame(kind, Serializer.readKind(buf));
        assertNull(ByteCodedEnum.fromCode((byte) 201));
        assertEquals(0, buf.readableBytes());

        // A six-byte encoding, five 0x80 bytes followed by 1, must be refused with
        // SerializationBoundsException.
        ByteBuf tooLong = Unpooled.wrappedBuffer(new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1});
        assertThrows(SerializationBoundsException.class, () -> Serializer.readVarInt(tooLong));
    }

    @Test
    void aDateReadsTheSameInAnotherTimeZone() {
        LocalDate date = LocalDate.of(2024, 2, 29);
        ByteBuf buf = Unpooled.buffer();
        TimeZone zone = TimeZone.getDefault();
        try {
            // The date is written in one zone and read in another far from it, and must come back
            // as the same calendar day.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
            Serializer.writeLocalDate(date, buf);
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertEquals(date, Serializer.readLocalDate(buf));
            // Local midnight, as dates were stored before, still reads in its own zone.
            buf.writeLong(date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
            assertEquals(date, Serializer.readLocalDate(buf));
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void boundsApplyOnlyInsideAScope() {
        ByteBuf buf = Unpooled.buffer();
        // A 70,000-character string: inside a BoundsScope reading it must fail, outside the same
        // bytes read normally.
        String big = "x".repeat(70_000);
        Serializer.writeString(big, buf);
        try (BoundsScope scope = BoundsScope.open()) {
            // duplicate has its own reader index, so the failed read leaves buf untouched for the
            // read after the scope closes.
            assertThrows(SerializationBoundsException.class, () -> Serializer.readString(buf.duplicate()));
        }
        assertEquals(big, Serializer.readString(buf));
    }

    @Test
    void intAndLongListEncodingsRoundTrip() {
        // The ints never decrease and are reused for the monotone write below; the repeated 3 is
        // dropped only by the bitmap form.
        IntArrayList ints = new IntArrayList(new int[]{0, 3, 3, 17, 1000, 65_536, 1 << 20});
        LongArrayList longs = new LongArrayList(new long[]{-5, 0, 7, 1L << 40, Long.MAX_VALUE});
        long[] sorted = {Long.MIN_VALUE, -1000, -1, 0, 5, 1L << 50};
        ByteBuf buf = Unpooled.buffer();
        // These targets are reused by every read, so each read must replace what the list held
        // before, or the later equality checks fail.
        IntArrayList intsBack = new IntArrayList();
        LongArrayList longsBack = new LongArrayList();

        Serializer.writeCompressedIntList(ints, buf);
        Serializer.readCompressedIntList(buf, intsBack);
        assertEquals(ints, intsBack);
        Serializer.writeLongList(longs, buf);
        Serializer.readLongList(buf, longsBack);
        assertEquals(longs, longsBack);
        Serializer.writeLongArrayGetSize(longs.toLongArray(), buf);
        assertArrayEquals(longs.toLongArray(), Serializer.readCompressedLongs(buf));

        // The monotone writer takes the int list here, and readMonotoneIntList reads it back as
        // ints.
        Serializer.writeMonotoneLongList(ints, buf);
        Serializer.readMonotoneIntList(buf, intsBack);
        assertEquals(ints, intsBack);
        Serializer.writeMonotoneLongArray(new long[]{1, 2, 2, 9, 1L << 33}, buf);
        assertArrayEquals(new long[]{1, 2, 2, 9, 1L << 33}, Serializer.readMonotoneLongArray(buf));
        Serializer.writeSortedLongs(sorted, buf);
        assertArrayEquals(sorted, Serializer.readSortedLongs(buf));

        Serializer.writeDeltaIntList(ints, buf);
        Serializer.readDeltaIntList(buf, intsBack);
        assertEquals(ints, intsBack);
        Serializer.writeDeltaLongList(longs, buf);
        Serializer.readDeltaLongList(buf, longsBack);
        assertEquals(longs, longsBack);

        Serializer.writeBitmapIntList(ints, buf);
        Serializer.readBitmapIntList(buf, intsBack);
        // The bitmap form keeps a set: the repeated 3 comes back once, in ascending order.
        assertEquals(new IntArrayList(new int[]{0, 3, 17, 1000, 65_536, 1 << 20}), intsBack);
        LongArrayList set = new LongArrayList(new long[]{0, 7, 1L << 40});
        Serializer.writeRoaringLongList(set, buf);
        Serializer.readRoaringLongList(buf, longsBack);
        assertEquals(set, longsBack);

        Serializer.writeIntListElements(ints, buf);
        Serializer.readPositiveIntList(buf, intsBack);
        assertEquals(ints, intsBack);
        int start = buf.writerIndex();
        Serializer.writeIntList(ints, buf);
        // sizeOf of an IntArrayList must equal the bytes writeIntList adds, measured by writer
        // index growth.
        assertEquals(Serializer.sizeOf(ints), buf.writerIndex() - start);
        Serializer.readIntList(buf, intsBack);
        assertEquals(ints, intsBack);
        Serializer.writeLongArray(longs.toLongArray(), buf);
        assertArrayEquals(longs.toLongArray(), Serializer.readLongArray(buf));
        Serializer.writeLongCollection(longs, buf);
        assertEquals(longs, Serializer.readCountedLongList(buf, new LongArrayList()));
        // Every write above has its matching read, so nothing is left in the buffer.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void payloadCollectionsAndMapsRoundTrip() {
        // The null name checks that a payload's nullable string survives inside a collection.
        List<Item> items = List.of(new Item("a", 1), new Item(null, -2), new Item("ç", 300));
        ByteBuf buf = Unpooled.buffer();
        Serializer.writeCollection(items, buf);
        assertEquals(Serializer.sizeOf(items), buf.readableBytes());
        assertEquals(items, Serializer.readObjectList(buf, Item.class));

        Serializer.writeArray(items.toArray(new Item[0]), buf);
        assertArrayEquals(items.toArray(), Serializer.readObjectArray(buf, Item.class));
        List<Class<? extends Item>> types = List.of(Item.class);
        Serializer.writeTypedCollection(items, buf, types);
        // Reading takes the same type list that writing used.
        assertEquals(items, Serializer.readTypedList(buf, types));

        // Keys and values are both Items, so this round trip depends on Item's equals and
        // hashCode.
        Map<Item, Item> map = new HashMap<>(Map.of(new Item("k", 1), new Item("v", 2), new Item("k2", 3), new Item("v2", 4)));
        Serializer.writeMap(map, buf);
        assertEquals(Serializer.sizeOf(map), buf.readableBytes());
        assertEquals(map, Serializer.readMap(buf, Item.class, Item.class));

        Object2LongOpenHashMap<String> longMap = new Object2LongOpenHashMap<>(Map.of("x", 1L, "y", -7L));
        Serializer.writeStringLongMap(longMap, buf);
        assertEquals(Serializer.sizeOf(longMap), buf.readableBytes());
        assertEquals(longMap, Serializer.readStringLongMap(buf));

        Map<String, Item> keyMap = Map.of("p", new Item("q", 5));
        Serializer.writeStringKeyMap(keyMap, buf);
        assertEquals(Serializer.sizeOfStringKeyMap(keyMap), buf.readableBytes());
        assertEquals(keyMap, Serializer.readStringKeyMap(buf, Item.class));
        Map<Item, String> valueMap = Map.of(new Item("q", 5), "p");
        Serializer.writeStringValueMap(valueMap, buf);
        assertEquals(valueMap, Serializer.readStringValueMap(buf, Item.class));
        Map<String, String> stringMap = Map.of("a", "b", "c", "d");
        Serializer.writeStringMap(stringMap, buf);
        assertEquals(Serializer.sizeOfStringMap(stringMap), buf.readableBytes());
        assertEquals(stringMap, Serializer.readStringMap(buf));
    }

    @Test
    void filesOfPayloads(@TempDir Path dir) throws Exception {
        List<Item> items = List.of(new Item("a", 1), new Item("b", 1L << 40), new Item("c", -3));
        Path objects = dir.resolve("objects.bin");
        Serializer.writeFileObjects(items, objects);
        assertEquals(items, Serializer.readFileObjectList(Item.class, objects));

        Path indexed = dir.resolve("indexed.bin");
        // The returned offsets mark where each item starts in the file, so readObjectAt with
        // offsets[1] fills the empty Item with the second one.
        long[] offsets = Serializer.writeCollectionToFile(items, indexed, new NullProgressListener());
        Item second = new Item();
        Serializer.readObjectAt(offsets[1], indexed, second);
        assertEquals(items.get(1), second);

        Path listed = dir.resolve("listed.bin");
        Serializer.writeListToFile(items, listed, new NullProgressListener());
        // The list holds one empty Item per stored item, and readObjectsFromFile fills them in
        // file order.
        ArrayList<ReadablePayload> back = new ArrayList<>(List.of(new Item(), new Item(), new Item()));
        Serializer.readObjectsFromFile(back, listed);
        assertEquals(items, back);

        // The fixed seed gives the same 300,000 values on every run, so a failure repeats.
        long[] big = new Random(1).longs(300_000).toArray();
        Path array = dir.resolve("array.bin");
        Serializer.writeFileObject(new LongArrayPayload(big), array);
        assertArrayEquals(big, Serializer.readFileWith(array, Serializer::readLongArray));

        // A VarLong that starts right where the first 1 MiB chunk of the file ends.
        ByteBuf chunk = Unpooled.buffer();
        // Three bytes short of 1 MiB; with its length prefix filling those three bytes, the
        // VarLong 99 starts exactly at the second chunk.
        Serializer.writeBytes(new byte[(1 << 20) - 3], chunk);
        Serializer.writeVarLong(99, chunk);
        Path boundary = dir.resolve("boundary.bin");
        Files.write(boundary, ByteBufUtil.getBytes(chunk));
        assertEquals(Long.valueOf(99), Serializer.<Long>readFileWith(boundary, in -> {
            // Reading the padding array first leaves the next read at the VarLong on the boundary.
            Serializer.readByteArray(in);
            return Serializer.readVarLong(in);
        }));
        // A slice keeps its bytes when a later read pulls in the next chunk.
        try (StreamingFileBuffer in = StreamingFileBuffer.open(boundary, 16)) {
            ByteBuf slice = in.readSlice(4);
            in.skipBytes(30);
            assertArrayEquals(Arrays.copyOf(ByteBufUtil.getBytes(chunk), 4), ByteBufUtil.getBytes(slice));
        }

        Path missing = dir.resolve("missing.bin");
        // A missing file gives null for single values and an empty list for lists instead of an
        // exception.
        assertNull(Serializer.readFileWith(missing, Serializer::readLongArray));
        assertNull(Serializer.readFileObject(Item.class, missing));
        assertTrue(Serializer.readFileObjectList(Item.class, missing).isEmpty());
    }

    @Test
    void anImageBetweenTwoIntsReadsBack() {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xFF0000);
        ByteBuf buf = Unpooled.buffer();
        // The ints before and after the image show that reading the image consumes exactly its own
        // bytes, so the next read finds 22.
        buf.writeInt(11);
        Serializer.writeImage(image, "png", buf);
        buf.writeInt(22);

        assertEquals(11, buf.readInt());
        BufferedImage back = Serializer.readImage(buf);
        assertEquals(20, back.getWidth());
        assertEquals(10, back.getHeight());
        // getRGB returns ARGB, so the alpha byte is masked off before comparing with pure red.
        assertEquals(0xFF0000, back.getRGB(3, 4) & 0xFFFFFF);
        assertEquals(22, buf.readInt());
    }

    /**
     * Registers Item under number 3 and LongArrayPayload under -2 on BLOCKING_IO, each with a
     * function that decodes a buffer into that type; Item gets no pool here and is expected on
     * PIPELINE.
     */
    static class Registry extends PayloadRegistry {
        Registry() {
            super("test");
            register(Item.class, (short) 3, null, false, buf -> Serializer.readObject(buf, Item.class));
            register(LongArrayPayload.class, (short) -2, null, true, ExecutorPool.BLOCKING_IO,
                    buf -> new LongArrayPayload(Serializer.readLongArray(buf)));
        }
    }

    @Test
    void registryDecodesByNumber() {
        Registry registry = new Registry();
        ByteBuf buf = Unpooled.buffer();
        new Item("z", 26).writeTo(buf);
        // decode chooses the reader by number, so the bytes of an Item written directly come back
        // through number 3.
        assertEquals(new Item("z", 26), registry.decode(buf, (short) 3));
        assertEquals(-2, registry.objectNumberOf(new LongArrayPayload(new long[0])));
        assertEquals(ExecutorPool.BLOCKING_IO, registry.poolOf(LongArrayPayload.class));
        assertEquals(ExecutorPool.PIPELINE, registry.poolOf(Item.class));
        // Number 3 already belongs to Item, so giving it to another type throws
        // IllegalStateException, and decoding the unregistered number 4 throws
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class,
                () -> registry.register(LongArrayPayload.class, (short) 3, null, false, b -> null));
        assertThrows(IllegalArgumentException.class, () -> registry.decode(buf, (short) 4));
    }

    @Test
    void lengthPrefixedPayloads() {
        Item item = new Item("hello", 42);
        ByteBuf out = Unpooled.buffer();
        PayloadCodec.writeLengthPrefixed(ByteBufAllocator.DEFAULT, out, item, "item");
        // The frame starts with a 4-byte int equal to encodedSize, followed by the payload bytes.
        assertEquals(item.encodedSize(), out.readInt());
        assertEquals(item, Serializer.readObject(out, Item.class));
        // The third argument, 3, is smaller than the item's encoded size, and the call must fail
        // with a bounds error.
        assertThrows(SerializationBoundsException.class,
                () -> PayloadCodec.serializeToBuffer(ByteBufAllocator.DEFAULT, item, 3, "item"));
    }

    /** A long array as one payload, written as Serializer writes a long array. */
    record LongArrayPayload(long[] values) implements FramedPayload {
        @Override
        public void writeTo(ByteBuf buffer) {
            // Written exactly as writeLongArray writes the array, so both readFileWith with
            // readLongArray and the registry's reader decode it.
            Serializer.writeLongArray(values, buffer);
        }

        @Override
        public int encodedSize() {
            // Must agree with writeTo, so the size is taken from Serializer's size for the same
            // long array.
            return Serializer.sizeOf(values);
        }
    }
}
