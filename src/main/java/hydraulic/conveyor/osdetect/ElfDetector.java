package hydraulic.conveyor.osdetect;

import dev.hydraulic.types.machines.CPUArchitecture;
import dev.hydraulic.types.machines.CPUArchitectures;
import net.fornwall.jelf.ElfDynamicSection;
import net.fornwall.jelf.ElfFile;
import net.fornwall.jelf.ElfNoteSection;
import net.fornwall.jelf.ElfSection;
import net.fornwall.jelf.ElfSectionHeader;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

/**
 * Reads what an ELF file (an executable or shared library for Linux and other UNIXes) is for: its CPU
 * {@link #getArchitecture() architecture} and the {@link #getUnixFlavor() flavor of UNIX} it was built for.
 */
public final class ElfDetector {
    private final ElfFile elf;

    /** Parses the ELF file at {@code path}; throws if it isn't one. */
    public ElfDetector(Path path) {
        try {
            this.elf = ElfFile.from(path.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether {@code path} is a regular file that starts with the ELF magic number. */
    public static boolean isElf(Path path) {
        if (!Files.isRegularFile(path)) return false;
        try (InputStream in = Files.newInputStream(path)) {
            byte[] magic = in.readNBytes(4);
            return magic.length == 4 && magic[0] == 0x7F && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
        } catch (IOException e) {
            return false;
        }
    }

    /** A detector for {@code path}, or null if it isn't an ELF file that can be parsed. */
    public static @Nullable ElfDetector forFile(Path path) {
        if (!isElf(path)) return null;
        try {
            return new ElfDetector(path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The CPU the code is for, or UNKNOWN. */
    public CPUArchitecture getArchitecture() {
        switch (elf.e_machine) {
            case ElfFile.ARCH_X86_64: return CPUArchitectures.AMD64;
            case ElfFile.ARCH_i386: return CPUArchitectures.X86;
            case ElfFile.ARCH_AARCH64: return CPUArchitectures.AARCH64;
            case ElfFile.ARCH_ARM: return CPUArchitectures.ARM7;
            default: return CPUArchitectures.UNKNOWN;
        }
    }

    /**
     * The UNIX the file was built for: "linux" (GNU C library or no particular C library), "linux-muslc" (musl),
     * "freebsd", "netbsd", "openbsd", "solaris", "hurd", or "unknown" when nothing in the file says.
     * It is read from the OS/ABI byte of the header, the program interpreter, the C library the file needs and the
     * ABI notes.
     */
    public String getUnixFlavor() {
        switch (elf.ei_osabi) {
            case ElfFile.ABI_FREEBSD: return "freebsd";
            case ElfFile.ABI_NETBSD: return "netbsd";
            case ElfFile.ABI_OPENBSD: return "openbsd";
            case ElfFile.ABI_SOLARIS: return "solaris";
            case ElfFile.ABI_GNUHERD: return "hurd";
            default: break;
        }
        String interpreter = safely(elf::getInterpreter);
        if (interpreter != null) {
            if (interpreter.contains("ld-musl")) return "linux-muslc";
            if (interpreter.contains("ld-linux")) return "linux";
            if (interpreter.contains("ld-elf.so")) return "freebsd";
        }
        List<String> needed = safely(() -> {
            ElfDynamicSection dynamic = elf.getDynamicSection();
            return dynamic == null ? null : dynamic.getNeededLibraries();
        });
        if (needed != null) {
            for (String lib : needed) {
                if (lib.startsWith("libc.musl-") || lib.equals("libc.so")) return "linux-muslc";
            }
        }
        String fromNotes = flavorFromNotes();
        if (fromNotes != null) return fromNotes;
        if (elf.ei_osabi == ElfFile.ABI_LINUX) return "linux";
        if (needed != null) {
            for (String lib : needed) {
                if (lib.equals("libc.so.6")) return "linux";
                if (lib.equals("libc.so.7")) return "freebsd";
            }
        }
        return "unknown";
    }

    private @Nullable String flavorFromNotes() {
        List<ElfSection> notes = safely(() -> elf.sectionsOfType(ElfSectionHeader.SHT_NOTE));
        if (notes == null) return null;
        for (ElfSection section : notes) {
            if (!(section instanceof ElfNoteSection)) continue;
            ElfNoteSection note = (ElfNoteSection) section;
            String name = safely(note::getName);
            if (name == null) continue;
            switch (name) {
                case "GNU":
                    if (note.n_type != ElfNoteSection.NT_GNU_ABI_TAG) continue;
                    ElfNoteSection.GnuAbiDescriptor abi = safely(note::descriptorAsGnuAbi);
                    if (abi == null) continue;
                    switch (abi.operatingSystem) {
                        case ElfNoteSection.GnuAbiDescriptor.ELF_NOTE_OS_LINUX: return "linux";
                        case ElfNoteSection.GnuAbiDescriptor.ELF_NOTE_OS_GNU: return "hurd";
                        case ElfNoteSection.GnuAbiDescriptor.ELF_NOTE_OS_SOLARIS2: return "solaris";
                        case ElfNoteSection.GnuAbiDescriptor.ELF_NOTE_OS_FREEBSD: return "freebsd";
                        default: continue;
                    }
                case "FreeBSD": return "freebsd";
                case "NetBSD": return "netbsd";
                case "OpenBSD": return "openbsd";
                default: break;
            }
        }
        return null;
    }

    /** What {@code reader} reads, or null if that part of the file is missing or damaged. */
    private static <T> @Nullable T safely(Supplier<T> reader) {
        try {
            return reader.get();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
