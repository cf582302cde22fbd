/*
 * Encodes values into Netty ByteBufs and decodes them back, as matched writer, reader and sizeOf
 * methods. Writers and readers must agree byte for byte, so every readX mirrors a writeX: counts
 * and lengths are VarInts, strings are masked UTF-8, and dates are epoch seconds plus nanos. The
 * sizeOf methods predict exactly how many bytes a writer emits. writeCollection and the file
 * writers rely on that when they check a payload's encodedSize against the bytes it really wrote,
 * and when they size buffers ahead of time. Large integer lists can use compressed forms:
 * differential integer compression, Elias-Fano monotone lists, deltas and Roaring bitmaps. The
 * file helpers batch or memory-map payloads in the same count-then-items layout that
 * readObjectList reads back.
 */
package CommonLibrary.Serialization;

import CommonLibrary.Exceptions.CommonException;
import CommonLibrary.FileHandling.FileSystemHelper;
import CommonLibrary.ByteCodedEnum;
import CommonLibrary.VersionInfo;
import CommonLibrary.VersionRange;
import CommonLibrary.Collections.LongBitVector;
import CommonLibrary.bitmap.MonotoneLongList;
import CommonLibrary.Functions.MapUtils;
import CommonLibrary.Functions.MathUtils;
import CommonLibrary.Functions.NumberUtils;
import CommonLibrary.Functions.ReflectionUtils;
import CommonLibrary.image.ImageIoUtils;
import CommonLibrary.progress.ProgressListener;
import CommonLibrary.fileio.StreamingFileBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortCollection;
import it.unimi.dsi.sux4j.bits.SimpleSelect;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.SneakyThrows;

import me.lemire.integercompression.differential.IntegratedIntCompressor;

import org.roaringbitmap.RoaringBitmap;
import org.roaringbitmap.longlong.LongIterator;
import org.roaringbitmap.longlong.Roaring64NavigableMap;

/**
 * Holds no instance state; all methods are static and share only the constants below, so each call
 * depends only on its arguments and the buffer's reader and writer indexes.
 */
public class Serializer {

	/**
	 * Every string written or sized here goes through this charset, so sizeOf(String) and
	 * writeString count the same bytes.
	 */
	private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
	/**
	 * The text used on the wire for a null string reference; readers turn it back into null.
	 */
	private static final String NULL_TEXT = "null";
	/**
	 * The four UTF-8 bytes of NULL_TEXT; toBytes hands out a clone because applyMask flips bytes
	 * in place and would otherwise corrupt this shared array.
	 */
	private static final byte[] NULL_BYTES = NULL_TEXT.getBytes(UTF8_CHARSET);
	/**
	 * One byte that stands for the literal text "null"; 0xFF never occurs in UTF-8 output, so it
	 * cannot clash with an encoded real string.
	 */
	private static final byte[] NULL_MARKER_BYTES = new byte[] { (byte) 0xFF };

	/**
	 * Two big-endian longs, the most significant half first, as writeUUID emits them.
	 */
	public static final int UUID_BYTES = 16;
	public static final int INT_BYTES = 4;
	public static final int BOOLEAN_BYTES = 1;
	/**
	 * Eight bytes of epoch seconds plus four bytes of nanos; OFFSET_DATE_TIME_BYTES has the same
	 * layout.
	 */
	public static final int LOCAL_DATE_TIME_BYTES = 12;
	public static final int OFFSET_DATE_TIME_BYTES = 12;
	/**
	 * The twelve date-time bytes plus the one-byte null flag written by
	 * writeNullableOffsetDateTime.
	 */
	public static final int NULLABLE_DATE_TIME_BYTES = 13;

	/**
	 * Flips bits 1, 3, 4 and 7 of every byte in place, which is XOR with 0x9A; for example 'a'
	 * (0x61) becomes 0xFB. An empty array is left unchanged.
	 */
	public static void applyMask(byte[] input) {
		for (int i = 0; i < input.length; i++) {
			input[i] ^= 0b0000_0010; // Bit 1
			input[i] ^= 0b0000_1000; // Bit 3
			input[i] ^= 0b0001_0000; // Bit 4
			input[i] ^= 0b1000_0000; // Bit 7
		}
	}

	// Removes the mask again; XOR with the same bits is its own inverse
	public static void removeMask(byte[] input) {
		applyMask(input);
	}

	/**
	 * Reads the two longs in the same order writeUUID writes them, consuming exactly UUID_BYTES.
	 */
	public static UUID readUUID(ByteBuf in) {
		long mostSignificantBits = in.readLong();
		long leastSignificantBits = in.readLong();
		return new UUID(mostSignificantBits, leastSignificantBits);
	}

	/**
	 * Only the byte 1 gives true; 0, and any other value such as 2, gives false.
	 */
	public static boolean readBoolean(ByteBuf in) {
		return in.readByte() == 1;
	}

	/**
	 * Delegates with Limits.SMALL_BOUND as the cap on the encoded byte length.
	 */
	public static String readString(ByteBuf in) {
		return readStringLimited(in, Limits.SMALL_BOUND);
	}

	/**
	 * Reverses writeString: a VarInt byte count, then that many masked bytes, then the null and
	 * marker decoding in decodeString.
	 */
	public static String readStringLimited(ByteBuf in, int maxBytes) {
		// The length is the masked byte count, not a character count; multi-byte UTF-8 characters
		// make it larger than String.length().
		int length = readVarInt(in);
		Limits.checkWireLength(length, maxBytes, "string");
		// An empty string is written as a zero length with no body, so it returns early before any
		// unmasking or decoding.
		if (length == 0)
			return "";

		// A fresh array is needed because removeMask changes it in place.
		byte[] stringBytes = new byte[length];
		in.readBytes(stringBytes);

		// Must come before decoding; the masked bytes are not valid UTF-8 in general.
		removeMask(stringBytes);

		return decodeString(stringBytes);
	}

	/**
	 * Reverses toBytes: the one-byte marker means the literal text "null", and the decoded text
	 * "null" means a null reference.
	 */
	private static String decodeString(byte[] encodedBytes) {
		// Checked before UTF-8 decoding, because 0xFF alone would decode to a replacement
		// character.
		if (Arrays.equals(encodedBytes, NULL_MARKER_BYTES))
			return NULL_TEXT;

		String decodedString = new String(encodedBytes, UTF8_CHARSET);
		// A real string "null" never arrives as these bytes, since toBytes writes it as the
		// marker, so this case can only be the null reference.
		if (decodedString.equals(NULL_TEXT))
			return null;
		else
			return decodedString;
	}

	/**
	 * Reads an older string layout: a two-byte length instead of a VarInt, then masked UTF-8. Only
	 * the text "null" is turned into null here; the one-byte marker is not checked.
	 */
	public static String readShortString(ByteBuf in) {
		// The mask with 0xFFFF turns the signed short into 0..65535, so lengths over 32767 do not
		// come out negative.
		int stringLength = (in.readShort() & 0xFFFF); // Read as unsigned short
		if (stringLength == 0)
			return "";

		// The zero-length case returns before this check, so an empty string never reaches the
		// limit.
		Limits.checkWireLength(stringLength, Limits.SMALL_BOUND, "obsolete string");

		byte[] stringBytes = new byte[stringLength];
		in.readBytes(stringBytes);

		removeMask(stringBytes);

		// Convert byte array to string using UTF-8 encoding
		String temp = new String(stringBytes, 0, stringLength, UTF8_CHARSET);
		if (temp.equals(NULL_TEXT))
			return null;
		else
			return temp;
	}

	// Deserialize a UNIX timestamp back into a LocalDate
	public static LocalDate readLocalDate(ByteBuf in) {
		// Worked example: 1970-01-02 written by writeLocalDate is 86400, a whole number of days,
		// so it gives epoch day 1; -86400 % 86400 is also 0 and gives epoch day -1.
		long unixTimestamp = in.readLong();
		// Midnight UTC is the date itself in every time zone
		if (unixTimestamp % 86400 == 0)
			return LocalDate.ofEpochDay(unixTimestamp / 86400);
		// Otherwise it is local midnight, as older versions wrote it: convert it in this time zone
		Instant instant = Instant.ofEpochSecond(unixTimestamp);
		return LocalDate.ofInstant(instant, ZoneId.systemDefault());
	}

	/**
	 * Stored as its string form, so its size is sizeOf(URI) and readURI parses it again with
	 * URI.create.
	 */
	public static void writeURI(URI uri, ByteBuf out) {
		writeString(uri.toString(), out);
	}

	/**
	 * URI.create throws IllegalArgumentException when the decoded text is not a valid URI.
	 */
	public static URI readURI(ByteBuf in) {
		return URI.create(readString(in));
	}

	/**
	 * Writes sixteen bytes, high half first, matching readUUID and UUID_BYTES.
	 */
	public static void writeUUID(UUID uuid, ByteBuf out) {
		out.writeLong(uuid.getMostSignificantBits());
		out.writeLong(uuid.getLeastSignificantBits());
	}

	/**
	 * toPlainString writes the digits without exponent notation, so the text reads back through
	 * the BigDecimal string constructor with the same unscaled value and scale.
	 */
	public static void writeBigDecimal(BigDecimal bd, ByteBuf out) {
		writeString(bd.toPlainString(), out);
	}

	/**
	 * Reads the string written by writeBigDecimal and parses it.
	 */
	public static BigDecimal readBigDecimal(ByteBuf in) {
		String bdString = readString(in);
		return new BigDecimal(bdString);
	}

	/**
	 * Must use the same toPlainString form as writeBigDecimal, or the predicted size would differ
	 * from the bytes written.
	 */
	public static int sizeOf(BigDecimal bd) {
		String bdString = bd.toPlainString();
		return sizeOf(bdString);
	}

	/**
	 * True is the byte 1 and false the byte 0; readBoolean treats only 1 as true.
	 */
	public static void writeBoolean(boolean value, ByteBuf out) {
		byte byteValue = (byte) (value ? 1 : 0);
		out.writeByte(byteValue);
	}

	/**
	 * Layout: VarInt byte count, then the UTF-8 bytes XOR-masked by applyMask. A null value goes
	 * out as the masked bytes of "null", and the literal text "null" as the one-byte marker.
	 */
	public static void writeString(String value, ByteBuf output) {
		// toBytes always returns an array that this call owns, so masking it cannot touch the
		// shared constants or a caller's data.
		byte[] stringBytes = toBytes(value);
		int length = stringBytes.length;

		// Masking keeps the byte count, so the length taken before it stays correct.
		applyMask(stringBytes);

		// The prefix counts bytes, matching what sizeOf(String...) adds with varIntSize.
		Serializer.writeVarInt(length, output);
		output.writeBytes(stringBytes);
	}

	/**
	 * The three cases here must match decodeString and sizeOf(String...), or a round trip or a
	 * size prediction breaks.
	 */
	private static byte[] toBytes(String value) {
		// Cloned because writeString masks the returned array in place.
		if (value == null)
			return NULL_BYTES.clone();

		else if (value.equals(NULL_TEXT))
			// Marker to avoid confusing actual null references
			return NULL_MARKER_BYTES.clone();
		else
			return value.getBytes(UTF8_CHARSET);
	}

	/**
	 * Writes the day's UTC midnight as epoch seconds, which is always a whole multiple of 86400
	 * and so takes the fast path in readLocalDate.
	 */
	public static void writeLocalDate(LocalDate date, ByteBuf out) {
		long unixTimestamp = date.atStartOfDay(ZoneOffset.UTC) // UTC, so a reader in any time zone gets the same date
				.toEpochSecond();
		out.writeLong(unixTimestamp);
	}

	/**
	 * The date-time is treated as if it were UTC, so no time zone is involved; readLocalDateTime
	 * uses UTC too and gets the same fields back. It writes LOCAL_DATE_TIME_BYTES bytes.
	 */
	public static void writeLocalDateTime(LocalDateTime time, ByteBuf out) {
		long seconds = time.toEpochSecond(ZoneOffset.UTC);
		out.writeLong(seconds);
		out.writeInt(time.getNano());
	}

	/**
	 * Only the instant is stored; the offset is dropped, so readOffsetDateTime gives the same
	 * instant expressed at UTC.
	 */
	public static void writeOffsetDateTime(OffsetDateTime time, ByteBuf out) {
		out.writeLong(time.toEpochSecond());
		out.writeInt(time.getNano());
	}

	/**
	 * Writes a flag byte, 0 for null and 1 otherwise, then the twelve-byte instant only when the
	 * value is present.
	 */
	public static void writeNullableOffsetDateTime(OffsetDateTime time, ByteBuf out) {
		if (time == null)
			out.writeByte(0); // Null
		else {
			out.writeByte(1); // Not null
			writeOffsetDateTime(time, out);
		}
	}

	/**
	 * Any non-zero flag is taken as present, so only 0 yields null.
	 */
	public static OffsetDateTime readNullableOffsetDateTime(ByteBuf in) {
		return in.readByte() == 0 ? null : readOffsetDateTime(in);
	}

	/**
	 * The result always has the offset ZoneOffset.UTC, whatever offset the writer had.
	 */
	public static OffsetDateTime readOffsetDateTime(ByteBuf in) {
		long seconds = in.readLong();
		int nanos = in.readInt();
		return OffsetDateTime.ofInstant(Instant.ofEpochSecond(seconds, nanos), ZoneOffset.UTC);
	}

	/**
	 * Mirrors writeLocalDateTime: seconds and nanos read as UTC fields.
	 */
	public static LocalDateTime readLocalDateTime(ByteBuf in) {
		long seconds = in.readLong();
		int nanos = in.readInt();
		return LocalDateTime.ofEpochSecond(seconds, nanos, ZoneOffset.UTC);
	}

	/**
	 * Stored as a masked string, so sizeOf(Path) must use the same toString form.
	 */
	public static void writePath(Path path, ByteBuf out) {
		writeString(path.toString(), out); // Serialize the Path as a string
	}

	public static Path readPath(ByteBuf in) {
		return Path.of(readString(in)); // Deserialize the Path using Path.of()
	}

	/**
	 * Uses the same path.toString() form as writePath, so the size matches what is written.
	 */
	public static int sizeOf(Path path) {
		String pathString = path.toString();
		return sizeOf(pathString);
	}

	/**
	 * Uses uri.toString(), the same form writeURI writes.
	 */
	public static int sizeOf(URI uri) {
		String uriString = uri.toString();
		return sizeOf(uriString);

	}

	/**
	 * Sums the encoded size of each string exactly as writeString lays it out: the VarInt length
	 * plus the payload bytes. Example: "abc" is 3 bytes plus 1 for the length, 4 in all.
	 */
	public static int sizeOf(String... strings) {
		int size = 0;
		for (String string : strings) {
			// Null is written as the four bytes of "null", and a length of 4 takes one VarInt
			// byte, hence 5.
			if (string == null) {
				size += NULL_BYTES.length + 1; // +1 for the length prefix
			} else {
				// The literal "null" is written as the one-byte marker, so it costs 2 bytes in
				// all.
				if (string.equals(NULL_TEXT)) {
					size += NULL_MARKER_BYTES.length + 1; // +1 for the length prefix
				} else {
					byte[] stringBytes = string.getBytes(UTF8_CHARSET);
					// Payloads of up to 127 bytes need a one-byte length and longer ones more. A
					// 200-byte string costs 200 + 2.
					size += stringBytes.length + varIntSize(stringBytes.length);
				}
			}
		}
		return size;
	}

