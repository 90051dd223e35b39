/*
 * Signs macOS bundles and standalone Mach-O binaries by calling a native signing library through
 * the incubator foreign-function API. The library calls back into Java to build the CMS signature.
 * `signBundle` walks a bundle depth-first: it signs nested bundles, then loose Mach-O files, then
 * generates the resource seal, then signs the main executable with the seal and the Info.plist
 * hashes. Every native call goes through `signFile`, which holds `LibMacSigning.lock`. That lock
 * matters because a single `CMSSigningCallback` and its `lastCDHashes` map are shared by all
 * calls. The certificate chain is written to a temporary PEM file that exists only while a signing
 * operation runs.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.CPUArchitecture
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressEmitter

import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.mac.MacSignerLibrary.SigningContext
import hydraulic.cryptography.CMSMessageSigner
import hydraulic.cryptography.HashShortcuts
import hydraulic.cryptography.TimestampServer
import hydraulic.cryptography.getSubjectNameComponent
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.text.ComparableVersion

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.HashMap

import jdk.incubator.foreign.Addressable
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.MemorySegment
import jdk.incubator.foreign.ResourceScope

import kotlin.collections.emptySet
import kotlin.concurrent.withLock
import kotlin.io.path.absolute
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText
import kotlin.reflect.jvm.javaMethod
import kotlin.text.Charsets

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Native buffers, the upcall stub and all strings passed to the library are allocated in the
 * shared `LibMacSigning.scope`, not in a per-call scope.
 */
