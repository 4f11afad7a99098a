/*
 * Converts between NBT bytes and plain Java values, plus gzip helpers and null-returning field
 * accessors for decoded maps. read only accepts uncompressed bytes, so gzipped input goes through
 * gunzip first; gunzip passes non-gzip data through, so it can be applied to either. Reading uses
 * a private Reader that pairs a DataInputStream with its ByteArrayInputStream so every length can
 * be checked against the bytes still unread, and its payload recurses by tag type with a depth
 * counter. Writing mirrors this: typeOf picks each value's tag and a private payload writes it
 * recursively under the same depth cap.
 */
package dev.leo.worldcraft.schem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A reader and writer for NBT, the binary format schematics are saved in.
 *
 * <p>Input is treated as untrusted: a length is checked against the bytes left
 * before it is honoured, and nesting is capped.
 *
 * <p>Values are decoded into plain objects: a {@code Map<String, Object>} for a
 * compound, a {@link TagList} for a list, and the boxed number, {@code String},
 * or primitive-array type of the tag otherwise.
 */
public final class Nbt {

    /**
     * Tag type codes as they appear in the stream; the reader rejects any code above LONG_ARRAY,
     * and END both closes a compound and types an empty list.
     */
    public static final int END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4,
            FLOAT = 5, DOUBLE = 6, BYTE_ARRAY = 7, STRING = 8, LIST = 9,
            COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    /** Deepest nesting honoured. */
    public static final int MAX_DEPTH = 512;

    /** A file that is not, or is not readable as, NBT. */
    public static final class NbtException extends IOException {
        public NbtException(String message) {
            super(message);
        }
    }

    /** A list with the tag type of its elements. */
    public record TagList(int type, List<Object> items) {}

    /**
     * The root compound's name and contents, as read returns them.
     */
    public record Root(String name, Map<String, Object> tag) {}

    private Nbt() {}

    /** Reads an uncompressed NBT file: a root compound preceded by its name. */
    public static Root read(byte[] data) throws NbtException {
        // The root name is read with readUTF, a modified UTF-8 string behind a two-byte length.
        Reader r = new Reader(data);
        try {
            int type = r.in.readUnsignedByte();
            if (type != COMPOUND) {
                throw new NbtException("not an NBT file (it does not start with a compound)");
            }
            String name = r.in.readUTF();
            @SuppressWarnings("unchecked")
            Map<String, Object> tag = (Map<String, Object>) r.payload(COMPOUND, 0);
            return new Root(name, tag);
        } catch (EOFException e) {
            // EOFException is caught before the general IOException so running out of bytes gets
            // its own message.
            throw new NbtException("the file is cut short");
        } catch (NbtException e) {
            // An NbtException is rethrown unchanged so its message is not wrapped again.
            throw e;
        } catch (IOException | RuntimeException e) {
            // Any other failure, runtime exceptions included, becomes a damaged-NBT NbtException
            // naming only the exception class.
            throw new NbtException("damaged NBT (" + e.getClass().getSimpleName() + ")");
        }
    }

    /**
     * The ByteArrayInputStream is kept alongside the DataInputStream because its available() gives
     * the exact count of unread bytes, which length needs.
     */
    private static final class Reader {
        final ByteArrayInputStream bytes;
        final DataInputStream in;

        Reader(byte[] data) {
            this.bytes = new ByteArrayInputStream(data);
            this.in = new DataInputStream(bytes);
        }

        /**
         * Reads a length that the bytes behind it must be able to justify, so the
         * count is refused before any allocation is made for it.
         */
        int length(int size) throws IOException {
            int n = in.readInt();
            if (n < 0) {
                throw new NbtException("damaged NBT (negative length)");
            }
            // Computed in long so a count near Integer.MAX_VALUE times 8 cannot overflow. An
            // INT_ARRAY length of 10 needs 40 unread bytes; lists pass size 1 since every element
            // takes at least one byte, and END lists size 0, which always passes.
            if ((long) n * size > bytes.available()) {
                throw new NbtException("the file is cut short");
            }
            return n;
        }

