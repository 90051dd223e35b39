/*
 * Parsing happens eagerly in the constructor: the magic is read big-endian and chooses the byte
 * order for every later word, then the header, then as many load commands as the header's ncmds,
 * all from one stream. The header and commands read through the root's readU4, which follows that
 * byte order. Each command copies its body into a separate buffer, so a body decoder can't read
 * into the next command, and the body decoders take the byte order as a flag and use the static
 * readU4 on that buffer.
 */
package hydraulic.conveyor.mac.macho;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A thin (single architecture) Mach-O file, read in the style of a Kaitai Struct parser: the header and the load
 * commands, with bodies decoded for the commands that give linked libraries and minimum OS versions. Both byte orders
 * and both word sizes are understood. Unknown enum values read as null, as in Kaitai.
 */
public class MachO extends KaitaiStruct {
    /**
     * Ids are matched against the first four bytes read as big-endian; the LE constants are what a
     * little-endian file's magic looks like when read that way.
     */
    public enum MagicType {
        MACHO_LE_X86(0xCEFAEDFEL), MACHO_LE_X64(0xCFFAEDFEL), MACHO_BE_X86(0xFEEDFACEL), MACHO_BE_X64(0xFEEDFACFL);

        private final long id;
        MagicType(long id) { this.id = id; }
        public long id() { return id; }
        private static final Map<Long, MagicType> byId = new HashMap<>();
        static { for (MagicType e : values()) byId.put(e.id(), e); }
        public static MagicType byId(long id) { return byId.get(id); }
    }

    public enum CpuType {
        X86(0x7L), X86_64(0x1000007L), ARM(0xcL), ARM64(0x100000cL), ARM64_32(0x200000cL), POWERPC(0x12L), POWERPC64(0x1000012L);

        private final long id;
        CpuType(long id) { this.id = id; }
        public long id() { return id; }
        private static final Map<Long, CpuType> byId = new HashMap<>();
        static { for (CpuType e : values()) byId.put(e.id(), e); }
        public static CpuType byId(long id) { return byId.get(id); }
    }

    public enum LoadCommandType {
        /**
         * Ids are longs because readU4 returns unsigned 32-bit values; LOAD_WEAK_DYLIB's id has
         * its top bit set and would be negative as an int.
         */
        LOAD_DYLIB(0xcL), VERSION_MIN_MACOSX(0x24L), BUILD_VERSION(0x32L), LOAD_WEAK_DYLIB(0x80000018L);

        private final long id;
        LoadCommandType(long id) { this.id = id; }
        public long id() { return id; }
        private static final Map<Long, LoadCommandType> byId = new HashMap<>();
        static { for (LoadCommandType e : values()) byId.put(e.id(), e); }
        public static LoadCommandType byId(long id) { return byId.get(id); }
    }

    private MagicType magic;
    /**
     * Set in _read before the header is parsed; every later readU4 call depends on it.
     */
    private boolean littleEndian;
    private MachHeader header;
    private List<LoadCommand> loadCommands;

    public MachO(KaitaiStream _io) {
        super(_io);
        _read();
    }

    private void _read() {
        long rawMagic = _io.readU4be();
        this.magic = MagicType.byId(rawMagic);
        if (magic == null)
            throw new KaitaiStream.ValidationNotEqualError(MagicType.MACHO_BE_X64.id(), rawMagic, _io, "/seq/0");
        this.littleEndian = magic == MagicType.MACHO_LE_X86 || magic == MagicType.MACHO_LE_X64;
        this.header = new MachHeader(_io, this);
        this.loadCommands = new ArrayList<>();
        for (long i = 0; i < header.ncmds(); i++)
            loadCommands.add(new LoadCommand(_io, this));
    }

    /**
     * Package-private so the header and load command constructors, which share the root's stream,
     * read in the file's byte order.
     */
    long readU4() {
        return littleEndian ? _io.readU4le() : _io.readU4be();
    }

    /**
     * Static form for body decoders, which read from their own buffer rather than the root's
     * stream.
     */
    private static long readU4(KaitaiStream io, boolean littleEndian) {
        return littleEndian ? io.readU4le() : io.readU4be();
    }

    public MagicType magic() { return magic; }
    public MachHeader header() { return header; }
    public List<LoadCommand> loadCommands() { return loadCommands; }

    public static class MachHeader extends KaitaiStruct {
        private final CpuType cputype;
        private final long cpusubtype;
        private final long filetype;
        private final long ncmds;
        private final long sizeofcmds;
        private final long flags;

        MachHeader(KaitaiStream _io, MachO _root) {
            super(_io);
            this._parent = _root;
            this.cputype = CpuType.byId(_root.readU4());
            this.cpusubtype = _root.readU4();
            this.filetype = _root.readU4();
            this.ncmds = _root.readU4();
            this.sizeofcmds = _root.readU4();
            this.flags = _root.readU4();
            // A 64-bit header has one more word, so skipping it leaves the stream at the first
            // load command, 32 bytes in instead of 28.
            if (_root.magic == MagicType.MACHO_LE_X64 || _root.magic == MagicType.MACHO_BE_X64)
                _root.readU4();  // reserved
        }

        public CpuType cputype() { return cputype; }
        public long cpusubtype() { return cpusubtype; }
        public long filetype() { return filetype; }
        public long ncmds() { return ncmds; }
        public long sizeofcmds() { return sizeofcmds; }
        public long flags() { return flags; }
    }