class ZSignMacSignerImpl(private val signingKey: X509SigningKey, private val minMacOSVersion: ComparableVersion = ComparableVersion("10.14.0")) :
    MacSignerLibrary {
    
    private val privateKey: PrivateKey = signingKey.keyPair.private
    
    /**
     * The certificates file must hold exactly one certificate; zero or several both raise a
     * `UserError`.
     */
    private val developerCertificate: X509Certificate =
        signingKey.certificates.singleOrNull() ?: throw UserError(
            "The Apple certificates file either doesn't contain a certificate or contains more than one. " +
                    "It should contain only the developer certificate, not any Apple intermediates or roots."
        )
    /**
     * The same SHA-1 of the certificate is kept twice: as hex text for the resource seal, and as a
     * raw native buffer passed to every native signing call.
     */
    private val developerCertificateSHA1 = HashShortcuts.sha1(developerCertificate.encoded).toHexString()
    private val developerCertificateSHA1Ptr = byteArrayToScope(HashShortcuts.sha1(developerCertificate.encoded))
    /**
     * A certificate whose subject equals its issuer counts as self-signed, which changes both the
     * chain sent to the callback and the resource seal.
     */
    private val selfSigned = developerCertificate.subjectX500Principal == developerCertificate.issuerX500Principal
    
    /**
     * A self-signed certificate is sent alone. Otherwise the intermediate and root from
     * `AppleCertificateUtilities.getPath` are placed before the developer certificate, in that
     * order.
     */
    private val cmsSigningCallback = if (selfSigned) {
        CMSSigningCallback(privateKey, listOf(developerCertificate), minMacOSVersion)
    } else {
        val (intermediate, root) = AppleCertificateUtilities.getPath(developerCertificate, null)
        CMSSigningCallback(privateKey, listOf(intermediate as X509Certificate, root as X509Certificate, developerCertificate), minMacOSVersion)
    }
    /**
     * Native code address that invokes `cmsSigningCallback.generateCMS`; it is passed as the last
     * argument of each native signing call.
     */
    private val signingCBAddress = signingUpcall(LibMacSigning.cLinker, cmsSigningCallback, LibMacSigning.scope)
    
    init {
        if (debugMacSigning) {
            Files.createDirectories(Paths.get("/tmp/zsign_debug"))
        }
    }
    
    /**
     * The file holds every configured certificate as PEM, one per line, and is deleted in
     * `finally` even if `block` throws.
     */
    private inline fun withCertOnDisk(block: (Path) -> Unit) {
        val certOnDisk = Files.createTempFile(".tmp", ".cer")
        try {
            Logger.trace(CertificateWrittenMessage(certOnDisk))
            certOnDisk.writeText(signingKey.certificates.joinToLines(transform = CertificateToPEM))
            block(certOnDisk)
        } finally {
            Files.delete(certOnDisk)
        }
    }
    
    override fun signBundle(bundle: MacBundle, entitlementsPListXML: String, attrsDir: Path, progress: ProgressReport.Tracker) {
        withCertOnDisk { signBundle(bundle, entitlementsPListXML, certOnDisk = it, attrsDir, progress) }
    }
    
    /**
     * Order matters here: `generateCodeResources` runs only after nested bundles and loose Mach-O
     * files have been rewritten in place, and the main executable is signed last so it can embed
     * the resulting seal.
     */
    private fun signBundle(bundle: MacBundle, entitlementsPListXML: String, certOnDisk: Path, attrsDir: Path, progress: ProgressReport.Tracker) {
        // Depth-first search: sign nested bundles.
        for (nestedBundle in bundle.scanResults.nestedBundles) {
            signBundle(nestedBundle, entitlementsPListXML, certOnDisk, attrsDir, progress)
        }
        
        // Sign MachO files in this bundle.
        val machOFiles: List<Path> = bundle.scanResults.machOFiles
        // The total is one step per loose Mach-O file plus one for the bundle itself. For example,
        // 3 files give a total of 4; the final step is counted at the end even when the main
        // executable is skipped.
        val app = ProgressReport.create("Sign ${bundle.type.name.lowercase()} bundle ${bundle.displayName}", machOFiles.size.toLong() + 1)
        val appProgress = ProgressEmitter(app, progress)
        for (machO in machOFiles) {
            val binaryID = makeBinaryID(bundle.bundleID, machO)
            val tempOut = machO.parent.resolve(machO.name + ".tmp")
            // Each file is moved to a `.tmp` sibling and signed there. The `finally` block copies
            // it back over the original name and deletes the temp file, so the original path is
            // restored even when signing fails.
            Files.move(machO, tempOut, StandardCopyOption.REPLACE_EXISTING)
            try {
                // Loose Mach-O files get no Info.plist hashes and no resource seal; the trace ID
                // is the file's path relative to the bundle's content root.
                signFile(tempOut, entitlementsPListXML, infoPList = null, bundleID = binaryID, codeResources = null, machO.relativeTo(bundle.contentRoot).toString(), certOnDisk)
            } finally {
                Shell.at(Path.of(".")).use { shell ->
                    Files.copy(tempOut, machO, StandardCopyOption.REPLACE_EXISTING)
                    shell.rm(tempOut)
                }
            }
            appProgress.increment()
            
            // In debug mode, remove the .zsign_debug directory after each file.
            if (debugMacSigning) {
                Shell.at(Path.of(".")).use { shell -> shell.rm(".zsign_debug") }
            }
        }
        
        val codeResources = bundle.generateCodeResources(
            selfSignedCertSHA1 = if (forceNonSelfSignedResourceSeals) {
                null
            } else if (selfSigned) {
                developerCertificateSHA1
            } else {
                null
            },
            attrsDir
        )
        // The seal is stored on the bundle as well as passed to the native call below.
        bundle.codeResources = codeResources
        
        // If the executable is missing, unreadable or not Mach-O, it is left unsigned and no
        // bundle attributes are saved.
        if (bundle.exe.isReadable() && MacBundle.isMachOFile(bundle.exe)) {
            // Move the main executable to a temporary file, sign it there, then copy it back.
            val tempOut = bundle.exe.parent.resolve(bundle.exe.name + ".tmp")
            Files.move(bundle.exe, tempOut, StandardCopyOption.REPLACE_EXISTING)
            val cdHashes = try {
                signFile(
                    tempOut,
                    entitlementsPListXML,
                    infoPList = bundle.infoPList,
                    bundleID = bundle.bundleID,
                    codeResources = codeResources,
                    bundle.exe.relativeTo(bundle.contentRoot).toString(),
                    certOnDisk
                )
            } finally {
                Shell.at(Path.of(".")).use { shell ->
                    shell.cp(tempOut, bundle.exe)
                    shell.rm(tempOut)
                }
            }
            
            // The saved attributes hold the certificate's CN and the per-architecture CDHashes
            // that the callback recorded during this one native call, keyed by architecture
            // identifier.
            val metadata = MacBundle.BundleAttributes(
                commonName = getSubjectNameComponent(developerCertificate, "CN"),
                cdHashes = cdHashes.mapKeys { it.key.identifier }
            )
            bundle.saveAttributes(attrsDir, metadata)
        } else {
            Logger.debug("Bundle EXE is not readable or not a Mach-O file (${bundle.exe})")
        }
        
        appProgress.increment()
    }
    
    /**
     * Digests the UTF-8 bytes of `input` with the named `MessageDigest` algorithm.
     */
    private fun hashString(type: String, input: String): ByteArray =
        MessageDigest.getInstance(type).digest(input.toByteArray(Charsets.UTF_8))
    
    /**
     * The context is only valid inside `block`; once it returns, the temporary certificate file is
     * deleted, so the context must not be kept for later calls.
     */
    override fun signingContext(block: (SigningContext) -> Unit) {
        withCertOnDisk { certOnDisk: Path ->
            block(object : SigningContext {
                override fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String) {
                    this@ZSignMacSignerImpl.signFile(machO, entitlementsPListXML, infoPList = null, bundleID = binaryID, codeResources = null, traceId, certOnDisk)
                }
            })
        }
    }
    
    /**
     * The lock serialises use of the shared callback state. Without it, concurrent calls could
     * clear or overwrite each other's `lastCDHashes` entries.
     */
    private fun signFile(
        machO: Path, entitlementsPListXML: String, infoPList: String?, bundleID: String?,
        codeResources: String?, traceId: String, certOnDisk: Path
    ): Map<CPUArchitecture, String> = LibMacSigning.lock.withLock {
        signFileLocked(machO, certOnDisk, entitlementsPListXML, infoPList, bundleID, codeResources, traceId)
    }
    
    private fun signFileLocked(
        machO: Path, certOnDisk: Path, entitlementsPListXML: String, infoPList: String?,
        bundleID: String?, codeResources: String?, traceId: String
    ): Map<CPUArchitecture, String> {
        // Requires the file to exist. On Windows the absolute path gets the `\\?\` extended-length
        // prefix before it is handed to native code.
        fun pathForSigning(path: Path): String {
            val absPath = path.absolute()
            require(absPath.exists())
            val str = absPath.toString()
            return if (CurrentOperatingSystem.isRunningOnWindows()) "\\\\?\\$str" else str
        }
        
        val outputFile = pathForSigning(machO)
        val certPemPath = pathForSigning(certOnDisk)
        
        // Allocate strings. These all get freed by exiting LibMacSigning.scope.
        val pathNull: MemoryAddress = MemoryAddress.ofLong(0)
        val outputFileNullTerminated = CLinker.toCString(outputFile, LibMacSigning.scope)
        val certPemPathNullTerminated = CLinker.toCString(certPemPath, LibMacSigning.scope)
        val passwordNullTerminated = CLinker.toCString("", LibMacSigning.scope)
        val entitlementsNullTerminated = CLinker.toCString(entitlementsPListXML, LibMacSigning.scope)
        
        // Info.plist SHA-1 and SHA-256 digests are only computed and sent when a plist is given,
        // which `signBundle` does only for the main executable.
        var infoSHA1: MemoryAddress = pathNull
        var infoSHA256: MemoryAddress = pathNull
        if (infoPList != null) {
            infoSHA1 = byteArrayToScope(hashString("SHA-1", infoPList))
            infoSHA256 = byteArrayToScope(hashString("SHA-256", infoPList))
        }
        val bundleIDOrNull: Addressable = if (bundleID != null) CLinker.toCString(bundleID, LibMacSigning.scope) else pathNull
        val codeResourcesOrNull: Addressable = if (codeResources != null) CLinker.toCString(codeResources, LibMacSigning.scope) else pathNull
        
        Logger.trace { "Signing MachO file ${machO.fileName}" + if (bundleID != null) " as $bundleID" else "" }
        // The callback adds one entry per architecture it signs, so stale entries from a previous
        // file must be cleared first.
        cmsSigningCallback.lastCDHashes.clear()
        Shell.at(Path.of(".")).use { shell ->
            // Ensure binary is writable prior to signing.
            val originalPermissions = shell.permissions(machO)
            // Permissions are saved before write access is added, and the saved mode is restored
            // only after the native call has returned 0.
            shell.chmod(machO, "+w", "")
            // `invokeExact` needs the call-site types to match the handle exactly, which is why
            // the result is cast to `Int`.
            val resultCode = LibMacSigning.signMachOHandle.invokeExact(
                outputFileNullTerminated.address(),
                certPemPathNullTerminated.address(),
                passwordNullTerminated.address(),
                entitlementsNullTerminated.address(),
                infoSHA256.address(),
                infoSHA1.address(),
                bundleIDOrNull.address(),
                codeResourcesOrNull.address(),
                developerCertificateSHA1Ptr.address(),
                signingCBAddress
            ) as Int
            // A result of -3 is reported as missing header padding, 0 means success, and any other
            // code raises a generic exception that includes the code.
            when (resultCode) {
                -3 -> throw UserError("Signing Mac binary ${machO.fileName} failed. Please ensure the binary was linked using the `-headerpad 0xFF` flag to Apple's ld.")
                0 -> Logger.trace { "Signed $traceId" }
                else -> throw Exception("Signing ${machO.fileName} failed, please consult logs  for more info ($resultCode).")
            }
            shell.chmod(machO, originalPermissions, emptySet())
        }
        // A copy is returned so that the next call's `clear()` cannot change the map held by the
        // caller.
        return cmsSigningCallback.lastCDHashes.toMap()
    }
    
    /**
     * Copies the bytes into native memory with no terminator or length prefix; only the address is
     * passed on.
     */
    private fun byteArrayToScope(array: ByteArray): MemoryAddress {
        val rs = MemorySegment.allocateNative(array.size.toLong(), LibMacSigning.scope)
        rs.asByteBuffer().put(array)
        return rs.address()
    }
    
    /**
     * The descriptor must match `generateCMS`'s signature exactly: an int return and seven
     * arguments of pointer and int types, in the same order.
     */
    private fun signingUpcall(cLinker: CLinker, cmsSigningCallback: CMSSigningCallback, scope: ResourceScope): MemoryAddress {
        val descriptor = FunctionDescriptor.of(
            CLinker.C_INT,
            CLinker.C_POINTER, // codeDirectorySlot
            CLinker.C_INT, // codeDirectorySlotSize
            CLinker.C_POINTER, // cdHashesPList
            CLinker.C_INT, // cdHashesPListSize
            CLinker.C_POINTER, // archStr
            CLinker.C_POINTER, // out
            CLinker.C_INT, // outSize
        )
        return cLinker.upcallStub(cmsSigningCallback.handle, descriptor, scope)
    }
    
    /**
     * Builds a detached CMS signature over a code directory, on request from native code.
     */
    internal class CMSSigningCallback(private val privateKey: PrivateKey, private val certs: List<X509Certificate>, minMacOSVersion: ComparableVersion) {
        private val minMacOSForCMSAlgoProtection = ComparableVersion("11")
        
        /**
         * The timestamp server URL can be overridden with the `conveyor.apple-timestamp-server`
         * system property.
         */
        @Suppress("HttpUrlsUsage")
        private val appleTSURL = System.getProperty("conveyor.apple-timestamp-server") ?: "http://timestamp.apple.com/ts01"
        private val timestamper = TimestampServer(URI.create(appleTSURL), null)
        
        val lastCDHashes = HashMap<CPUArchitecture, String>()
        
        /**
         * With the default minimum of 10.14.0 this is false. It becomes true only when the minimum
         * is 11 or later.
         */
        private val useCMSAlgorithmProtection = minMacOSVersion >= minMacOSForCMSAlgoProtection
        
        init {
            Logger.debug { "Using CMS AlgorithmProtection attribute: $useCMSAlgorithmProtection" }
        }
        
        /**
         * Returns the signature length in bytes after writing it into `out`. Any failure,
         * including a failed `require`, a size overflow or an unknown architecture, is logged and
         * returns 0 instead of propagating into native code.
         */
        fun generateCMS(codeDirectorySlot: MemoryAddress, codeDirectorySlotSize: Int, cdHashesPList: MemoryAddress, cdHashesPListSize: Int, archStr: MemoryAddress, out: MemoryAddress, outSize: Int): Int {
            return try {
                require(codeDirectorySlotSize > 0)
                require(cdHashesPListSize > 0)
                require(outSize > 0)
                // The raw native pointers are turned into bounded segments using the sizes
                // supplied by the caller; the global scope means these views are never closed from
                // Java.
                val cds = codeDirectorySlot.asSegment(codeDirectorySlotSize.toLong(), ResourceScope.globalScope())
                val cdh = cdHashesPList.asSegment(cdHashesPListSize.toLong(), ResourceScope.globalScope())
                val outb = out.asSegment(outSize.toLong(), ResourceScope.globalScope())
                val signer = CMSMessageSigner(privateKey = privateKey, chain = certs, timestamper = timestamper)
                // The whole CDHashes plist is added as a signed attribute under this OID.
                signer.addSignedAttribute("1.2.840.113635.100.9.1", cdh.toByteArray())
                signer.algorithmProtection = useCMSAlgorithmProtection
                val cdhBytes = cdh.toByteArray().toString(Charsets.UTF_8)
                val cdhLines = cdhBytes.splitToLineList()
                // The CDHash is taken by trimming the plist's eleventh line, Base64-decoding it
                // and storing it in hex. If the plist has fewer lines, this throws and the method
                // returns 0.
                val cdHash = Base64.getDecoder().decode(cdhLines[10].trim())
                val cdHashHex = cdHash.toHexString()
                val arch = CLinker.toJavaString(archStr)
                Logger.trace { "CDHash for $arch = $cdHashHex" }
                // An architecture string that `CPUArchitecture.from` cannot map causes a
                // null-pointer failure here, which is also caught and turned into a return of 0.
                lastCDHashes[CPUArchitecture.from(arch)!!] = cdHashHex
                val cms = signer.sign(data = cds.toByteArray(), detached = true)
                // A signature larger than `outSize` is never written, so the native buffer cannot
                // be overrun.
                check(cms.size <= outSize) { "Not enough signature space: ${cms.size} > $outSize" }
                outb.copyFrom(MemorySegment.ofArray(cms))
                Logger.trace { "Computed ${cms.size} bytes of CMS signature." }
                cms.size
            } catch (t: Throwable) {
                Logger.error(t, "Failed to generate timestamped CMS signature")
                0
            }
        }
        
        /**
         * The handle is bound to this instance, so the upcall stub supplies only the seven native
         * arguments.
         */
        val handle: MethodHandle =
            MethodHandles.lookup()
                .unreflect(GenerateCMSFunctionReference(this).javaMethod)
                .bindTo(this)
    }

    /**
     * When true, the resource seal is generated without the self-signed certificate hash even for
     * a self-signed certificate.
     */
    @VisibleForTesting internal var forceNonSelfSignedResourceSeals = false
}