	/**
	 * Counts the bytes writeVarInt emits, one per 7-bit group. Example: 300 has bits above 0x7F
	 * but none above 0x3FFF, so it is 2. Any negative int has its top bit set and always takes 5.
	 */
	public static int varIntSize(int value) {
		// Check from least significant byte upward:
		if ((value & ~0x7F) == 0)
			return 1;
		else if ((value & ~0x3FFF) == 0)
			return 2;
		else if ((value & ~0x1FFFFF) == 0)
			return 3;
		else if ((value & ~0xFFFFFFF) == 0)
			return 4;
		else
			return 5; // 32 bits max
	}

	/**
	 * Counts the bytes writeVarLong emits, one per 7-bit group; 300 is below 2^14, so it takes 2
	 * bytes.
	 */
	public static int varLongSize(long value) {
		// A negative long has bit 63 set, and writeVarLong shifts it unsigned, which takes ten
		// 7-bit groups to reach zero.
		if (value < 0)
			return 10; // negative values require 10 bytes in the 7-bit varint encoding

		// Leading zero-bit logic to determine how many 7-bit bytes are needed
		if (value < (1L << 7))
			return 1; // Less than 2^7 -> 1 byte
		if (value < (1L << 14))
			return 2; // Less than 2^14 -> 2 bytes
		if (value < (1L << 21))
			return 3; // Less than 2^21 -> 3 bytes
		if (value < (1L << 28))
			return 4; // Less than 2^28 -> 4 bytes
		if (value < (1L << 35))
			return 5; // Less than 2^35 -> 5 bytes
		if (value < (1L << 42))
			return 6; // Less than 2^42 -> 6 bytes
		if (value < (1L << 49))
			return 7; // Less than 2^49 -> 7 bytes
		if (value < (1L << 56))
			return 8; // Less than 2^56 -> 8 bytes
		return 9; // 2^56 or more -> 9 bytes
	}

	/**
	 * Writes all keys as one counted collection, then all values as another; readMap pairs them up
	 * again by position. keySet and values of one unmodified map iterate in matching order, which
	 * keeps each key with its value.
	 */
	public static <Key extends ReadablePayload, Value extends ReadablePayload> void writeMap(Map<Key, Value> map,
			ByteBuf buf) {
		Set<Key> keys = map.keySet();
		Collection<Value> values = map.values();

		writeCollection(keys, buf);
		writeCollection(values, buf);
	}

	/**
	 * Layout: VarInt entry count, then for each entry a VarInt key and a masked string. A null map
	 * writes count 0 and reads back as an empty map.
	 */
	public static void writeIntStringMap(Int2ObjectOpenHashMap<String> map, ByteBuf buf) {
		// Handle null case for map
		if (map == null) {
			writeVarInt(0, buf); // Write size 0 for a null map
			return;
		}

		// Write the size of the map for proper deserialization
		writeVarInt(map.size(), buf);

		// The fastutil fast iterator can reuse one entry object, so each key and value is read out
		// before moving on.
		var entryIterator = map.int2ObjectEntrySet().fastIterator();
		while (entryIterator.hasNext()) {
			Int2ObjectMap.Entry<String> entry = entryIterator.next();
			writeVarInt(entry.getIntKey(), buf);

			// Write either the actual string or an empty string for null - no distinction between the two
			String valueToWrite = (entry.getValue() != null) ? entry.getValue() : "";
			writeString(valueToWrite, buf);
		}
	}

	/**
	 * Reverses writeIntStringMap; since null values were written as "", they come back as empty
	 * strings rather than null.
	 */
	public static Int2ObjectOpenHashMap<String> readIntStringMap(ByteBuf buf) {
		int size = readVarInt(buf);

		// The count is checked before it is used as the map's initial capacity, so a bad count is
		// rejected before any allocation.
		Limits.checkWireLength(size, 100_000, "Int2ObjectOpenHashMap<String>");

		// Sized up front with the entry count so the map does not rehash while it is filled.
		Int2ObjectOpenHashMap<String> map = new Int2ObjectOpenHashMap<>(size);

		for (int i = 0; i < size; i++) {
			int key = readVarInt(buf);
			// readString already handles empty/null strings correctly
			String value = readString(buf);
			map.put(key, value);
		}

		return map;
	}

	/**
	 * Must follow writeIntStringMap step by step; a null map costs one byte, the VarInt of 0.
	 */
	public static int sizeOf(Int2ObjectOpenHashMap<String> map) {
		// Handle null values in map when calculating size
		if (map == null) {
			return varIntSize(0); // Only size variable needed for null map
		}

		int size = varIntSize(map.size());

		var entryIterator = map.int2ObjectEntrySet().fastIterator();
		while (entryIterator.hasNext()) {
			Int2ObjectMap.Entry<String> entry = entryIterator.next();
			size += varIntSize(entry.getIntKey());

			// Use consistent logic with writeIntStringMap - size of empty string if value is null
			String valueToWrite = (entry.getValue() != null) ? entry.getValue() : "";
			size += Serializer.sizeOf(valueToWrite);
		}
		return size;
	}

	/**
	 * Keys go out as a Payload collection and values as a counted list of eight-byte longs;
	 * readLongMap reads them back in that order.
	 */
	public static <Key extends ReadablePayload> void writeObjectLongMap(Object2LongOpenHashMap<Key> map, ByteBuf buf) {
		ObjectSet<Key> keys = map.keySet();
		LongCollection values = map.values();

		writeCollection(keys, buf);
		writeLongCollection(values, buf);
	}

	/**
	 * String keys then long values; readStringLongMap reads them back with readStringList and
	 * readCountedLongList.
	 */
	public static void writeStringLongMap(Object2LongOpenHashMap<String> map, ByteBuf buf) {
		ObjectSet<String> keys = map.keySet();
		LongCollection values = map.values();

		writeStrings(keys, buf);
		writeLongCollection(values, buf);
	}

	/**
	 * String keys first, then the Payload values; readStringKeyMap mirrors this.
	 */
	public static <Value extends ReadablePayload> void writeStringKeyMap(Map<String, Value> map, ByteBuf buf) {
		Set<String> keys = map.keySet();
		Collection<Value> values = map.values();

		writeStrings(keys, buf);
		writeCollection(values, buf);
	}

	/**
	 * Payload keys first, then string values; readStringValueMap mirrors this.
	 */
	public static <Key extends ReadablePayload> void writeStringValueMap(Map<Key, String> map, ByteBuf buf) {
		Set<Key> keys = map.keySet();
		Collection<String> values = map.values();

		writeCollection(keys, buf);
		writeStrings(values, buf);
	}

	/**
	 * Both halves go out as counted string lists; readStringMap zips them back by position.
	 */
	public static void writeStringMap(Map<String, String> map, ByteBuf buf) {
		Set<String> keys = map.keySet();
		Collection<String> values = map.values();

		writeStrings(keys, buf);
		writeStrings(values, buf);
	}

	/**
	 * Sums the two collection sizes, matching writeMap's two writeCollection calls.
	 */
	public static <Key extends ReadablePayload, Value extends ReadablePayload> int sizeOf(Map<Key, Value> map) {
		Set<Key> keys = map.keySet();
		Collection<Value> values = map.values();

		return sizeOf(keys) + sizeOf(values);
	}

	/**
	 * Matches writeStringKeyMap: a string list followed by a Payload collection.
	 */
	public static <Value extends ReadablePayload> int sizeOfStringKeyMap(Map<String, Value> map) {
		Set<String> keys = map.keySet();
		Collection<Value> values = map.values();

		return sizeOfStrings(keys) + sizeOf(values);
	}

	/**
	 * Matches writeStringLongMap: sizeOf(LongCollection) charges eight bytes per value plus the
	 * count.
	 */
	public static int sizeOf(Object2LongOpenHashMap<String> map) {
		ObjectSet<String> keys = map.keySet();
		LongCollection values = map.values();

		return sizeOfStrings(keys) + sizeOf(values);
	}

	/**
	 * Matches writeStringValueMap.
	 */
	public static <Key extends ReadablePayload> int sizeOfStringValueMap(Map<Key, String> map) {
		Set<Key> keys = map.keySet();
		Collection<String> values = map.values();

		return sizeOf(keys) + sizeOfStrings(values);
	}

	/**
	 * Matches writeStringMap.
	 */
	public static int sizeOfStringMap(Map<String, String> map) {
		Set<String> keys = map.keySet();
		Collection<String> values = map.values();

		return sizeOfStrings(keys) + sizeOfStrings(values);
	}

	/**
	 * Layout: VarInt count, then each item's own bytes. After each item, the growth of the writer
	 * index is checked against item.encodedSize(), so any payload whose sizeOf prediction is off
	 * fails here instead of corrupting a precomputed buffer later.
	 */
	public static <T extends Payload> void writeCollection(Collection<T> collection, ByteBuf output) {
		Serializer.writeVarInt(collection.size(), output);

		for (Payload item : collection) {
			// The position before writing is kept so the bytes this one item produced can be
			// measured.
			int oldWriterIndex = output.writerIndex();
			item.writeTo(output);
			int newWriterIndex = oldWriterIndex + item.encodedSize();
			// If the counts differ, the payload's encodedSize and writeTo disagree, and every
			// size-based buffer that holds such a payload would be wrong.
			if (output.writerIndex() != newWriterIndex)
				throw new RuntimeException("Problem serialzing " + item);
		}
	}

	/**
	 * Like writeCollection, but each item is preceded by one byte giving its class's position in
	 * classOptions, which readTypedList uses to choose the class to instantiate.
	 */
	public static <T extends Payload> void writeTypedCollection(Collection<T> collection, ByteBuf out,
			List<Class<? extends T>> classOptions) {
		Serializer.writeVarInt(collection.size(), out);

		for (Payload item : collection) {

			// Determine the corresponding index for the class in classOptions
			Class<?> clazz = item.getClass();
			// -1 stays only when no option matches, and that case throws below.
			int classIndex = -1; // default to -1 if no class found

			for (int i = 0; i < classOptions.size(); i++) {
				// The match is on the exact runtime class via equals, so a subclass of a listed
				// class is not accepted unless it is listed itself.
				if (classOptions.get(i).equals(clazz)) {
					classIndex = i;
					break;
				}
			}

			// An item whose exact class is not an option could not be read back
			if (classIndex < 0)
				throw new IllegalArgumentException("No class option for " + clazz.getName());
			// The index is written as a single byte, and readTypedList reads it as a signed byte,
			// so only the first 128 options can be read back.
			out.writeByte((byte) classIndex);
			item.writeTo(out);
		}
	}

	/**
	 * Same count-then-items layout as writeCollection but without the size check; sizeOfArray
	 * predicts its length.
	 */
	public static <T extends Payload> void writeArray(T[] array, ByteBuf buffer) {
		Serializer.writeVarInt(array.length, buffer);
		for (Payload item : array) {
			item.writeTo(buffer);
		}
	}

	/**
	 * Null is written as an empty array, so a reader gets a zero-length array, never null.
	 */
	public static void writeBytes(byte[] bytes, ByteBuf out) {
		if (bytes == null)
			bytes = new byte[0];
		Serializer.writeVarInt(bytes.length, out);
		out.writeBytes(bytes);
	}

	/**
	 * VarInt count then two big-endian bytes per char; readCharArray mirrors this.
	 */
	public static void writeChars(char[] chars, ByteBuf output) {
		Serializer.writeVarInt(chars.length, output);
		Serializer.writeCharArrayRange(chars, 0, chars.length, output);
	}

	/**
	 * VarInt count then four big-endian bytes per int; readIntArray mirrors this.
	 */
	public static void writeInts(int[] ints, ByteBuf output) {
		Serializer.writeVarInt(ints.length, output);
		Serializer.writeIntArrayRange(ints, 0, ints.length, output);
	}

	/**
	 * Same wire form as writeInts, so readIntArray or readIntList can read it back.
	 */
	public static void writeIntList(IntArrayList list, ByteBuf output) {
		Serializer.writeVarInt(list.size(), output);
		// The backing array can be longer than the list, so only the first size() elements are
		// written.
		int[] array = list.elements();
		Serializer.writeIntArrayRange(array, 0, list.size(), output);
	}

	/**
	 * Writes each element as a variable-length integer, which reduces the size for
	 * small numbers.
	 *
	 */
	public static void writeIntListElements(IntArrayList list, ByteBuf output) {
		// Each element is a plain VarInt, not zigzagged: values up to 127 take one byte, and a
		// negative value takes five. readPositiveIntList reads this form.
		Serializer.writeVarInt(list.size(), output);
		for (int value : list) {
			Serializer.writeVarInt(value, output);
		}
	}

	/**
	 * Writes the list compressed with differential integer compression, which
	 * works best on sorted lists.
	 *
	 */
	public static void writeCompressedIntList(IntArrayList list, ByteBuf output) {
		// The compressor is created per call, so no state is shared between calls or threads.
		IntegratedIntCompressor compressor = new IntegratedIntCompressor();
		int[] compressed = compressor.compress(list.toIntArray());
		Serializer.writeInts(compressed, output);
	}

	/**
	 * Replaces the output list's contents with the decoded values; the count comes from the
	 * compressed data, not from a separate field.
	 */
	public static void readCompressedIntList(ByteBuf input, IntArrayList output) {
		int[] compressed = Serializer.readIntArray(input);
		IntegratedIntCompressor compressor = new IntegratedIntCompressor();
		int[] uncompressed = compressor.uncompress(compressed);
		output.clear();
		output.addElements(0, uncompressed);
	}

	/**
	 * Writes a LongArrayList to the ByteBuf by splitting the longs into two parts,
	 * compressing each using integer compression techniques, and writing the
	 * compressed data into the output buffer.
	 * 
	 * The long values are split into the high 32 bits and the low 32 bits, which
	 * are compressed separately. These compressed parts are then written one after
	 * the other into the output buffer.
	 *
	 * @param list   The LongArrayList to be written to the buffer.
	 * @param output The ByteBuf to which the long values will be written.
	 */
	public static void writeLongList(LongArrayList list, ByteBuf output) {
		// Example of the split: 0x0000000180000000 gives high 1 and low (int) 0x80000000;
		// readLongList rebuilds it by shifting high up and masking low to 32 unsigned bits.
		IntegratedIntCompressor compressor = new IntegratedIntCompressor();

		// Split the longs into high and low parts
		int size = list.size();
		// Both halves keep the list's order, so the high and low values of one long share an index
		// after decompression.
		int[] high = new int[size];
		int[] low = new int[size];

		long[] longArray = list.toLongArray();

		for (int i = 0; i < size; i++) {
			// The unsigned shift keeps negative longs from sign-filling, although the int cast
			// would keep only the low 32 bits of the shifted value either way.
			high[i] = (int) (longArray[i] >>> 32); // Unsigned shift for high bits
			// The mask keeps exactly the low 32 bits; the int cast may make them negative, which
			// the reader undoes by masking again.
			low[i] = (int) (longArray[i] & 0xFFFFFFFFL); // Masking for low bits
		}

		// Compress the high and low parts separately
		int[] compressedHigh = compressor.compress(high);
		// The halves are compressed separately, so each must decompress to the same length, which
		// readLongList checks.
		int[] compressedLow = compressor.compress(low);

		// Write compressed arrays into output buffer
		Serializer.writeInts(compressedHigh, output);
		// High part first, then low; the reader must take them in that order.
		Serializer.writeInts(compressedLow, output);
	}