    public static class LoadCommand extends KaitaiStruct {
        private final long rawType;
        private final LoadCommandType type;
        private final long size;
        private final KaitaiStruct body;

        LoadCommand(KaitaiStream _io, MachO _root) {
            super(_io);
            this._parent = _root;
            this.rawType = _root.readU4();
            this.type = LoadCommandType.byId(rawType);
            this.size = _root.readU4();
            // The size counts the 8 bytes of type and size, so a smaller value can't be a command
            // and would make the body length below negative.
            if (size < 8)
                throw new KaitaiStream.ValidationNotEqualError(8L, size, _io, "/types/load_command/seq/1");
            // Reading the whole body here moves the root stream forward by exactly size bytes, so
            // the next command starts in the right place even when this body isn't decoded; a size
            // of 24 gives 16 body bytes.
            byte[] raw = _io.readBytes(size - 8);
            KaitaiStream bodyIo = new ByteBufferKaitaiStream(raw);
            if (type == null) {
                this.body = null;
            } else {
                switch (type) {
                    case LOAD_DYLIB:
                    case LOAD_WEAK_DYLIB:
                        // The dylib decoder also gets the raw bytes because the name sits at an
                        // offset inside them, after the fixed fields.
                        this.body = new DylibCommand(bodyIo, this, _root.littleEndian, raw);
                        break;
                    case VERSION_MIN_MACOSX:
                        this.body = new VersionMinCommand(bodyIo, this, _root.littleEndian);
                        break;
                    case BUILD_VERSION:
                        this.body = new BuildVersionCommand(bodyIo, this, _root.littleEndian);
                        break;
                    default:
                        this.body = null;
                }
            }
        }

        /** The command type, or null if it's one this parser doesn't know. */
        public LoadCommandType type() { return type; }
        /**
         * Kept even when type is null, so commands this parser doesn't know can still be told
         * apart.
         */
        public long rawType() { return rawType; }
        public long size() { return size; }
        /** The decoded body, or null for command types whose bodies aren't decoded. */
        public KaitaiStruct body() { return body; }
    }

    public static class DylibCommand extends KaitaiStruct {
        private final long nameOffset;
        private final long timestamp;
        private final long currentVersion;
        private final long compatibilityVersion;
        private final String name;

        DylibCommand(KaitaiStream _io, LoadCommand _parent, boolean littleEndian, byte[] raw) {
            super(_io);
            this._parent = _parent;
            this.nameOffset = readU4(_io, littleEndian);
            this.timestamp = readU4(_io, littleEndian);
            this.currentVersion = readU4(_io, littleEndian);
            this.compatibilityVersion = readU4(_io, littleEndian);
            // The offset counts from the start of the load command, whose 8 byte type and size aren't in the body.
            int start = (int) Math.max(0, Math.min(raw.length, nameOffset - 8));
            // The name runs to the first zero byte or to the end of the body; with a nameOffset of
            // 24 it starts at body index 16, just after the four fixed words, and an offset past
            // the end gives an empty name.
            int end = start;
            while (end < raw.length && raw[end] != 0) end++;
            this.name = new String(Arrays.copyOfRange(raw, start, end), StandardCharsets.UTF_8);
        }

        public long nameOffset() { return nameOffset; }
        public long timestamp() { return timestamp; }
        public long currentVersion() { return currentVersion; }
        public long compatibilityVersion() { return compatibilityVersion; }
        public String name() { return name; }
    }

    public static class VersionMinCommand extends KaitaiStruct {
        private final Version version;
        private final Version sdk;

        VersionMinCommand(KaitaiStream _io, LoadCommand _parent, boolean littleEndian) {
            super(_io);
            this._parent = _parent;
            this.version = new Version(_io, this, readU4(_io, littleEndian));
            this.sdk = new Version(_io, this, readU4(_io, littleEndian));
        }

        public Version version() { return version; }
        public Version sdk() { return sdk; }
    }

    /** A version packed as xxxx.yy.zz in 32 bits. */
    public static class Version extends KaitaiStruct {
        private final int major;
        private final int minor;
        private final int release;

        Version(KaitaiStream _io, KaitaiStruct _parent, long packed) {
            super(_io);
            this._parent = _parent;
            // Major takes the top 16 bits, minor and release a byte each; 0x000A0F02 gives
            // 10.15.2.
            this.major = (int) (packed >>> 16);
            this.minor = (int) ((packed >>> 8) & 0xff);
            this.release = (int) (packed & 0xff);
        }

        public int major() { return major; }
        public int minor() { return minor; }
        public int release() { return release; }
    }

    public static class BuildVersionCommand extends KaitaiStruct {
        private final long platform;
        private final long minos;
        private final long sdk;
        private final long ntools;

        BuildVersionCommand(KaitaiStream _io, LoadCommand _parent, boolean littleEndian) {
            super(_io);
            this._parent = _parent;
            this.platform = readU4(_io, littleEndian);
            this.minos = readU4(_io, littleEndian);
            // Only the four fixed words are read; any tool entries counted by ntools stay unread
            // in the body buffer.
            this.sdk = readU4(_io, littleEndian);
            this.ntools = readU4(_io, littleEndian);
        }

        public long platform() { return platform; }
        /** The minimum OS version, packed as xxxx.yy.zz. */
        public long minos() { return minos; }
        public long sdk() { return sdk; }
        public long ntools() { return ntools; }
    }
}