        Object payload(int type, int depth) throws IOException {
            // Depth is checked on entry, so a list or compound at depth 512 is read but its
            // children at 513 are refused.
            if (depth > MAX_DEPTH) {
                throw new NbtException("NBT nested too deep (more than " + MAX_DEPTH + " levels)");
            }
            switch (type) {
                case BYTE: return in.readByte();
                case SHORT: return in.readShort();
                case INT: return in.readInt();
                case LONG: return in.readLong();
                case FLOAT: return in.readFloat();
                case DOUBLE: return in.readDouble();
                case BYTE_ARRAY: {
                    byte[] a = new byte[length(1)];
                    in.readFully(a);
                    return a;
                }
                // readUTF's two-byte length bounds a string at 65535 encoded bytes, so no length
                // check is made here.
                case STRING: return in.readUTF();
                case LIST: {
                    int t = in.readUnsignedByte();
                    // The element type is checked before the length so an unknown type fails with
                    // its own message.
                    if (t > LONG_ARRAY) throw new NbtException("damaged NBT (unknown tag type " + t + ")");
                    int n = length(t == END ? 0 : 1);
                    // An END-typed list must be empty, which also stops the zero-size length check
                    // from letting a huge count through.
                    if (t == END && n > 0) throw new NbtException("damaged NBT (list of nothing)");
                    // Initial capacity is capped at 65536 so a large but justified count is not
                    // preallocated at once; the list still grows to n.
                    List<Object> items = new ArrayList<>(Math.min(n, 65536));
                    for (int i = 0; i < n; i++) items.add(payload(t, depth + 1));
                    return new TagList(t, items);
                }
                case COMPOUND: {
                    Map<String, Object> m = new LinkedHashMap<>();
                    // Entries are read until an END byte; LinkedHashMap keeps stream order, and a
                    // repeated name replaces the earlier value in its first position.
                    for (;;) {
                        int t = in.readUnsignedByte();
                        if (t == END) return m;
                        if (t > LONG_ARRAY) throw new NbtException("damaged NBT (unknown tag type " + t + ")");
                        String name = in.readUTF();
                        m.put(name, payload(t, depth + 1));
                    }
                }
                case INT_ARRAY: {
                    int[] a = new int[length(4)];
                    for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                    return a;
                }
                case LONG_ARRAY: {
                    long[] a = new long[length(8)];
                    for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                    return a;
                }
                default:
                    throw new NbtException("damaged NBT (unknown tag type " + type + ")");
            }
        }
    }