	/**
	 * Reads a LongArrayList from the ByteBuf by reading the compressed high and low
	 * parts of the long values, decompressing them, and reconstructing the original
	 * long values.
	 * 
	 * The compressed high and low parts are read from the input buffer, decompressed
	 * separately, and then combined to reconstruct the original long values, which
	 * replace the contents of the provided LongArrayList.
	 *
	 * @param input  The ByteBuf from which the compressed long values will be read.
	 * @param output The LongArrayList that receives the decompressed long values.
	 */
	public static void readLongList(ByteBuf input, LongArrayList output) {
		// Reverses writeLongList: two VarInt-counted int arrays, high parts then low parts.
		IntegratedIntCompressor compressor = new IntegratedIntCompressor();

		// Read the compressed high and low parts from the input buffer
		int[] compressedHigh = Serializer.readIntArray(input);
		int[] compressedLow = Serializer.readIntArray(input);

		// Decompress the high and low parts
		int[] high = compressor.uncompress(compressedHigh);
		int[] low = compressor.uncompress(compressedLow);

		// Ensure that high and low have the same length
		if (high.length != low.length)
			throw new IllegalStateException("Mismatched decompressed array sizes for highs and lows");
		// Both arrays have this length after the check above.
		int size = high.length;

		// Reconstruct the original long values from the decompressed high and low
		// parts, reusing the output list
		output.clear();
		// Sizing before taking elements() makes sure the backing array holds at least size longs,
		// and the old contents are overwritten.
		output.size(size);
		// Writing into the backing array directly skips a per-element add.
		long[] longs = output.elements();

		// low is masked to 32 unsigned bits before the OR; without it a negative low half would
		// sign-extend and overwrite the high half with ones.
		for (int i = 0; i < size; i++)
			longs[i] = ((long) high[i] << 32) | (low[i] & 0xFFFFFFFFL);
	}

	/**
	 * Compresses and writes a long[]'s high and low parts to the output buffer.
	 *
	 * @param values The long[] to be compressed and written.
	 * @param out    The ByteBuf to write the compressed data to.
	 * @return The size of the compressed data in bytes.
	 */
	public static int writeLongArrayGetSize(long[] values, ByteBuf out) {
		// Same wire form as writeLongList, and readCompressedLongs reads it; the return value is
		// the number of bytes this call appended.
		IntegratedIntCompressor compressor = new IntegratedIntCompressor();
		int size = values.length;
		int[] high = new int[size];
		int[] low = new int[size];

		// Split the long values into high and low parts
		for (int i = 0; i < size; i++) {
			high[i] = (int) (values[i] >>> 32); // Unsigned shift for the high bits
			low[i] = (int) (values[i] & 0xFFFFFFFFL); // Masking to get the low bits
		}

		// Compress the high and low parts separately
		int[] compressedHigh = compressor.compress(high);
		int[] compressedLow = compressor.compress(low);

		// Write the compressed arrays into the output buffer
		Serializer.writeInts(compressedHigh, out);
		Serializer.writeInts(compressedLow, out);

		// Calculate the total size of the compressed data
		int compressedHighSize = compressedHigh.length * Integer.BYTES;
		int compressedLowSize = compressedLow.length * Integer.BYTES;
		int highLengthSize = Serializer.varIntSize(compressedHigh.length);
		int lowLengthSize = Serializer.varIntSize(compressedLow.length);

		// Adds the two VarInt count prefixes, so the total equals exactly what writeInts appended.
		return compressedHighSize + compressedLowSize + highLengthSize + lowLengthSize;
	}

	/**
	 * Decompresses and reads long[] data from the input buffer, reconstructing the
	 * long values from high and low parts.
	 *
	 * @param in The ByteBuf containing the compressed long data.
	 * @return The decompressed long[].
	 * @throws IllegalStateException If the high and low array lengths do not match
	 *                               after decompression.
	 */
	public static long[] readCompressedLongs(ByteBuf in) {
		// Reverses writeLongArrayGetSize or writeLongList into a new array instead of a reused
		// list.
		IntegratedIntCompressor compressor = new IntegratedIntCompressor();

		// Read the compressed arrays from the input buffer
		int[] compressedHigh = Serializer.readIntArray(in);
		int[] compressedLow = Serializer.readIntArray(in);

		// Decompress the high and low parts
		int[] high = compressor.uncompress(compressedHigh);
		int[] low = compressor.uncompress(compressedLow);

		// Ensure that high and low have the same length
		if (high.length != low.length) {
			throw new IllegalStateException("Mismatched decompressed array sizes for highs and lows");
		}

		// Reconstruct the original long values from the decompressed high and low parts
		long[] values = new long[high.length];
		// Same recombination as readLongList, with the low half masked to avoid sign extension.
		for (int i = 0; i < high.length; i++) {
			values[i] = ((long) high[i] << 32) | (low[i] & 0xFFFFFFFFL);
		}

		return values;
	}

	/**
	 * Writes an IntArrayList to the ByteBuf by converting it to a compressed
	 * monotone list using Elias-Fano compression. The compressed list is serialized
	 * and written to the output buffer with metadata such as lengths and sizes of
	 * the long arrays.
	 *
	 * @param list   The IntArrayList to be written to the buffer.
	 * @param output The ByteBuf to which the compressed list will be written.
	 */
	public static void writeMonotoneLongList(IntArrayList list, ByteBuf output) {
		// Create a MonotoneLongList from the IntArrayList elements
		MonotoneLongList ml = new MonotoneLongList(list);

		// Write the compressed monotone list to the output buffer
		writeMonotoneLongs(ml, output);
	}

	/**
	 * Writes a compressed monotone long list to the output buffer.
	 *
	 * @param ml  The compressed monotone long list to write.
	 * @param out The ByteBuf to which the data will be written.
	 */
	private static void writeMonotoneLongs(MonotoneLongList ml, ByteBuf out) {
		// Write the length of the monotone list and lower bit count
		writeVarLong(ml.getLength(), out);
		// Layout: VarLong element count, VarInt lower-bit width, then the lower-bit longs and the
		// upper-bit longs, each as a VarInt count followed by little-endian longs.
		writeVarInt(ml.getLowerBitCount(), out);

		// Write the lower bits as a long array
		long[] lowerBits = ml.getLowerBits();
		// Unlike the array helpers elsewhere here, these words are little-endian, and
		// readMonotoneLongList must read them with readLongLE.
		writeVarInt(lowerBits.length, out);
		for (long value : lowerBits) {
			// Each word is eight bytes, so this part costs 8 * lowerBits.length plus its count.
			out.writeLongLE(value);
		}

		// Write the upper bits as a long array
		long[] upperBits = ml.getUpperBits();
		// The upper bits are written in full; the select index is not stored and is rebuilt from
		// these words on read.
		writeVarInt(upperBits.length, out);
		for (long value : upperBits) {
			out.writeLongLE(value);
		}
	}

	/**
	 * Reads a compressed monotone list from the ByteBuf and decompresses it into an
	 * IntArrayList. The values are stored in the output list.
	 *
	 * @param input  The ByteBuf from which the compressed list will be read.
	 * @param output The IntArrayList that receives the decompressed values.
	 */
	public static void readMonotoneIntList(ByteBuf input, IntArrayList output) {
		// Read the compressed monotone list from the input buffer
		MonotoneLongList ml = readMonotoneLongList(input);

		// Get the size of the decompressed long array
		long size = ml.size64();

		// Ensure output list is clear and has enough capacity to hold the elements
		output.clear();
		// The cast assumes the count fits in an int, which holds when the list was written from an
		// IntArrayList.
		output.ensureCapacity((int) size);

		// Add each value to the output list
		for (long i = 0; i < size; i++) {
			// Each value is narrowed back to int, which is exact for lists written by
			// writeMonotoneLongList from ints.
			output.add((int) ml.getLong(i));
		}
	}

	/**
	 * Reads a compressed monotone long list from the input buffer and stores it in
	 * a MonotoneLongList. The data is stored as upper and lower bits, and the upper
	 * bits are used with a select structure for retrieval.
	 *
	 * @param input The ByteBuf from which the compressed long list will be read.
	 * @return A MonotoneLongList containing the long values.
	 */
	private static MonotoneLongList readMonotoneLongList(ByteBuf input) {
		// Read the length of the monotone long list
		long length = readVarLong(input);

		// Read the lower bit count
		int lowerBitCount = readVarInt(input);

		// Read the lower bits array
		int lowerBitsLength = readVarInt(input);
		// Allocated from the count in the stream, then filled with little-endian words in the
		// order writeMonotoneLongs wrote them.
		long[] lowerBits = new long[lowerBitsLength];
		for (int i = 0; i < lowerBitsLength; i++) {
			lowerBits[i] = input.readLongLE();
		}

		// Read the upper bits array
		int upperBitsLength = readVarInt(input);
		long[] upperBits = new long[upperBitsLength];
		for (int i = 0; i < upperBitsLength; i++) {
			upperBits[i] = input.readLongLE();
		}

		// Create the bit vector for upper bits and the select structure
		LongBitVector bv = new LongBitVector(upperBits, upperBitsLength * 64L);
		// The select structure is rebuilt here from the upper bits rather than read from the
		// stream.
		SimpleSelect select = new SimpleSelect(bv);

		// Create and return the MonotoneLongList from the decompressed data
		return new MonotoneLongList(length, lowerBitCount, upperBits, lowerBits, select);
	}

	/**
	 * Writes a long[] to the ByteBuf by converting it to a compressed monotone list
	 * using Elias-Fano compression. The compressed list is serialized and written
	 * to the output buffer.
	 *
	 * @param array  The long[] to be written to the buffer.
	 * @param output The ByteBuf to which the compressed list will be written.
	 */
	public static void writeMonotoneLongArray(long[] array, ByteBuf output) {
		// Wraps the array as a list only to build the monotone encoding.
		LongArrayList list = new LongArrayList(array);
		MonotoneLongList ml = new MonotoneLongList(list);
		writeMonotoneLongs(ml, output);
	}

	/**
	 * Reads a compressed monotone list from the ByteBuf and decompresses it,
	 * converting it back into a long[]. The long array is returned.
	 *
	 * @param input The ByteBuf from which the compressed list will be read.
	 * @return A decompressed long[] containing the long values.
	 */
	public static long[] readMonotoneLongArray(ByteBuf input) {
		// Read the compressed monotone list from the input buffer
		MonotoneLongList ml = readMonotoneLongList(input);

		// Get the size of the decompressed long array
		int size = (int) ml.size64();

		// Create a long[] to hold the decompressed values
		long[] decompressedArray = new long[size];

		// Add each long value from the monotone list to the array
		for (int i = 0; i < size; i++) {
			// Values are taken one at a time through MonotoneLongList.getLong into a fresh array.
			decompressedArray[i] = ml.getLong(i);
		}

		return decompressedArray;
	}

	/**
	 * Writes a long[] to the ByteBuf using Elias-Fano compression. The leading
	 * negative values and the remaining values are compressed separately and
	 * written to the output buffer.
	 *
	 * @param array  The long[] to be written to the buffer.
	 * @param output The ByteBuf to which the compressed long values will be
	 *               written.
	 */

	public static void writeSortedLongs(long[] array, ByteBuf output) {
		// Partition the array into negative and positive values
		// Find the index where the negative numbers end
		int splitIndex = 0;
		// The array is expected to be sorted ascending, so all negative values sit at the start;
		// this loop stops at the first non-negative value.
		while (splitIndex < array.length && array[splitIndex] < 0) {
			splitIndex++;
		}

		// Extract positive and negative parts
		long[] negativeValues = Arrays.copyOfRange(array, 0, splitIndex); // [0, splitIndex)
		// Splitting keeps two runs that are each in order; the negative run goes through
		// MathUtils.flipSignBits before the monotone encoding.
		long[] nonNegativeValues = Arrays.copyOfRange(array, splitIndex, array.length); // [splitIndex, length)

		// Flip the sign bits of the negative values
		MathUtils.flipSignBits(negativeValues);

		// Compress and write the transformed arrays using
		// writeMonotoneLongArray
		writeMonotoneLongArray(negativeValues, output);
		// Negatives first, then the rest; readSortedLongs must read the two parts in that order.
		writeMonotoneLongArray(nonNegativeValues, output);
	}

	/**
	 * Reads a long[] from the ByteBuf, decompresses it using Elias-Fano
	 * compression, and merges the negative and non-negative parts back into the
	 * final array.
	 *
	 * @param input The ByteBuf from which the compressed long values will be read.
	 * @return The decompressed long[] array containing the restored long values.
	 */
	public static long[] readSortedLongs(ByteBuf input) {
		// Read the compressed negative and non-negative parts using
		// readMonotoneLongArray
		long[] negativeValues = readMonotoneLongArray(input);
		// The second part was written from the non-negative run, so it needs no sign change.
		long[] nonNegativeValues = readMonotoneLongArray(input);

		// Flip the sign bits back for the negative values
		MathUtils.unflipSignBits(negativeValues);

		// Merge the negative and non-negative parts back together
		long[] result = new long[negativeValues.length + nonNegativeValues.length];
		// Negatives go first, which restores the ascending order of the original sorted input.
		System.arraycopy(negativeValues, 0, result, 0, negativeValues.length);
		System.arraycopy(nonNegativeValues, 0, result, negativeValues.length, nonNegativeValues.length);

		return result;
	}

	/**
	 * Writes an IntArrayList to the output buffer using delta encoding with VarInt
	 * for efficient serialization.
	 *
	 * @param list   The IntArrayList to be written to the buffer.
	 * @param output The ByteBuf to which the delta-encoded values will be written.
	 */
	public static void writeDeltaIntList(IntArrayList list, ByteBuf output) {
		// Layout: VarInt count, first value as a VarInt, then the plain differences as VarInts.
		// Example: [10, 12, 11] gives 3, 10, 2, -1, and the -1 costs five bytes since it is not
		// zigzagged.
		int size = list.size();
		Serializer.writeVarInt(size, output);
		// An empty list is only the count 0, which readDeltaIntList treats as a clear.
		if (size == 0)
			return;

		// First value is written as-is.
		Serializer.writeVarInt(list.getInt(0), output);

		// Subsequent values are written as deltas from the previous value.
		for (int i = 1; i < size; i++) {
			// int subtraction can wrap around, but the reader's addition wraps the same way, so
			// the values still round-trip.
			int delta = list.getInt(i) - list.getInt(i - 1);
			Serializer.writeVarInt(delta, output);
		}
	}

	/**
	 * Reads an IntArrayList from the input buffer, reconstructing the values from
	 * delta-encoded VarInt data.
	 *
	 * @param input  The ByteBuf from which the delta-encoded values will be read.
	 * @param output The IntArrayList to which the decoded values will be added.
	 */
	public static void readDeltaIntList(ByteBuf input, IntArrayList output) {
		// Reverses writeDeltaIntList by a running sum; the output list's previous contents are
		// always discarded.
		int size = Serializer.readVarInt(input);
		if (size == 0) {
			output.clear();
			return;
		}

		// Cleared before filling so the result holds only the decoded values.
		output.clear();
		// Reserves room once so the adds below do not grow the backing array step by step.
		output.ensureCapacity(size);

		// First value is read as-is.
		int previousValue = Serializer.readVarInt(input);
		// The first value is absolute and starts the running sum.
		output.add(previousValue);

		// Subsequent values are reconstructed from deltas.
		for (int i = 1; i < size; i++) {
			int delta = Serializer.readVarInt(input);
			// Example: reading 10, 2, -1 gives 10, 12, 11.
			previousValue += delta;
			output.add(previousValue);
		}
	}

