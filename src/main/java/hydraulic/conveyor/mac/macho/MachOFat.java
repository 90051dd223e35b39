package hydraulic.conveyor.mac.macho;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * A fat (universal) Mach-O file, read in the style of a Kaitai Struct parser. A stream that doesn't start with the fat
 * magic number throws {@link KaitaiStream.ValidationNotEqualError}, so callers can fall back to {@link MachO}.
 */
public class MachOFat extends KaitaiStruct {
    private static final byte[] MAGIC = new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE };

    private byte[] magic;
    private long nfatArch;
    private List<FatArch> fatArchs;

    public MachOFat(KaitaiStream _io) {
        super(_io);
        _read();
    }

    private void _read() {
        this.magic = _io.readBytes(4);
        if (KaitaiStream.byteArrayCompare(magic, MAGIC) != 0)
            throw new KaitaiStream.ValidationNotEqualError(MAGIC, magic, _io, "/seq/0");
        this.nfatArch = _io.readU4be();
        this.fatArchs = new ArrayList<>();
        for (long i = 0; i < nfatArch; i++)
            fatArchs.add(new FatArch(_io, this));
    }

    public byte[] magic() { return magic; }
    public long nfatArch() { return nfatArch; }
    public List<FatArch> fatArchs() { return fatArchs; }

    public static class FatArch extends KaitaiStruct {
        private final MachO.CpuType cputype;
        private final long cpusubtype;
        private final long ofsObject;
        private final long lenObject;
        private final long align;
        private MachO object;

        FatArch(KaitaiStream _io, MachOFat _parent) {
            super(_io);
            this._parent = _parent;
            this.cputype = MachO.CpuType.byId(_io.readU4be());
            this.cpusubtype = _io.readU4be();
            this.ofsObject = _io.readU4be();
            this.lenObject = _io.readU4be();
            this.align = _io.readU4be();
        }

        /** The CPU type, or null if it's one this parser doesn't know. */
        public MachO.CpuType cputype() { return cputype; }
        public long cpusubtype() { return cpusubtype; }
        public long ofsObject() { return ofsObject; }
        public long lenObject() { return lenObject; }
        public long align() { return align; }

        /** The thin Mach-O file for this architecture, read when first asked for. */
        public MachO object() {
            if (object != null) return object;
            long pos = _io.pos();
            _io.seek(ofsObject);
            byte[] bytes = _io.readBytes(lenObject);
            _io.seek(pos);
            object = new MachO(new ByteBufferKaitaiStream(bytes));
            return object;
        }
    }
}