    /** Writes a root compound as an uncompressed NBT file. */
    public static byte[] write(String name, Map<String, Object> tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Failures raised as IOException, such as a string too long for writeUTF, a list mixing
        // tag types or nesting past MAX_DEPTH, surface as IllegalArgumentException; typeOf's own
        // IllegalArgumentException passes through as is.
        try {
            out.writeByte(COMPOUND);
            out.writeUTF(name);
            payload(out, tag, 0);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot write NBT: " + e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    /** The tag type of a value this module produces. */
    public static int typeOf(Object v) {
        // Checks run in tag order; any Map implementation is a compound, and null or any other
        // type throws IllegalArgumentException naming the class.
        if (v instanceof Byte) return BYTE;
        if (v instanceof Short) return SHORT;
        if (v instanceof Integer) return INT;
        if (v instanceof Long) return LONG;
        if (v instanceof Float) return FLOAT;
        if (v instanceof Double) return DOUBLE;
        if (v instanceof byte[]) return BYTE_ARRAY;
        if (v instanceof String) return STRING;
        if (v instanceof TagList) return LIST;
        if (v instanceof Map) return COMPOUND;
        if (v instanceof int[]) return INT_ARRAY;
        if (v instanceof long[]) return LONG_ARRAY;
        throw new IllegalArgumentException(
                "not an NBT value: " + (v == null ? "null" : v.getClass().getName()));
    }

    private static void payload(DataOutputStream out, Object v, int depth) throws IOException {
        // Depth is counted as in reading, so anything written here stays within the reader's cap.
        if (depth > MAX_DEPTH) throw new IOException("nested too deep");
        switch (typeOf(v)) {
            case BYTE: out.writeByte(((Byte) v)); break;
            case SHORT: out.writeShort(((Short) v)); break;
            case INT: out.writeInt(((Integer) v)); break;
            case LONG: out.writeLong(((Long) v)); break;
            case FLOAT: out.writeFloat(((Float) v)); break;
            case DOUBLE: out.writeDouble(((Double) v)); break;
            case BYTE_ARRAY: {
                byte[] a = (byte[]) v;
                out.writeInt(a.length);
                out.write(a);
                break;
            }
            case STRING: out.writeUTF((String) v); break;
            case LIST: {
                TagList l = (TagList) v;
                // An empty list is stamped END whatever type it holds, so reading it back yields
                // TagList(END, []).
                out.writeByte(l.items().isEmpty() ? END : l.type());
                out.writeInt(l.items().size());
                for (Object o : l.items()) {
                    // The check runs per element, so a mismatch aborts after earlier elements are
                    // already in the buffer, which write then discards with the exception.
                    if (typeOf(o) != l.type()) throw new IOException("a list mixes tag types");
                    payload(out, o, depth + 1);
                }
                break;
            }
            case COMPOUND:
                for (var e : ((Map<?, ?>) v).entrySet()) {
                    // Each entry is a type byte, then the name, then the payload; keys are cast to
                    // String, and the END byte after the loop closes the compound.
                    out.writeByte(typeOf(e.getValue()));
                    out.writeUTF((String) e.getKey());
                    payload(out, e.getValue(), depth + 1);
                }
                out.writeByte(END);
                break;
            case INT_ARRAY: {
                int[] a = (int[]) v;
                out.writeInt(a.length);
                for (int i : a) out.writeInt(i);
                break;
            }
            case LONG_ARRAY: {
                long[] a = (long[]) v;
                out.writeInt(a.length);
                for (long l : a) out.writeLong(l);
                break;
            }
            default: throw new IOException("unknown tag");
        }
    }

    /**
     * Inflates gzipped data, refusing to grow past {@code maxBytes} so a small
     * archive cannot inflate into something that exhausts the heap. Data without
     * the gzip header is returned as it is, if it is not larger than the limit.
     */
    public static byte[] gunzip(byte[] data, long maxBytes) throws NbtException {
        // The two gzip magic bytes 0x1f 0x8b decide whether to inflate; anything else, input
        // shorter than two bytes included, is returned after the size check.
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            if (data.length > maxBytes) {
                throw new NbtException("the file is too big");
            }
            return data;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data), 8192)) {
            // The initial buffer is four times the compressed size but at most 1 MiB, and grows as
            // needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(data.length * 4, 1 << 20));
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            // The total is checked after each read and before writing, so no more than maxBytes
            // bytes are ever kept; the message gives the limit in whole MiB, so 52428800 reads as
            // 50.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > maxBytes) {
                    throw new NbtException("the file is too big once uncompressed (more than "
                            + (maxBytes >> 20) + " MB)");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (NbtException e) {
            throw e;
        } catch (IOException e) {
            // Other IO failures, such as a corrupt stream or bad trailer, become an NbtException
            // carrying the cause's message.
            throw new NbtException("the file is not valid GZip (" + e.getMessage() + ")");
        }
    }

    public static byte[] gzip(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(64, data.length / 4));
        // Closing the stream in try-with-resources writes the gzip trailer before the buffer is
        // read, and an IOException is rethrown as IllegalStateException.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes, 8192)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // Typed accessors: a missing or mistyped field is null, not an exception.

    @SuppressWarnings("unchecked")
    public static Map<String, Object> compound(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Any Map counts; its key and value types are not checked by the cast.
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    public static TagList list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof TagList l ? l : null;
    }

    /** The value of any integral tag as a Long, or null. */
    public static Long integer(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Byte, Short, Int and Long tags all widen to Long; FLOAT and DOUBLE give null rather than
        // a truncated value.
        return v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long
                ? ((Number) v).longValue() : null;
    }

    public static String string(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof String s ? s : null;
    }
}