	/**
	 * Writes an LongArrayList to the output buffer using delta encoding with VarLong
	 * for efficient serialization.
	 *
	 * @param list The LongArrayList to be written to the buffer.
	 * @param out  The ByteBuf to which the delta-encoded values will be written.
	 */
	public static void writeDeltaLongList(LongArrayList list, ByteBuf out) {
	    // An empty list is only the VarInt 0, which readDeltaLongList reads as an empty result.
	    if (list.isEmpty()) {
	        writeVarInt(0, out); // Size = 0
	        return;
	    }

	    // The count is an int VarInt, even though the values are VarLongs.
	    writeVarInt(list.size(), out); // Number of elements
	    long previous = list.getLong(0); // First value
	    // The first value is not zigzagged, so a negative first value costs ten bytes.
	    writeVarLong(previous, out); // Write first element as-is

	    // Subsequent values are written as deltas (with ZigZag encoding)
	    for (int i = 1; i < list.size(); i++) {
	        long current = list.getLong(i);
	        long delta = current - previous; // Compute delta
	        // Deltas are zigzagged, so small steps either way stay short. Example: [100, 98]
	        // writes 2, then 100, then zigzag(-2) = 3.
	        writeVarLong(zigZagEncode(delta), out); // Encode delta using ZigZag
	        previous = current;
	    }
	}

	/**
	 * Reads a LongArrayList from the input buffer, reconstructing the values from
	 * delta-encoded VarLong data.
	 *
	 * @param in  The ByteBuf from which the delta-encoded values will be read.
	 * @param out The LongArrayList to which the decoded values will be added.
	 */
	public static void readDeltaLongList(ByteBuf in, LongArrayList out) {
	    // Reverses writeDeltaLongList: an int count, a plain VarLong first value, then zigzag
	    // VarLong deltas.
	    int size = readVarInt(in); // Read list size
	    Limits.checkWireLength(size, 1_000_000, "delta LongArrayList");
	    // Cleared after the count check, so a count that is rejected leaves the list as it was.
	    out.clear();

	    if (size == 0) {
	        return; // Empty list case
	    }

	    // Read without zigzag decoding, matching how writeDeltaLongList wrote the first element.
	    long previous = readVarLong(in); // First value read as-is
	    out.add(previous);

	    // Reconstruct values by adding decoded deltas
	    for (int i = 1; i < size; i++) {
	        // zigZagDecode undoes the writer's zigZagEncode, e.g. 3 becomes -2.
	        long delta = zigZagDecode(readVarLong(in)); // Decode ZigZag value
	        previous += delta;
	        out.add(previous);
	    }
	}

	/**
	 * Writes an IntArrayList to the output buffer using RoaringBitmap compression
	 * for efficient serialization.
	 *
	 * @param list   The IntArrayList to be written to the buffer.
	 * @param output The ByteBuf to which the compressed data will be written.
	 */
	public static void writeBitmapIntList(IntArrayList list, ByteBuf output) {
		// Convert IntArrayList to RoaringBitmap
		RoaringBitmap bitmap = new RoaringBitmap();
		// A RoaringBitmap is a set, so duplicate values collapse and the original order is lost;
		// readBitmapIntList returns the distinct values in the bitmap's sorted order.
		for (int value : list) {
			bitmap.add(value);
		}
		// Run optimize to reduce the serialized size
		bitmap.runOptimize();

		// Serialize the RoaringBitmap to the ByteBuf
		try (ByteBufOutputStream bbos = new ByteBufOutputStream(output);
				DataOutputStream dos = new DataOutputStream(bbos)) {
			// Roaring's own serialized form carries its own sizes, so no extra length prefix is
			// written before it.
			bitmap.serialize(dos);
			dos.flush();
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads an IntArrayList from the input buffer, reconstructing the values from
	 * RoaringBitmap-compressed data.
	 *
	 * @param input  The ByteBuf from which the compressed data will be read.
	 * @param output The IntArrayList to which the decompressed values will be
	 *               added.
	 */
	public static void readBitmapIntList(ByteBuf input, IntArrayList output) {
		// Read the RoaringBitmap from the ByteBuf
		RoaringBitmap bitmap = new RoaringBitmap();
		// The stream reads from the buffer's reader index and advances it by as many bytes as the
		// bitmap needs.
		ByteBufInputStream reader = new ByteBufInputStream(input);
		try {
			bitmap.deserialize(reader);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Reuse the IntArrayList by clearing its contents
		output.clear();
		// Convert RoaringBitmap back to IntArrayList
		int[] bitmapArray = bitmap.toArray();
		// The list gets the distinct values in the bitmap's iteration order, not the order in
		// which they were written.
		output.addElements(0, bitmapArray);
	}

	/**
	 * As with writeBitmapIntList, duplicates are merged and the values come back in the bitmap's
	 * order, not the list's.
	 */
	public static void writeRoaringLongList(LongArrayList list, ByteBuf buf) {
		// Convert LongArrayList to a 64-bit RoaringBitmap
		Roaring64NavigableMap bitmap = new Roaring64NavigableMap();
		for (long value : list) {
			// Each value is added to the 64-bit bitmap one at a time; unlike the int version, no
			// run optimisation is applied before serializing.
			bitmap.addLong(value);
		}

		// Serialize the RoaringBitmap to the ByteBuf
		try (ByteBufOutputStream bbos = new ByteBufOutputStream(buf);
				DataOutputStream dos = new DataOutputStream(bbos)) {
			bitmap.serialize(dos);
			dos.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The list is cleared only after the bitmap has been read, so a failed read leaves it
	 * untouched.
	 */
	public static void readRoaringLongList(ByteBuf buf, LongArrayList list) {
		// Create a RoaringBitmap from the ByteBuf
		Roaring64NavigableMap bitmap = new Roaring64NavigableMap();

		// The data stream wraps the ByteBuf input stream, so deserialize advances the buffer's
		// reader index.
		try (DataInputStream dis = new DataInputStream(new ByteBufInputStream(buf))) {
			bitmap.deserialize(dis);

			// Clear existing contents and reset the LongArrayList
			list.clear();

			// Convert the deserialized bitmap to a LongArrayList
			LongIterator iterator = bitmap.getLongIterator();
			// Values are appended in the bitmap's iteration order.
			while (iterator.hasNext()) {
				list.add(iterator.next());
			}

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * VarInt count, then eight big-endian bytes per long; readLongArray and readCountedLongList
	 * read this form.
	 */
	public static void writeLongArray(long[] array, ByteBuf output) {
		Serializer.writeVarInt(array.length, output);
		Serializer.writeLongArrayRange(array, 0, array.length, output);
	}

	/**
	 * Serializes a LongCollection (such as LongArrayList or LongOpenHashSet) into a
	 * ByteBuf. The collection is serialized by first writing its size and then
	 * writing each long value in the collection.
	 *
	 * <p>
	 * This method supports both {@link LongArrayList} and general
	 * {@link LongCollection} implementations.
	 * </p>
	 *
	 * @param collection The {@link LongCollection} to be serialized.
	 * @param output     The {@link ByteBuf} where the serialized data will be
	 *                   written.
	 */
	public static void writeLongCollection(LongCollection collection, ByteBuf output) {
		// Start by writing the size of the collection.
		// This allows for proper deserialization later.
		Serializer.writeVarInt(collection.size(), output);

		// Check if the collection is a LongArrayList for optimized writing.
		// LongArrayList provides direct access to the underlying long[] array,
		// improving performance by avoiding an unnecessary copy.
		if (collection instanceof LongArrayList list) {
			// If it's a LongArrayList, we can directly write the range of elements
			// from the underlying array to the output buffer.
			Serializer.writeLongArrayRange(list.elements(), 0, list.size(), output);
		} else {
			// For other LongCollection implementations such as LongOpenHashSet (or other
			// custom types),
			// we iterate over each long in the collection and write it to the buffer.
			// While this is less optimal than writing from an array, it still provides a
			// generic way
			// to serialize any collection that implements the LongCollection interface.
			for (Long value : collection) {
				// Writes big-endian eight-byte longs, the same bytes the array path above
				// produces, so either path reads back with readCountedLongList.
				output.writeLong(value);
			}
		}
	}

	/**
	 * Serializes a ShortCollection (such as ShortArrayList or ShortOpenHashSet)
	 * into a ByteBuf. The collection is serialized by first writing its size and
	 * then writing each short value in the collection.
	 *
	 * <p>
	 * This method supports both {@link ShortArrayList} and general
	 * {@link ShortCollection} implementations.
	 * </p>
	 *
	 * @param collection The {@link ShortCollection} to be serialized.
	 * @param output     The {@link ByteBuf} where the serialized data will be
	 *                   written.
	 */
	public static void writeShortCollection(ShortCollection collection, ByteBuf output) {
		// Start by writing the size of the collection.
		// This allows for proper deserialization later.
		Serializer.writeVarInt(collection.size(), output);

		// Check if the collection is a ShortArrayList for optimized writing.
		// ShortArrayList provides direct access to the underlying short[] array,
		// improving performance by avoiding an unnecessary copy.
		if (collection instanceof ShortArrayList list) {
			// If it's a ShortArrayList, we can directly write the range of elements
			// from the underlying array to the output buffer.
			Serializer.writeShortArrayRange(list.elements(), 0, list.size(), output);
		} else {
			// For other ShortCollection implementations such as ShortOpenHashSet (or other
			// custom types),
			// we iterate over each short in the collection and write it to the buffer.
			// While this is less optimal than writing from an array, it still provides a
			// generic way
			// to serialize any collection that implements the ShortCollection interface.
			for (Short value : collection) {
				// Big-endian two-byte shorts, matching the array path and readShortList.
				output.writeShort(value);
			}
		}

		// No return value needed as this method works on the output buffer
		// directly.
	}

	/**
	 * Same count-then-longs layout as writeLongCollection; sizeOfLongs predicts it.
	 */
	public static void writeLongs(Collection<Long> collection, ByteBuf output) {
		Serializer.writeVarInt(collection.size(), output);

		for (Long value : collection) {
			output.writeLong(value);
		}
	}

	/**
	 * A null collection is written as count 0 and reads back as an empty list, not null.
	 */
	public static void writeStrings(Collection<String> strings, ByteBuf output) {
		if (strings == null) {
			writeVarInt(0, output);
			return;
		}

		// Each element may itself be null; writeString encodes it so that readString returns null
		// again.
		Serializer.writeVarInt(strings.size(), output);

		for (String value : strings) {
			Serializer.writeString(value, output);
		}
	}

	/**
	 * A null collection becomes count 0; each UUID costs sixteen bytes, as sizeOfUUIDList counts.
	 */
	public static void writeUUIDs(Collection<UUID> uuids, ByteBuf output) {
		if (uuids == null) {
			Serializer.writeVarInt(0, output);
			return;
		}

		Serializer.writeVarInt(uuids.size(), output);

		for (UUID value : uuids) {
			Serializer.writeUUID(value, output);
		}
	}

	/**
	 * Fills a caller-supplied instance and returns it, so reading can be chained without
	 * reflection.
	 */
	public static <T extends ReadablePayload> T readInto(ByteBuf input, T instance) {
		instance.readFrom(input);
		return instance;
	}

	/**
	 * Creates the instance through ReflectionUtils.newInstanceOf, then lets it read its own fields
	 * from the buffer.
	 */
	public static <T extends ReadablePayload> T readObject(ByteBuf input, Class<T> type) {
		T instance = ReflectionUtils.newInstanceOf(type);
		instance.readFrom(input);
		return instance;
	}

	/**
	 * Reverses writeStrings; the count is checked against 100000 before the list is sized.
	 */
	public static List<String> readStringList(ByteBuf input) {
		int size = Serializer.readVarInt(input);
		Limits.checkWireLength(size, 100_000, "List<String>");

		List<String> strings = new ArrayList<>(size);
		for (int index = 0; index < size; index++) {
			// index always equals the current size, so add(index, ...) appends.
			strings.add(index, Serializer.readString(input));
		}
		return strings;
	}

	/**
	 * Same layout as readStringList, returned as an array.
	 */
	public static String[] readStringArray(ByteBuf input) {
		int size = Serializer.readVarInt(input);
		Limits.checkWireLength(size, 100_000, "String[]");

		String[] strings = new String[size];
		for (int index = 0; index < size; index++) {
			strings[index] = Serializer.readString(input);
		}
		return strings;
	}

	/**
	 * Reads the two counted lists writeMap wrote and zips them by position with MapUtils.zipToMap.
	 */
	public static <Key extends ReadablePayload, Value extends ReadablePayload> HashMap<Key, Value> readMap(
			ByteBuf input, Class<Key> keyClass, Class<Value> valueClass) {
		List<Key> keys = Serializer.readObjectList(input, keyClass);
		List<Value> values = Serializer.readObjectList(input, valueClass);

		// The pairing is by position, so the key count and the value count must agree.
		return MapUtils.zipToMap(keys, values);
	}

	/**
	 * Mirrors writeObjectLongMap: Payload keys, then a counted list of longs, zipped with
	 * MapUtils.zipToLongMap.
	 */
	public static <Key extends ReadablePayload> Object2LongOpenHashMap<?> readLongMap(ByteBuf input,
			Class<Key> keyClass) {
		List<Key> keys = Serializer.readObjectList(input, keyClass);
		LongArrayList values = Serializer.readCountedLongList(input, new LongArrayList());

		return MapUtils.zipToLongMap(keys, values);
	}

	/**
	 * Mirrors writeStringLongMap.
	 */
	public static Object2LongOpenHashMap<String> readStringLongMap(ByteBuf input) {
		List<String> keys = Serializer.readStringList(input);
		LongArrayList values = Serializer.readCountedLongList(input, new LongArrayList());

		return MapUtils.zipToLongMap(keys, values);
	}

	/**
	 * Mirrors writeStringKeyMap.
	 */
	public static <Value extends ReadablePayload> Map<String, Value> readStringKeyMap(ByteBuf input,
			Class<Value> valueClass) {
		List<String> keys = Serializer.readStringList(input);
		List<Value> values = Serializer.readObjectList(input, valueClass);

		return MapUtils.zipToMap(keys, values);
	}

	/**
	 * Mirrors writeStringValueMap.
	 */
	public static <Key extends ReadablePayload> Map<Key, String> readStringValueMap(ByteBuf input,
			Class<Key> keyClass) {
		List<Key> keys = Serializer.readObjectList(input, keyClass);
		List<String> values = Serializer.readStringList(input);

		return MapUtils.zipToMap(keys, values);
	}

	/**
	 * Mirrors writeStringMap: keys then values, each a counted string list.
	 */
	public static Map<String, String> readStringMap(ByteBuf input) {
		List<String> keys = Serializer.readStringList(input);
		List<String> values = Serializer.readStringList(input);

		return MapUtils.zipToMap(keys, values);
	}

	/**
	 * Reads the VarInt count and then that many payloads. This is also the layout writeFileObjects
	 * and writeChannelObjects put on disk, so readFileObjectList reads their files.
	 */
	public static <T extends ReadablePayload> List<T> readObjectList(ByteBuf input, Class<T> clazz) {
		int size = Serializer.readVarInt(input);
		Limits.checkWireLength(size, 100_000, "List<" + clazz.getSimpleName() + ">");

		// The count has already been checked against 100000.
		List<T> list = new ArrayList<>();
		for (int j = 0; j < size; ++j) {
			T item = ReflectionUtils.newInstanceOf(clazz);
			item.readFrom(input);
			list.add(item);
		}

		return list;
	}

	/**
	 * Like readObjectList, but each element is produced by the given reader function instead of
	 * reflection.
	 */
	public static <T> List<T> readList(ByteBuf input, Function<ByteBuf, T> reader) {
		int size = Serializer.readVarInt(input);
		Limits.checkWireLength(size, 100_000, "List<?>");

		List<T> list = new ArrayList<>();
		for (int j = 0; j < size; ++j) {
			T item = reader.apply(input);
			list.add(item);
		}

		return list;
	}

	/**
	 * The older list layout, whose count is a fixed four-byte int instead of a VarInt.
	 */
	public static <T extends ReadablePayload> List<T> readObsoleteObjectList(ByteBuf input, Class<T> clazz) {
		// A negative count read here is left to Limits.checkWireLength to handle.
		int size = input.readInt();
		Limits.checkWireLength(size, 100_000, "obsolete List<" + clazz.getSimpleName() + ">");

		List<T> list = new ArrayList<>();
		for (int j = 0; j < size; ++j) {
			T item = ReflectionUtils.newInstanceOf(clazz);
			item.readFrom(input);
			list.add(item);
		}

		return list;
	}

	/**
	 * Reverses writeTypedCollection: for each item, one class-index byte, then the item's bytes.
	 */
	public static <T extends ReadablePayload> List<T> readTypedList(ByteBuf input, List<Class<? extends T>> types) {
		int size = Serializer.readVarInt(input);
		Limits.checkWireLength(size, 100_000, "typed collection");

		List<T> list = new ArrayList<>();
		for (int j = 0; j < size; ++j) {
			// The byte is sign-extended, so an index written as 128 or more comes back negative.
			int index = input.readByte();
			// An index outside the list throws from List.get; the types list must be in the same
			// order as the writer's classOptions.
			Class<? extends T> clazz = types.get(index);
			T item = ReflectionUtils.newInstanceOf(clazz);
			item.readFrom(input);
			list.add(item);
		}

		return list;
	}

	/**
	 * Like readObjectList, but it builds a typed array through ReflectionUtils.newArray.
	 */
	public static <T extends ReadablePayload> T[] readObjectArray(ByteBuf input, Class<T> clazz) {
		int size = Serializer.readVarInt(input);
		Limits.checkWireLength(size, 100_000, clazz.getSimpleName() + "[]");
		// Allocated after the count check, so an oversized count never reaches the allocation.
		T[] array = ReflectionUtils.newArray(clazz, size);

		for (int j = 0; j < size; ++j) {
			T item = ReflectionUtils.newInstanceOf(clazz);
			item.readFrom(input);
			array[j] = item;
		}

		return array;
	}

	/**
	 * Reads a non-null list of integers from a ByteBuf and stores them in the
	 * provided output {@link IntArrayList}. This method first reads the size of the
	 * list, then reads each integer value into the list.
	 *
	 * <p>
	 * This method sets the size of the {@link IntArrayList} to the size of the list
	 * before filling it.
	 * </p>
	 *
	 * @param input  The {@link ByteBuf} from which the data will be read. It is
	 *               expected to contain the serialized list of integers.
	 * @param output The {@link IntArrayList} instance to store the resulting list
	 *               of integers. It will be resized before populating with data.
	 */
	public static void readIntList(ByteBuf input, IntArrayList output) {

		// Read the size of the list from the input buffer
		int size = Serializer.readVarInt(input);
		// Checked before output.size(size) grows the list, so a bad count cannot force a large
		// allocation.
		Limits.checkWireLength(size, 1_000_000, "IntArrayList");

		// Ensure that the output list is resized to fit the number of elements to be
		// read
		output.size(size);

		// Get the underlying array of the IntArrayList to directly set values
		int[] array = output.elements();

		// Read each integer from the input buffer and store it in the output list
		for (int j = 0; j < size; j++) {
			// Reads fixed four-byte big-endian ints, matching writeIntList and writeInts; the
			// list's previous contents are overwritten.
			array[j] = input.readInt();
		}
	}

	/**
	 * The older layout with a four-byte int count; the elements are four-byte ints as in
	 * readIntList.
	 */
	public static void readObsoleteIntList(ByteBuf input, IntArrayList output) {

		// Read the size of the list from the input buffer
		int size = input.readInt();
		Limits.checkWireLength(size, 1_000_000, "obsolete IntArrayList");

		// Ensure that the output list is resized to fit the number of elements to be
		// read
		output.size(size);

		// Get the underlying array of the IntArrayList to directly set values
		int[] array = output.elements();

		// Read each integer from the input buffer and store it in the output list
		for (int j = 0; j < size; j++) {
			array[j] = input.readInt();
		}
	}

	/**
	 * Matches writeIntListElements: a VarInt count and one VarInt per element.
	 */
	public static void readPositiveIntList(ByteBuf input, IntArrayList output) {

		// Read the size of the list from the input buffer
		int size = Serializer.readVarInt(input);
		Limits.checkWireLength(size, 1_000_000, "positive IntArrayList");

		// Ensure that the output list is resized to fit the number of elements to be
		// read
		output.size(size);

		// Get the underlying array of the IntArrayList to directly set values
		int[] array = output.elements();

		// Read each integer from the input buffer and store it in the output list
		for (int j = 0; j < size; j++) {
			// Each element is a plain VarInt, so a negative value arrives as five bytes and still
			// decodes.
			array[j] = Serializer.readVarInt(input);
		}
	}

	/**
	 * Uses the larger Limits.LARGE_BOUND cap, since byte arrays such as encoded images can be much
	 * bigger than strings.
	 */
	public static byte[] readByteArray(ByteBuf input) {
		return readByteArrayLimited(input, Limits.LARGE_BOUND);
	}

	/**
	 * Reverses writeBytes: VarInt length then raw bytes, with no masking, unlike strings.
	 */
	public static byte[] readByteArrayLimited(ByteBuf input, int maxBytes) {
		int size = Serializer.readVarInt(input);
		Limits.checkWireLength(size, maxBytes, "byte[]");
		byte[] array = new byte[size];
		input.readBytes(array);
		return array;
	}

	/**
	 * Reads a char[] from the input buffer.
	 *
	 * @param input the buffer
	 * @return the read char[]
	 */
	public static char[] readCharArray(ByteBuf input) {

		// Read the size of the char[] from the input buffer
		int size = Serializer.readVarInt(input);
		// Capped by Limits.SMALL_BOUND on the char count before allocating.
		Limits.checkWireLength(size, Limits.SMALL_BOUND, "char[]");

		// Return a new char[] with the read values
		char[] array = new char[size];

		// Reads two big-endian bytes per char through a CharBuffer view.
		Serializer.readCharArrayRange(input, array, 0, size);

		return array;
	}

	/**
	 * Reads an int[] from the input buffer.
	 *
	 * @param input the buffer
	 * @return the read int[]
	 */
	public static int[] readIntArray(ByteBuf input) {

		// Read the size of the int[] from the input buffer
		int size = Serializer.readVarInt(input);
		// Up to one million ints are accepted, which also bounds the compressed arrays that the
		// integer-compression readers pass through here.
		Limits.checkWireLength(size, 1_000_000, "int[]");

		// Return a new int[] with the read values
		int[] array = new int[size];

		Serializer.readIntArrayRange(input, array, 0, size);

		return array;
	}

	/**
	 * Reads a long[] from the input buffer.
	 *
	 * @param input the buffer
	 * @return the read long[]
	 */
	public static long[] readLongArray(ByteBuf input) {

		// Read the size of the long[] from the input buffer
		int size = Serializer.readVarInt(input);
		// Same cap and big-endian layout as readIntArray, eight bytes per element.
		Limits.checkWireLength(size, 1_000_000, "long[]");

		// Return a new long[] with the read values
		long[] array = new long[size];

		Serializer.readLongArrayRange(input, array, 0, size);

		return array;
	}

	/**
	 * Reads a VarInt-counted list of longs into the given list.
	 *
	 * @param input    the buffer
	 * @param longList the list that receives the values
	 * @return the given list
	 */
	public static LongArrayList readCountedLongList(ByteBuf input, LongArrayList longList) {

		// Read the size of the ArrayList from the input buffer
		int size = Serializer.readVarInt(input);
		// Checked before longList.size(size) can grow the backing array.
		Limits.checkWireLength(size, 1_000_000, "LongArrayList");

		// Set the size of the list to accommodate the incoming long values
		// Note: this isn't clearing the list... just setting its elements to the new
		// length
		longList.size(size);

		// elements() is fetched after resizing, so it is at least size long.
		long[] elements = longList.elements();

		Serializer.readLongArrayRange(input, elements, 0, size);

		return longList;
	}

	/**
	 * Reads a list of longs counted by a fixed-size int into the given list.
	 *
	 * @param input    the buffer
	 * @param longList the list that receives the values
	 */
	public static void readObsoleteLongList(ByteBuf input, LongArrayList longList) {

		// Read the size of the ArrayList from the input buffer
		int size = input.readInt();
		// The older layout with a four-byte count; the elements use the same big-endian form.
		Limits.checkWireLength(size, 1_000_000, "obsolete LongArrayList");

		longList.size(size);

		long[] elements = longList.elements();

		Serializer.readLongArrayRange(input, elements, 0, size);
	}

	/**
	 * Reads a non-null list of shorts from a ByteBuf into the given
	 * {@link ShortArrayList}. The size of the list is read first, followed by the
	 * shorts.
	 *
	 * @param input     The {@link ByteBuf} containing the serialized shorts.
	 * @param shortList The list that receives the shorts.
	 * @return The given {@link ShortArrayList}.
	 */
	public static ShortArrayList readShortList(ByteBuf input, ShortArrayList shortList) {

		// Read the size of the ArrayList from the input buffer
		int size = Serializer.readVarInt(input);
		// The cap here is 100000, lower than for the int and long lists.
		Limits.checkWireLength(size, 100_000, "ShortArrayList");

		shortList.size(size);

		short[] elements = shortList.elements();

		// Two big-endian bytes per short, as writeShortCollection writes them.
		Serializer.readShortArrayRange(input, elements, 0, size);

		return shortList;
	}

	/**
	 * Predicts writeCollection's output: the VarInt count plus each item's encodedSize; null is
	 * charged one byte.
	 */
	public static <T extends Payload> int sizeOf(Collection<T> input) {
		if (input == null)
			return 1; // Null bit
		// varIntSize charges one byte for up to 127 items and two bytes for up to 16383.
		int size = Serializer.varIntSize(input.size());

		for (Payload item : input) {
			size += item.encodedSize();
		}

		return size;
	}

	/**
	 * Like sizeOf(Collection), plus one flag byte per item, for layouts that put a not-null flag
	 * before each element.
	 */
	public static <T extends Payload> int sizeOfObjects(Collection<T> collection) {
		if (collection == null)
			return 1; // Null bit
		int size = Serializer.varIntSize(collection.size());
		// One flag byte per element, so 10 items add 10 bytes on top of the count and the
		// payloads.
		size += collection.size(); // Adding a byte for each "not null" flag

		for (Payload item : collection) {
			size += item.encodedSize();
		}

		return size;
	}

	/**
	 * Predicts writeArray: the count plus each element's encodedSize.
	 */
	public static <T extends Payload> int sizeOfArray(T[] value) {
		if (value == null)
			return 1; // Null bit
		int size = Serializer.varIntSize(value.length);

		for (Payload item : value) {
			size += item.encodedSize();
		}

		return size;
	}

	/**
	 * Matches writeBytes: a 300-byte array costs 2 + 300.
	 */
	public static int sizeOf(byte[] value) {
		if (value == null)
			return 1; // Null bit
		return Serializer.varIntSize(value.length) + value.length;
	}

	public static int sizeOf(char[] input) {
		if (input == null)
			return 1; // Null bit
		// Two bytes per char, as writeChars writes them.
		return Serializer.varIntSize(input.length) + input.length * Character.BYTES;
	}

	public static int sizeOf(int[] input) {
		if (input == null)
			return 1; // Null bit
		// Four bytes per int, matching writeInts and writeIntList.
		return Serializer.varIntSize(input.length) + input.length * Integer.BYTES;
	}

	/**
	 * Computes the size of the {@link IntArrayList} when serialized into a
	 * ByteBuf. This includes both the size metadata and the actual integer data.
	 *
	 * @param input the {@link IntArrayList} to compute the size for.
	 * @return the size in bytes when written to a ByteBuf.
	 */
	public static int sizeOf(IntArrayList input) {
		if (input == null)
			return 1; // Null bit
		// Calculate size of the list size metadata (varIntSize) + the actual size of
		// the elements (Integer.BYTES per element).
		return Serializer.varIntSize(input.size()) + input.size() * Integer.BYTES;
	}

	/**
	 * Computes the size of the {@link IntArrayList} when serialized with a VarInt
	 * per element. This includes both the size metadata and the element data.
	 *
	 * @param input the {@link IntArrayList} to compute the size for.
	 * @return the size in bytes when written to a ByteBuf.
	 */
	public static int sizeOfIntListVarint(IntArrayList input) {
		if (input == null)
			return 1; // Null bit
		// Calculate size of the list size metadata (varIntSize) + the VarInt size of
		// each element.
		int size = Serializer.varIntSize(input.size());
		// Adds each element's own VarInt width, matching writeIntListElements.
		for (int value : input) {
			size += Serializer.varIntSize(value);
		}
		return size;
	}

	/**
	 * Eight bytes per long, matching writeLongArray.
	 */
	public static int sizeOf(long[] input) {
		if (input == null)
			return 1; // Null bit
		// Calculate size of the list size metadata (varIntSize) + the actual size of
		// the elements (Long.BYTES per element).
		return Serializer.varIntSize(input.length) + input.length * Long.BYTES;
	}

	/**
	 * Matches writeLongCollection, whichever of its two paths is used.
	 */
	public static int sizeOf(LongCollection input) {
		if (input == null)
			return 1; // Null bit
		// Calculate size of the list size metadata (varIntSize) + the actual size of
		// the elements (Long.BYTES per element).
		return Serializer.varIntSize(input.size()) + input.size() * Long.BYTES;
	}

	/**
	 * Two bytes per short, matching writeShortCollection.
	 */
	public static int sizeOf(ShortCollection input) {
		if (input == null)
			return 1; // Null bit
		// Calculate size of the list size metadata (varIntSize) + the actual size of
		// the elements (Short.BYTES per element).
		return Serializer.varIntSize(input.size()) + input.size() * Short.BYTES;
	}

	/**
	 * Eight bytes per element, the same form as a long[].
	 */
	public static int sizeOf(Long[] input) {
		if (input == null)
			return 1; // Null bit
		return Serializer.varIntSize(input.length) + input.length * Long.BYTES;
	}

	/**
	 * Matches writeStrings; null costs one byte, which is also the size of the count 0 that
	 * writeStrings writes for null.
	 */
	public static int sizeOfStrings(Collection<String> strings) {
		if (strings == null)
			return 1; // Null bit

		int size = Serializer.varIntSize(strings.size());

		for (String value : strings) {
			size += Serializer.sizeOf(value);
		}

		return size;
	}

	// Writes the objects to the file in batches and returns the file offset of each object
	public static <T extends ReadablePayload> long[] writeCollectionToFile(Collection<T> objects, Path filePath, ProgressListener progressListener) {
	    // Objects are serialized in batches, so only one batch's bytes are held in memory at a
	    // time.
	    final int BATCH_SIZE = 10_000;
	    int batchIndex = 0;
	    // Convert input to list for batching.
	    List<T> objectList = objects instanceof List ? (List<T>) objects : new ArrayList<>(objects);
	    // Entry i is the byte position of object i, counted from the first byte this call writes;
	    // readObjectAt takes these values.
	    long[] offsets = new long[objectList.size()];

	    // Start progress reporting
	    progressListener.begin("Serializing objects", true);
	    // Used only for progress; the loop bounds come from the list itself.
	    int totalObjects = objectList.size();
	    long processedObjects = 0;
	    long currentOffset = 0;

	    // Writing goes through the channel's own position, so the offsets assume writing starts at
	    // the beginning of the file.
	    try (FileChannel fileChannel = FileSystemHelper.openReadWriteChannel(filePath)) {
	        // Example: 25000 objects give batches [0, 10000), [10000, 20000) and [20000, 25000).
	        while (batchIndex < objectList.size()) {
	            // 1. Determine the current batch
	            int endIndex = Math.min(batchIndex + BATCH_SIZE, objectList.size());
	            // A view of the list, not a copy, so batching costs no extra memory.
	            List<T> batch = objectList.subList(batchIndex, endIndex);

	            // 2. Compute the total size of the current batch
	            int batchSize = 0;
	            for (T object : batch) {
	                // Summing encodedSize first lets the buffer be allocated once at the exact
	                // size.
	                batchSize += object.encodedSize();
	            }

	            // 3. Allocate buffer for the batch
	            ByteBuf batchBuffer = Unpooled.buffer(batchSize);

	            // 4. Serialize the batch into memory
	            int offsetInBatch = 0;
	            // Objects are written back to back with no count and no separators, so only the
	            // offsets show where each one starts.
	            for (int j = 0; j < batch.size(); j++) {
	                T object = batch.get(j);
	                // Record the offset in the file for this object
	                offsets[batchIndex + j] = currentOffset + offsetInBatch;

	                // The size is compared after writing so a payload whose encodedSize is wrong
	                // fails at once, before its offsets are used.
	                int expectedSize = object.encodedSize();
	                int writerIndexBefore = batchBuffer.writerIndex();
	                object.writeTo(batchBuffer);
	                int writerIndexAfter = batchBuffer.writerIndex();

	                // Consistency check
	                if ((writerIndexAfter - writerIndexBefore) != expectedSize) {
	                    throw new RuntimeException("Problem serializing " + object + " (size mismatch)");
	                }

	                // After this, offsetInBatch equals the bytes written so far, which the size
	                // check ties to encodedSize.
	                offsetInBatch += (writerIndexAfter - writerIndexBefore);
	            }

	            // 5. Write the batch buffer directly to the file
	            ByteBuffer nioBuffer = batchBuffer.nioBuffer();
	            // nioBuffer covers the readable bytes, which are exactly what this batch wrote.
	            fileChannel.write(nioBuffer);
	            // The batch buffer is released once its bytes are handed to the channel.
	            batchBuffer.release();

	            // Update offset and progress
	            currentOffset += batchSize;
	            // endIndex - batchIndex counts the short last batch correctly, where BATCH_SIZE
	            // would overcount.
	            processedObjects += endIndex - batchIndex;
	            progressListener.updatePercent(NumberUtils.percent(processedObjects, totalObjects));

	            // Move to the next batch
	            batchIndex += BATCH_SIZE;
	        }

	        // Finish progress reporting
	        progressListener.updatePercent(100);

	    } catch (FileNotFoundException e) {
	        throw new CommonException("File not found: " + filePath);
	    } catch (IOException e) {
	        throw new RuntimeException(e);
	    }

	    return offsets;
	}

	/**
	 * Maps the file from offset to its end and lets the payload read itself from there. The offset
	 * is expected to come from writeCollectionToFile.
	 */
	public static void readObjectAt(long offset, Path filePath, ReadablePayload object) {
		try (FileChannel fileChannel = (FileChannel) Files.newByteChannel(filePath, StandardOpenOption.READ)) {
			long fileSize = fileChannel.size();
			// A ByteBuf is indexed by int, so the mapped region is capped below Integer.MAX_VALUE
			// even when the rest of the file is larger.
			long sizeToRead = Math.min(Integer.MAX_VALUE - 1, fileSize - offset);

			// The mapped buffer is closed by try-with-resources, so the payload must not keep the
			// ByteBuf after readFrom returns.
			try (MappedBuffer mappedBuffer = MappedBuffer.map(fileChannel, FileChannel.MapMode.READ_ONLY, offset, sizeToRead)) {
				ByteBuf buffer = mappedBuffer.getBuffer();
				// The payload reads only as many bytes as its own format needs from the start of
				// the region.
				object.readFrom(buffer);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns exactly encodedSize bytes, filled in place through a wrapping buffer.
	 */
	public static byte[] serialize(Payload object) {
		// encodedSize fixes the array length; the wrapped buffer cannot grow past it, so writeTo
		// must stay within that size.
		byte[] bytes = new byte[object.encodedSize()];
		// The buffer shares this array, so what writeTo writes lands in bytes without a copy.
		ByteBuf bb = Serializer.wrapWriteBuffer(bytes);
		object.writeTo(bb);
		return bytes;
	}

	/**
	 * Maps the file read-write at the predicted size and writes every payload into the mapping in
	 * order.
	 */
	public static void writeListToFile(List<? extends ReadablePayload> payloads, Path filePath, ProgressListener progressListener) {
		progressListener.updatePercent(0);
		int totalObjects = payloads.size();

		// The mapping size comes from sizeOf(Collection), which adds the list's VarInt count to
		// the payload sizes, although no count is written below.
		int sizeNeeded = Serializer.sizeOf(payloads);

		progressListener.begin("Serializing objects", true);
		progressListener.updatePercent(0);

		// Both the channel and the mapping are closed by try-with-resources, in reverse order of
		// opening.
		try (FileChannel fileChannel = FileSystemHelper.openReadWriteChannel(filePath); MappedBuffer mappedBuffer = Serializer.mapFile(fileChannel, FileChannel.MapMode.READ_WRITE, sizeNeeded)) {
			ByteBuf writeBuffer = mappedBuffer.getBuffer();

			int objectsWritten = 0;
			// Iterate through all payloads and write them to the buffer
			for (ReadablePayload payload : payloads) {
				// Payloads are written back to back with no count or separators.
				payload.writeTo(writeBuffer);
				objectsWritten++;

				progressListener.updatePercent(NumberUtils.percent(objectsWritten, totalObjects));
			}

			progressListener.updatePercent(100);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Reads the file into the given objects, in order
	public static void readObjectsFromFile(ArrayList<ReadablePayload> objects, Path filePath) {
		// The caller decides how many objects are read by how many it passes in; each one reads
		// its own bytes in turn from the mapped file.
		try (FileChannel fileChannel = (FileChannel) Files.newByteChannel(filePath, StandardOpenOption.READ); 
				MappedBuffer mappedBuffer = Serializer.mapFile(fileChannel, FileChannel.MapMode.READ_ONLY)) {
			ByteBuf buffer = mappedBuffer.getBuffer();

			// Each object continues where the previous one stopped, so the order must match the
			// order of writing.
			for (ReadablePayload object : objects) {
				object.readFrom(buffer); 
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reverses writeUUIDs: a VarInt count, then sixteen bytes per UUID.
	 */
	public static List<UUID> readUUIDList(ByteBuf input) {
		int size = Serializer.readVarInt(input); // Read the number of UUIDs
		Limits.checkWireLength(size, 100_000, "List<UUID>");

		List<UUID> uuids = new ArrayList<>(size);

		// Loop through the buffer to read each UUID
		for (int index = 0; index < size; index++) {
			uuids.add(Serializer.readUUID(input));
		}

		return uuids;
	}

	/**
	 * Matches writeUUIDs; null costs one byte, the size of the count 0 written for null.
	 */
	public static int sizeOfUUIDList(List<UUID> uuids) {
		if (uuids == null)
			return 1; // Null bit

		// Calculate the total size:
		// varIntSize for the number of UUIDs in the list + (UUID_BYTES per UUID)
		return Serializer.varIntSize(uuids.size()) + uuids.size() * UUID_BYTES;
	}

	// Method to compute the serialized size of a collection of longs
	public static int sizeOfLongCollectionWithCount(LongCollection longs) {
		// Same result as sizeOf(LongCollection) but without the null case.
		int size = Serializer.varIntSize(longs.size());
		int longsSize = (longs.size() * Long.BYTES);
		return size + longsSize; // Size prefix + 8 bytes per long
	}

	/**
	 * Matches writeLongs: the count plus eight bytes per value.
	 */
	public static int sizeOfLongs(Collection<Long> longs) {
		int longsSize = (longs.size() * Long.BYTES);
		return Serializer.varIntSize(longs.size()) + longsSize; // Size prefix + 8 bytes per long
	}

	/**
	 * Four bytes in all: major and minor one byte each, patch two bytes.
	 */
	public static void writeVersion(VersionInfo version, ByteBuf output) {
		output.writeByte(version.getMajor());
		output.writeByte(version.getMinor());
		// The patch goes out as two bytes, so only its low sixteen bits are stored.
		output.writeShort(version.getPatch());

		// No return value needed as this method works on the output buffer
		// directly.
	}

	/**
	 * Reads the four bytes in writeVersion's order; the bytes and the short come back signed.
	 */
	public static VersionInfo readVersion(ByteBuf input) {
		// Read and create version
		byte major = input.readByte();
		byte minor = input.readByte();
		short patch = input.readShort();

		return new VersionInfo(major, minor, patch);
	}

	/**
	 * One byte per kind: its code from getCode.
	 */
	public static void writeKind(ByteCodedEnum kind, ByteBuf output) {
		output.writeByte(kind.getCode());
	}

	/**
	 * Looks the code up with ByteCodedEnum.fromCode; the result depends on how fromCode treats
	 * unknown codes.
	 */
	public static ByteCodedEnum readKind(ByteBuf input) {
		// Read the code and look up the kind
		byte code = input.readByte();
		// The byte is read signed, the same way writeKind wrote it.
		return ByteCodedEnum.fromCode(code);
	}

	/**
	 * Nine bytes: low version, high version, then a boolean byte for inclusive.
	 */
	public static void writeVersionRange(VersionRange range, ByteBuf output) {
		writeVersion(range.getLow(), output);
		writeVersion(range.getHigh(), output);
		// Netty's writeBoolean writes 1 or 0, which readBoolean on the ByteBuf reads back.
		output.writeBoolean(range.isInclusive());
	}

	/**
	 * Reads low, high and the flag in writeVersionRange's order.
	 */
	public static VersionRange readVersionRange(ByteBuf input) {
		VersionInfo low = readVersion(input);
		VersionInfo high = readVersion(input);
		boolean inclusive = input.readBoolean();
		return new VersionRange(low, high, inclusive);
	}

	/**
	 * The image is a length-prefixed byte array in an encoded image format, capped by
	 * readByteArray's LARGE_BOUND.
	 */
	public static BufferedImage readImage(ByteBuf input) {
		try {
			// ImageIoUtils.decode turns the bytes back into pixels; an IOException is rethrown
			// unchecked.
			return ImageIoUtils.decode(readByteArray(input));
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Encodes the image in the given format into memory first, so its byte length is known before
	 * the length prefix is written.
	 */
	public static void writeImage(BufferedImage image, String format, ByteBuf output) {
		// The in-memory stream is closed by try-with-resources after its bytes are copied out.
		try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
			ImageIoUtils.writeImage(image, format, stream);
			// writeBytes adds the VarInt length that readImage's readByteArray expects.
			writeBytes(stream.toByteArray(), output);
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns null when the path is null or the file is missing; otherwise the reader function
	 * gets the file as a ByteBuf.
	 */
	public static <Type> Type readFileWith(Path path, Function<ByteBuf, Type> reader) {
		// Check if the file exists
		if (path == null || !path.toFile().exists()) {
			return null; // File doesn't exist, return null
		}

		// Try to read the object from the file
		try (StreamingFileBuffer fileBuffer = StreamingFileBuffer.open(path)) {
			// The file buffer is closed as soon as the reader returns, so the result must not
			// depend on it afterwards.
			return reader.apply(fileBuffer);
		} catch (IOException e) {
			throw new RuntimeException(e); // Handle error during reading
		}
	}

	/**
	 * Returns null for a missing file; otherwise one payload is created by reflection and read
	 * from the start of the file.
	 */
	public static <Type extends ReadablePayload> Type readFileObject(Class<Type> clazz, Path path) {
		// Check if the file exists
		if (!path.toFile().exists()) {
			return null; // File doesn't exist, return null
		}

		// Try to read the object from the file
		try (StreamingFileBuffer fileBuffer = StreamingFileBuffer.open(path)) {
			// Reads one object; any bytes after it in the file are ignored.
			return Serializer.readObject(fileBuffer, clazz);
		} catch (IOException e) {
			throw new RuntimeException(e); // Handle error during reading
		}
	}

	/**
	 * Like readFileWith but for Payload types, and without the null-path check.
	 */
	public static <Type extends Payload> Type readFileObjectWith(Function<ByteBuf, Type> reader, Path path) {
		// Check if the file exists
		if (!path.toFile().exists()) {
			return null; // File doesn't exist, return null
		}

		// Try to read the object from the file
		try (StreamingFileBuffer fileBuffer = StreamingFileBuffer.open(path)) {
			return reader.apply(fileBuffer);
		} catch (IOException e) {
			throw new RuntimeException(e); // Handle error during reading
		}
	}

	/**
	 * A missing file reads as an empty list, not null. The file layout is readObjectList's VarInt
	 * count plus payloads, as writeFileObjects writes it.
	 */
	public static <Type extends ReadablePayload> List<Type> readFileObjectList(Class<Type> clazz, Path path) {
		// Check if the file exists
		if (!path.toFile().exists())
			return new ArrayList<>(); // File doesn't exist, return an empty list

		// Try to read the object from the file
		try (StreamingFileBuffer fileBuffer = StreamingFileBuffer.open(path)) {
			// The count in the file is checked against readObjectList's 100000 limit.
			return Serializer.readObjectList(fileBuffer, clazz);
		} catch (IOException e) {
			throw new RuntimeException(e); // Handle error during reading
		}
	}

	/**
	 * Writes a VarInt count and then every payload, the layout readFileObjectList reads back.
	 */
	public static <Type extends ReadablePayload> void writeFileObjects(List<Type> objectList, Path outputFile) {
		try (FileChannel fileChannel = FileSystemHelper.openReadWriteChannel(outputFile)) {
			// Write the object list size to the file (VarInt)
			int objectCount = objectList.size();
			// Sized exactly to the VarInt's width, which varIntSize predicts.
			ByteBuf sizeBuffer = Unpooled.buffer(Serializer.varIntSize(objectCount));
			Serializer.writeVarInt(objectCount, sizeBuffer);
			// The count goes to the channel before any object, so it comes first in the file.
			fileChannel.write(sizeBuffer.nioBuffer());
			sizeBuffer.release(); // Release the buffer after writing the size

			// Serialize and write each object in the list to the file in batches
			int batchSize = 1000; // Number of objects per batch
			// Works through the list 1000 objects at a time, so memory is bounded by one batch.
			for (int i = 0; i < objectList.size(); i += batchSize) {
				List<Type> batchList = objectList.subList(i, Math.min(i + batchSize, objectList.size()));

				// Create a ByteBuf to hold the serialized data for the batch
				int batchDataSize = 0;
				for (Type object : batchList) {
					batchDataSize += object.encodedSize(); // Calculate the size of this batch
				}

				// Capacity is 10% above the predicted size; a Netty heap buffer grows past it if
				// needed.
				ByteBuf batchBuffer = Unpooled.buffer((int) (batchDataSize * 1.1)); // Buffer for the batch with some buffer

				// Serialize each object in the batch
				for (Type object : batchList) {
					int startIndex = batchBuffer.writerIndex();
					object.writeTo(batchBuffer); // Use the writeTo method for each object
					int endIndex = batchBuffer.writerIndex();
					// Each object's bytes must equal its encodedSize, or the size prediction in
					// sizeOf(Collection) would be wrong for this type.
					int expectedSize = object.encodedSize();

					// Check if the size matches the expected size
					if ((endIndex - startIndex) != expectedSize) {
						batchBuffer.release(); // Release buffer in case of error
						throw new RuntimeException("Problem serializing " + object + " - expected size: " + expectedSize + ", actual size: " + (endIndex - startIndex));
					}
				}

				// Write the batch data to the file in one go
				fileChannel.write(batchBuffer.slice(0, batchBuffer.writerIndex()).nioBuffer());
				// Released after the bytes are written, so nothing of the batch is kept.
				batchBuffer.release(); // Release the batch buffer after writing it to the file
			}

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates or truncates the file, then writes one payload with no count before it, the layout
	 * readFileObject expects.
	 */
	public static <Type extends Payload> void writeFileObject(Type object, Path outputFile) {
		// TRUNCATE_EXISTING drops any old bytes, so a shorter object does not leave stale data
		// after it.
		try (FileChannel fileChannel = (FileChannel) Files.newByteChannel(outputFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			// Serialize the object into a buffer
			ByteBuf buffer = Unpooled.buffer(object.encodedSize());
			// The buffer was sized to encodedSize, so in the usual case it holds just this
			// object's bytes.
			object.writeTo(buffer);

			// Write the buffered data to the file
			buffer.readBytes(fileChannel, buffer.readableBytes());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * SneakyThrows lets the channel's IOException escape without a throws clause.
	 */
	@SneakyThrows
	public static <T extends ReadablePayload> void writeChannelObjects(Collection<T> objects, FileChannel fileChannel) {
	    // Objects are grouped 1000 at a time before each channel write.
	    final int BATCH_SIZE = 1000;

	    // 1. Write the total count of objects
	    int count = objects.size();
	    // The count is written first, matching readObjectList's layout.
	    ByteBuf countBuffer = Unpooled.buffer(varIntSize(count));
	    writeVarInt(count, countBuffer);
	    fileChannel.write(countBuffer.nioBuffer());
	    countBuffer.release();

	    // 2. Process objects in batches
	    List<T> batch = new ArrayList<>(BATCH_SIZE);
	    // The collection is traversed once, so any Collection works, not only a List.
	    for (T object : objects) {
	        batch.add(object);
	        if (batch.size() >= BATCH_SIZE) {
	            writeChannelBatch(batch, fileChannel);
	            batch.clear();
	        }
	    }
	    // The final partial batch is flushed here; the loop only writes full batches.
	    if (!batch.isEmpty()) {
	        writeChannelBatch(batch, fileChannel);
	    }
	}

	/**
	 * Serializes one batch into a temporary buffer and writes it in one channel write; unlike
	 * writeFileObjects, it does not check each object's encodedSize.
	 */
	@SneakyThrows
	private static <T extends ReadablePayload> void writeChannelBatch(
	        List<T> objects, FileChannel channel) {
	    // 1. Calculate total batch size
	    int totalSize = 0;
	    // The predicted sizes decide only the buffer's starting capacity.
	    for (T object : objects) {
	        totalSize += object.encodedSize();
	    }

	    // 2. Allocate a buffer with some growth room.
	    ByteBuf buffer = Unpooled.buffer((int)(totalSize * 1.1) + 1);

	    // 3. Serialize objects into buffer
	    for (T object : objects) {
	        // Objects are written back to back with no separators.
	        object.writeTo(buffer);
	    }

	    // 4. Write batch to channel
	    ByteBuffer nioBuffer = buffer.slice(0, buffer.writerIndex()).nioBuffer();
	    // The slice covers only the written bytes, not the spare capacity.
	    channel.write(nioBuffer);

	    buffer.release();
	}

	/**
	 * Wraps an existing byte array into a ByteBuf, preserving its content. This
	 * allows the byte array (Payload bytes) to be treated as a ByteBuf for reading.
	 *
	 * @param bytes The byte array (serialized Payload data).
	 * @return A ByteBuf wrapping the given byte array, allowing efficient reading.
	 */
	public static ByteBuf wrapReadBuffer(byte[] bytes) {
		// Wrap the existing byte array into a ByteBuf for efficient reading
		ByteBuf buf = Unpooled.wrappedBuffer(bytes);
		// A wrapped array starts readable from index 0 to its full length, so the whole array is
		// there to read.
		buf.resetReaderIndex(); // Ensure readerIndex is set to 0 for reading from the start

		return buf;
	}

	/**
	 * Wraps the array so that writes fill it from index 0; the buffer cannot grow past the array's
	 * length.
	 */
	public static ByteBuf wrapWriteBuffer(byte[] bytes) {
		// Wrap the existing byte array into a ByteBuf for writing
		ByteBuf buf = Unpooled.wrappedBuffer(bytes);
		// The writer index starts at the array's end after wrapping, so it is moved back to 0;
		// without this, the first write would fail for lack of space.
		buf.resetWriterIndex(); // Ensure writerIndex is set to 0 for writing from the start
		buf.resetReaderIndex();

		return buf;
	}

	// The caller must close the returned buffer
	public static MappedBuffer mapFile(FileChannel fileChannel, FileChannel.MapMode mode) {
		// Any IOException from mapping is rethrown unchecked.
		try {
			return MappedBuffer.map(fileChannel, mode);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// The caller must close the returned buffer
	public static MappedBuffer mapFile(FileChannel fileChannel, FileChannel.MapMode mode, long sizeNeeded) {
		// Maps at least sizeNeeded bytes, as writeListToFile needs before it writes into the
		// mapping.
		try {
			return MappedBuffer.map(fileChannel, mode, sizeNeeded);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Maps a region of the file starting at the given offset
	public static MappedBuffer mapRegion(FileChannel fileChannel, FileChannel.MapMode mode, long offset, long length) {
		// Maps length bytes starting at offset, the same kind of region readObjectAt maps.
		try {
			return MappedBuffer.map(fileChannel, mode, offset, length);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// ZigZag encoding is used to make negative numbers smaller so long as their absolute value is small. For example after encoding, -1 is 1, -2 is 3, -3 is  5,  -300 is 599. Decoding is just the opposite, int 0 is 0, int 1 is -1, 2 is 1, 3 is -2,  599 is -300

	/**
	 * Writes a long to the ByteBuf using VarLong encoding.
	 * <p>
	 * VarLong encoding uses a continuation bit in every byte to indicate if more
	 * bytes follow. This allows efficient storage for small values and avoids
	 * fixed-size limitations.
	 * </p>
	 *
	 * @param value The long value to be written to the buffer.
	 * @param out   The ByteBuf to write the serialized long to.
	 */
	public static void writeVarLong(long value, ByteBuf out) {
		// VarLong encoding: We encode each byte using 7 bits of the value at a time,
		// and the 8th bit is used as a "continuation bit" to indicate if more bytes
		// follow.
		while ((value & 0xFFFFFFFFFFFFFF80L) != 0) {
			// Write the current byte (which contains the last 7 bits of the value)
			// and set the continuation bit (0x80) if there are more bits left to process.
			out.writeByte((int) ((value & 0x7F) | 0x80)); // Write the 7 bits and set the continuation bit
			// Unsigned shift, so a negative value reaches zero after ten bytes instead of looping
			// forever.
			value >>>= 7; // Shift right to process the next 7 bits
		}
		// Finally, write the last byte without the continuation bit (so it's clear it's
		// the last byte)
		out.writeByte((int) value); // The last byte has no continuation bit set
	}

	/**
	 * Reads a VarLong from the ByteBuf.
	 * <p>
	 * VarLong decoding reads bytes from the buffer until the continuation bit
	 * (0x80) is not set in the last byte, indicating the end of the number.
	 * </p>
	 *
	 * @param in The ByteBuf to read the serialized VarLong from.
	 * @return The long value read from the buffer.
	 * @throws IllegalStateException    if the buffer is empty while attempting to
	 *                                  read a value.
	 * @throws IllegalArgumentException if the VarLong is too large (exceeds 10
	 *                                  bytes).
	 */
	public static long readVarLong(ByteBuf in) {
		// Seven bits are added per byte, starting at bit 0, so the first byte read holds the
		// lowest bits.
		long value = 0;
		// The bit position of the next 7-bit group; it reaches 63 on the tenth byte, which
		// supplies bit 63.
		int position = 0;
		byte currentByte;

		// Keep reading bytes until the continuation bit is not set or 10 bytes have
		// been read
		int maxBytes = 10; // Respect the 10-byte limitation for 64-bit values
		// Counts only the bytes that had the continuation bit set.
		int byteCount = 0;

		do {
			// The end of the buffer is checked before each byte, so truncated input throws
			// IllegalStateException here.
			if (!in.isReadable()) {
				throw new IllegalStateException("Unexpected end of buffer while reading VarLong");
			}

			// Read the next byte
			currentByte = in.readByte();

			// Extract the 7 bits (remove the continuation bit 0x80) and add them to the
			// result
			value |= (long) (currentByte & 0x7F) << position;

			// If the continuation bit isn't set, we're done reading
			if ((currentByte & 0x80) == 0)
				break;

			// Move to the next byte for the next 7 bits
			position += 7;
			// After nine continuation bytes, one more byte is still read before the limit stops
			// the loop.
			byteCount++;

			// Guard against an overly long VarLong (should not exceed 10 bytes)
		} while (byteCount < maxBytes);

		// If we've read 10 bytes and still haven't found the end, throw an
		// exception
		if (byteCount == maxBytes && (currentByte & 0x80) != 0) {
			// Ten bytes with the continuation bit still set cannot belong to a 64-bit value, so
			// the input is rejected.
			throw new IllegalArgumentException("VarLong too long (more than 10 bytes)");
		}

		// Return the fully decoded long value
		return value;
	}

	/**
	 * Writes a zigzag-encoded long to the buffer.
	 * <p>
	 * This ensures both positive and negative long values are encoded efficiently
	 * using VarLong encoding.
	 * </p>
	 *
	 * @param value The long value to encode and write.
	 * @param out   The ByteBuf to write the zigzag-encoded VarLong to.
	 */
	public static void writeZigZagLong(long value, ByteBuf out) {
		// Zigzag first keeps small negative values short; -2 becomes 3, one byte.
		long zigZagEncoded = zigZagEncode(value);
		writeVarLong(zigZagEncoded, out);
	}

	/**
	 * Reads and decodes a zigzag-encoded VarLong from the ByteBuf.
	 *
	 * @param in The ByteBuf to read the zigzag-encoded VarLong from.
	 * @return The decoded long value.
	 */
	public static long readZigZagLong(ByteBuf in) {
		// Reverses writeZigZagLong: VarLong first, then zigzag decoding.
		long zigZagEncoded = readVarLong(in);
		return zigZagDecode(zigZagEncoded);
	}

	/**
	 * ZigZag encodes an int for VarInt.
	 *
	 * @param n The int value to encode.
	 * @return The zigzag-encoded int value.
	 */
	private static int zigZagEncode(int n) {
		// Worked example: -3 shifted left is -6, -3 >> 31 is -1, and -6 ^ -1 is 5.
		return (n << 1) ^ (n >> 31);
	}

	// ZigZag decodes an int read as VarInt
	private static int zigZagDecode(int n) {
		// Worked example: 5 >>> 1 is 2, -(5 & 1) is -1, and 2 ^ -1 is -3, undoing zigZagEncode.
		return (n >>> 1) ^ -(n & 1);
	}

	/**
	 * ZigZag encodes a long for VarLong.
	 *
	 * @param n The long value to encode.
	 * @return The zigzag-encoded long value.
	 */
	private static long zigZagEncode(long n) {
		// The 64-bit version of the same mapping; n >> 63 is all ones for negative n and zero
		// otherwise.
		return (n << 1) ^ (n >> 63);
	}

	/**
	 * ZigZag decodes a long for VarLong.
	 *
	 * @param n The zigzag-encoded long value.
	 * @return The original long value.
	 */
	private static long zigZagDecode(long n) {
		// Reverses zigZagEncode(long); 3 decodes to -2, as readDeltaLongList relies on.
		return (n >>> 1) ^ -(n & 1);
	}

	/**
	 * Least significant 7-bit group first. Example: 300 becomes 0xAC, 0x02.
	 */
	public static void writeVarInt(int value, ByteBuf out) {
		// VarInt encoding: We encode each byte using 7 bits of the value at a time,
		// and the 8th bit is used as a "continuation bit" to indicate if more bytes
		// follow.
		while ((value & ~0x7F) != 0) { // While there are more than 7 bits left in the value
			// The continuation bit tells readVarInt another byte follows.
			out.writeByte((byte) ((value & 0x7F) | 0x80)); // Write the 7 bits and set the continuation bit
			// Unsigned shift, so a negative int still ends after five bytes, as varIntSize
			// predicts.
			value >>>= 7; // Shift right to process the next 7 bits
		}
		// The last byte has no continuation bit, which ends readVarInt's loop.
		out.writeByte((byte) (value & 0x7F)); // Write the last byte without the continuation bit
	}

	/**
	 * Reverses writeVarInt: 0xAC, 0x02 gives 0x2C | (2 << 7) = 300. An empty buffer makes Netty's
	 * readByte throw.
	 */
	public static int readVarInt(ByteBuf in) {
		int value = 0;
		int i = 0;
		byte raw;
		do {
			// Checked before each read, so a sixth byte is never consumed; a fifth byte with the
			// continuation bit still set makes the next pass throw.
			if (i >= 5)
				throw new SerializationBoundsException("VarInt exceeds 5 bytes");

			// Read signed; the mask below drops the sign and the continuation bit.
			raw = in.readByte();
			// On the fifth byte the shift is 28, so only its low four bits land inside the int,
			// which is what restores negative values.
			value |= (raw & 0x7F) << (7 * i++);
		} while ((raw & 0x80) != 0);
		return value;
	}

	/**
	 * ZigZag encoding is particularly useful when serializing data types where
	 * negative values are common. It ensures that both small positive and negative
	 * values are efficiently represented in the variable-length encoding.
	 *
	 * @param value The int value to encode.
	 * @param out   The ByteBuf to write the zigzag-encoded VarInt to.
	 */
	public static void writeZigZagInt(int value, ByteBuf out) {
		// Small magnitudes of either sign stay short; -1 becomes 1 and takes one byte instead of
		// five.
		int zigZagEncoded = zigZagEncode(value);
		writeVarInt(zigZagEncoded, out);
	}

	/**
	 * Reads and decodes a zigzag-encoded VarInt from the ByteBuf.
	 *
	 * @param in The ByteBuf to read the zigzag-encoded VarInt from.
	 * @return The decoded int value.
	 */
	public static int readZigZagInt(ByteBuf in) {
		// Reverses writeZigZagInt.
		int zigZagEncoded = readVarInt(in);
		return zigZagDecode(zigZagEncoded);
	}
	
	/**
     * Calculates the number of bytes required to write a ZigZag-encoded integer.
	 *
     * @param value The integer value.
     * @return The number of bytes required to write the ZigZag-encoded value.
     */
    public static int sizeOfZigZagInt(int value) {
        // Apply the ZigZag transformation
        int zigzagValue = zigZagEncode(value);

        // Compute the number of bytes required for the transformed value
        return varIntSize(zigzagValue);
    }

	/**
	 * Three states in one byte: 0 null, 1 false, 2 true; sizeOf(Boolean) charges that one byte.
	 */
	public static void writeNullableBoolean(Boolean value, ByteBuf out) {
		if (value == null)
			out.writeByte(0); // Null
		else {
			// Unboxes the value; it cannot be null in this branch.
			if (value == false)
				// Not null, value is false
				out.writeByte(1);
			else
				// Not null, value is true
				out.writeByte(2);
		}
	}

	/**
	 * Reverses writeNullableBoolean; any byte other than 1 or 2 reads as null.
	 */
	public static Boolean readNullableBoolean(ByteBuf in) {
		byte b = in.readByte();
		if (b == 0)
			return null; // Null value
		else if (b == 1)
			return false; // Non-null, false value
		else if (b == 2)
			return true; // Non-null, true value
		else
			return null; // Default to null in case of an invalid byte
	}

	/**
	 * The value does not matter; writeNullableBoolean always writes one byte.
	 */
	public static int sizeOf(Boolean value) {
		return BOOLEAN_BYTES;
	}

	/**
	 * A flag byte, 0 for null and 1 otherwise, followed by the value as a plain VarLong only when
	 * present.
	 */
	public static void writeNullableLong(Long value, ByteBuf out) {
		if (value == null) {
			out.writeByte(0); // Null
		} else {
			out.writeByte(1); // Non-null
			// Not zigzagged, so a negative value costs ten bytes, which sizeOf(Long) counts
			// through varLongSize.
			Serializer.writeVarLong(value, out);
		}
	}

	/**
	 * Any non-zero flag means a value follows.
	 */
	public static Long readNullableLong(ByteBuf in) {
		byte isNotNull = in.readByte();
		return (isNotNull == 0) ? null : Serializer.readVarLong(in);
	}

	/**
	 * Matches writeNullableLong: the flag byte, plus the VarLong width when present.
	 */
	public static int sizeOf(Long value) {
		if (value == null) {
			return 1;
		} else {
			return 1 + Serializer.varLongSize(value);
		}
	}

	/**
	 * A flag byte, 0 for null and 1 otherwise, then twelve bytes when present;
	 * sizeOf(LocalDateTime) gives 13 or 1.
	 */
	public static void writeNullableLocalDateTime(LocalDateTime value, ByteBuf out) {
		if (value == null) {
			out.writeByte(0); // Null
		} else {
			out.writeByte(1); // Non-null
			Serializer.writeLocalDateTime(value, out);
		}
	}

	/**
	 * Reads the twelve date-time bytes only when the flag is non-zero.
	 */
	public static LocalDateTime readNullableLocalDateTime(ByteBuf in) {
		byte isNotNull = in.readByte();
		return (isNotNull == 0) ? null : Serializer.readLocalDateTime(in);
	}

	/**
	 * A flag byte, then a plain VarInt only when present; a negative value takes five bytes.
	 */
	public static void writeNullableInt(Integer value, ByteBuf out) {
		if (value == null) {
			out.writeByte(0); // Null
		} else {
			out.writeByte(1); // Non-null
			Serializer.writeVarInt(value, out);
		}
	}

	/**
	 * The VarInt is boxed into the returned Integer.
	 */
	public static Integer readNullableInt(ByteBuf in) {
		byte isNotNull = in.readByte();
		return (isNotNull == 0) ? null : Serializer.readVarInt(in);
	}

	/**
	 * Matches writeNullableInt: the flag byte, plus varIntSize when present.
	 */
	public static int sizeOf(Integer value) {
		if (value == null) {
			return 1;
		} else {
			return 1 + Serializer.varIntSize(value);
		}
	}

	/**
	 * Matches writeNullableLocalDateTime, including its flag byte.
	 */
	public static int sizeOf(LocalDateTime value) {
		if (value == null) {
			return 1;
		} else {
			// LocalDateTime is written as a long (seconds) + int (nanos)
			return LOCAL_DATE_TIME_BYTES + 1; // Long (8 bytes) + Int (4 bytes) + 1 byte for nullability
		}
	}

	/**
	 * Matches writeNullableOffsetDateTime: 13 bytes when present, 1 for null.
	 */
	public static int sizeOf(OffsetDateTime value) {
		if (value == null) {
			return 1;
		} else {
			// OffsetDateTime is written as a long (seconds) + int (nanos)
			return OFFSET_DATE_TIME_BYTES + 1; // Long (8 bytes) + Int (4 bytes) + 1 byte for nullability
		}
	}

	/**
	 * Elements at even indexes go to the first array and odd indexes to the second. Example:
	 * length 5 gives 3 evens and 2 odds. This undoes interleave.
	 */
	public static long[][] splitEvenOdd(long[] array) {
		// Rounds up, since index 0 is even and an odd length has one more even slot.
		long[] evens = new long[(array.length + 1) / 2];
		long[] odds = new long[array.length / 2];

		int evenIndex = 0;
		int oddIndex = 0;

		// Iterate through the array using the provided 'even' function
		for (int i = 0; i < array.length; i++) {
			// Whether an index counts as even is decided by MathUtils.isEven.
			if (MathUtils.isEven(i))
				evens[evenIndex++] = array[i];
			else
				odds[oddIndex++] = array[i];
		}

		return new long[][] { evens, odds };
	}

	/**
	 * Produces keys[0], values[0], keys[1], values[1], and so on; splitEvenOdd takes the result
	 * apart again.
	 */
	public static long[] interleave(long[] keys, long[] values) {
		if (keys.length != values.length) {
			throw new IllegalArgumentException("Keys and values arrays must have the same length");
		}

		// Always exactly twice the key count, because the lengths were checked to be equal.
		final long[] result = new long[keys.length + values.length];

		for (int i = 0; i < keys.length; i++) {
			// Each key takes the even slot and its value the odd slot right after it.
			result[i * 2] = keys[i];
			result[i * 2 + 1] = values[i];
		}
		return result;
	}

	/**
	 * Writes the specified range of the {@code int[]} array to the output buffer.
	 * The range is defined by the start position (inclusive) and the length of the
	 * range. The data is written to the buffer in big-endian order.
	 *
	 * The range is written in bulk through an {@code IntBuffer} view of the
	 * {@code ByteBuf}.
	 *
	 * @param value The {@code int[]} array to write.
	 * @param start The starting position of the range (inclusive).
	 * @param len   The length of the range to write.
	 * @param out   The output buffer where the data will be written.
	 */
	private static void writeIntArrayRange(int[] value, int start, int len, ByteBuf out) {
		// Nothing to write; returning early also skips the buffer setup.
		if (len == 0)
			return;

		// Four bytes per int; the shift is the same as multiplying by 4.
		int totalByteCount = len << 2;
		// Makes room first, so the view taken below lies within the buffer's capacity.
		out.ensureWritable(totalByteCount);
		
		// Create a ByteBuffer to handle the writing operation
		ByteBuffer buf = out.nioBuffer(out.writerIndex(), totalByteCount);

		// Use an IntBuffer to efficiently write the relevant range of the int[] array
		IntBuffer intBuf = buf.asIntBuffer();
		// Writing through the view does not move the ByteBuf's writer index, which is why it is
		// advanced by hand afterwards.
		intBuf.put(value, start, len);

		// Update the writerIndex to account for the written bytes
		out.writerIndex(out.writerIndex() + totalByteCount);
	}

	/**
	 * Reads the specified range of the {@code int[]} array from the input buffer.
	 * The range is defined by the start position (inclusive) and the length of the
	 * range. The data is read from the buffer in big-endian order.
	 *
	 * The range is read in bulk through an {@code IntBuffer} view of the
	 * {@code ByteBuf}.
	 *
	 * @param in    The input buffer from which the data will be read.
	 * @param value The {@code int[]} array to read into.
	 * @param start The starting position of the range (inclusive).
	 * @param len   The length of the range to read.
	 */
	private static void readIntArrayRange(ByteBuf in, int[] value, int start, int len) {
		// Zero elements reads nothing and leaves the reader index unchanged.
		if (len == 0)
			return;

		// Four bytes per int to be taken from the reader index onwards.
		int totalByteCount = len << 2;

		// Create a ByteBuffer to handle the reading operation
		ByteBuffer buf = in.nioBuffer(in.readerIndex(), totalByteCount);

		// Use an IntBuffer to efficiently read the relevant range of the int[] array
		IntBuffer intBuf = buf.asIntBuffer();
		
		// Reading through the view leaves the ByteBuf's reader index alone, so skipBytes below
		// consumes the bytes.
		intBuf.get(value, start, len);

		// Update the readerIndex to account for the read bytes
		in.skipBytes(totalByteCount);
	}

	/**
	 * Writes the specified range of the {@code long[]} array to the output buffer.
	 * The range is defined by the start position (inclusive) and the length of the
	 * range. The data is written to the buffer in big-endian order.
	 *
	 * The range is written in bulk through a {@code LongBuffer} view of the
	 * {@code ByteBuf}.
	 *
	 * @param value The {@code long[]} array to write.
	 * @param start The starting position of the range (inclusive).
	 * @param len   The length of the range to write.
	 * @param out   The output buffer where the data will be written.
	 */
	private static void writeLongArrayRange(long[] value, int start, int len, ByteBuf out) {
		// Same bulk method as writeIntArrayRange, at eight bytes per element.
		if (len == 0)
			return;

		// Eight bytes per long; the shift is the same as multiplying by 8.
		int totalByteCount = len << 3;
		out.ensureWritable(totalByteCount);

		// Create a ByteBuffer to handle the writing operation
		ByteBuffer buf = out.nioBuffer(out.writerIndex(), totalByteCount);

		// Use a LongBuffer to efficiently write the relevant range of the long[] array
		LongBuffer longBuf = buf.asLongBuffer();
		// After this, the writer index must be moved on by hand, since the view does not touch it.
		longBuf.put(value, start, len);

		// Update the writerIndex to account for the written bytes
		out.writerIndex(out.writerIndex() + totalByteCount);
	}

	/**
	 * Reads the specified range of the {@code long[]} array from the input buffer. The
	 * range is defined by the start position (inclusive) and the length of the
	 * range. The data is read from the buffer in big-endian order.
	 *
	 * The range is read in bulk through a {@code LongBuffer} view of the
	 * {@code ByteBuf}.
	 *
	 * @param in       The input buffer from which the data will be read.
	 * @param value The {@code long[]} array to read into.
	 * @param start    The starting position of the range (inclusive).
	 * @param len      The length of the range to read.
	 */
	private static void readLongArrayRange(ByteBuf in, long[] value, int start, int len) {
		// Reads through a LongBuffer view and then advances the reader index by the bytes taken.
		if (len == 0)
			return;

		int totalByteCount = len << 3;

		// Create a ByteBuffer to handle the reading operation
		ByteBuffer buf = in.nioBuffer(in.readerIndex(), totalByteCount);

		// Use a LongBuffer to efficiently read the relevant range of the long[] array
		LongBuffer longBuf = buf.asLongBuffer();
		// Fills value[start .. start + len) from the view.
		longBuf.get(value, start, len);

		// Update the readerIndex to account for the read bytes
		in.skipBytes(totalByteCount);
	}

	/**
	 * Two bytes per char through a CharBuffer view; the writer index is advanced by hand
	 * afterwards.
	 */
	private static void writeCharArrayRange(char[] input, int startIndex, int length, ByteBuf out) {
		// Check if the length is 0, and if so, return immediately as no data needs to
		// be written.
		if (length == 0)
			return;

		// Two bytes per char.
		int byteLength = length << 1;

		out.ensureWritable(byteLength);

		// Create a ByteBuffer to handle the writing operation
		ByteBuffer buf = out.nioBuffer(out.writerIndex(), byteLength);

		CharBuffer charBuf = buf.asCharBuffer();
		// Only the range from startIndex for length chars is copied.
		charBuf.put(input, startIndex, length);

		// Update the writerIndex to account for the written bytes
		out.writerIndex(out.writerIndex() + byteLength);
	}

	/**
	 * Reads two bytes per char through a view, then moves the reader index past them.
	 */
	private static void readCharArrayRange(ByteBuf in, char[] output, int startIndex, int length) {
	    if (length == 0) return;
	
	    // Two bytes per char, as writeCharArrayRange wrote them.
	    int byteLength = length << 1;
	
	    ByteBuffer buf = in.nioBuffer(in.readerIndex(), byteLength);
	    CharBuffer charBuf = buf.asCharBuffer();
	    // Fills output[startIndex .. startIndex + length) from the view.
	    charBuf.get(output, startIndex, length);
	
	    in.skipBytes(byteLength);
	}

	/**
	 * Same pattern as writeCharArrayRange, for two-byte shorts.
	 */
	private static void writeShortArrayRange(short[] input, int startIndex, int length, ByteBuf out) {
		// Check if the length is 0, and if so, return immediately as no data needs to
		// be written.
		if (length == 0)
			return;

		// Two bytes per short.
		int byteLength = length << 1;

		out.ensureWritable(byteLength);

		// Create a ByteBuffer to handle the writing operation
		ByteBuffer buf = out.nioBuffer(out.writerIndex(), byteLength);

		ShortBuffer shortBuf = buf.asShortBuffer();
		shortBuf.put(input, startIndex, length);

		// Update the writerIndex to account for the written bytes
		out.writerIndex(out.writerIndex() + byteLength);
	}

	/**
	 * Reverses writeShortArrayRange through a ShortBuffer view.
	 */
	private static void readShortArrayRange(ByteBuf in, short[] output, int startIndex, int length) {
		if (length == 0)
			return;

		int byteLength = length << 1;

		ByteBuffer buf = in.nioBuffer(in.readerIndex(), byteLength);
		ShortBuffer shortBuf = buf.asShortBuffer();
		shortBuf.get(output, startIndex, length);

		// The view did not move the reader index, so the consumed bytes are skipped here.
		in.skipBytes(byteLength);
	}
}
