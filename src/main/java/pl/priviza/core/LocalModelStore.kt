/*
 * Installs the model bundles listed in a bundled catalog asset into a root directory, reading them
 * from document URIs and checking each file's byte count and SHA-256 digest, plus an optional RSA
 * signature over a pack manifest. An import copies data into a UUID-named stage directory. promote
 * then writes a journal record before it renames the old target into a rollback directory and
 * moves the staged payload into place. recover reads that record to finish or undo a swap that was
 * cut short. File-touching operations run on the IO dispatcher under a Mutex shared by all stores
 * with the same canonical root, and inventory, import and rollback call recover before doing
 * anything else. Trusted signer keys and per-bundle rollback receipts live in two
 * SharedPreferences files named from the namespace.
 */
package pl.priviza.core

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.AtomicFile
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Installs model bundles from the bundled catalog out of local documents, checking sizes and SHA-256 hashes, with journaled swaps and rollback. */
class LocalModelStore(
    private val context: Context,
    private val root: File,
    namespace: String,
) {
    /**
     * Kotlin's ConcurrentMap.getOrPut returns the mapped Mutex if one is already there, so two
     * stores over the same canonical directory share one lock and serialize their work.
     */
    private val mutex = locks.getOrPut(root.canonicalPath) { Mutex() }
    private val preferences = context.getSharedPreferences("$namespace-model-signers", Context.MODE_PRIVATE)
    /**
     * Lives in filesDir, outside root, and holds at most one JSON record of an in-progress swap;
     * its presence is the signal that recovery has work to do.
     */
    private val journal = AtomicFile(File(context.filesDir, "$namespace-model-install.json"))
    /**
     * Maps a bundle id to the UUID of the rollback directory whose content subdirectory holds the
     * version that was replaced.
     */
    private val receipts = context.getSharedPreferences("$namespace-model-receipts", Context.MODE_PRIVATE)
    /**
     * Holds the stream currently being read so that cancel, on another thread, can close it;
     * readers clear it with compareAndSet so they only ever remove their own stream.
     */
    private val stream = AtomicReference<InputStream?>()
    private val stageRoot = File(root, ".model-stage")
    private val rollbackRoot = File(root, ".model-rollback")

    /**
     * Both values are assigned in init from the catalog asset.
     */
    val catalogVersion: Int
    val bundles: List<ModelBundle>
    @Volatile
    var recoveryIssue: String? = null
        private set

    /**
     * Splits on '/' and requires every segment to be non-empty, built from the allowed characters,
     * free of edge spaces, and not "." or "..". So "a/b.bin" passes, while "/a", "a//b" and
     * "a/../b" fail because of the empty or dot segment.
     */
    private fun safeRelative(path: String) {
        require(path.length in 1..240)
        val parts = path.split('/')
        require(parts.all { it.matches(Regex("[A-Za-z0-9_!. -]+")) && it.trim() == it && it != "." && it != ".." })
    }

    /**
     * Validates the relative path, builds File(base, path), and requires its canonical form to lie
     * strictly inside the canonical base. It then walks from the result up to base and rejects any
     * existing component that is a symbolic link. Components that do not exist yet are not links,
     * so targets that are still missing pass.
     */
    private fun rooted(base: File, path: String): File {
        safeRelative(path)
        require(!Files.isSymbolicLink(base.toPath()))
        val result = File(base, path)
        val canonicalBase = base.canonicalFile
        val absoluteBase = base.absoluteFile
        // The separator is appended so that a sibling such as "models2" cannot pass as a prefix of
        // "models", and so that the base itself is not accepted as a result.
        require(result.canonicalPath.startsWith(canonicalBase.path + File.separator))
        var current: File? = result
        while (current != null && current.absoluteFile != absoluteBase) {
            require(!Files.isSymbolicLink(current.toPath()))
            current = current.parentFile
        }
        return result
    }

    /**
     * The root is checked before mkdirs and the two children after, so none of the working
     * directories can be redirected by a link.
     */
    private fun prepareRoots() {
        require(!Files.isSymbolicLink(root.toPath()))
        root.mkdirs()
        stageRoot.mkdirs()
        rollbackRoot.mkdirs()
        require(!Files.isSymbolicLink(stageRoot.toPath()) && !Files.isSymbolicLink(rollbackRoot.toPath()))
    }

    /**
     * Closing the registered stream makes a blocked read in verify or import throw, which ends
     * that operation; errors from close are swallowed.
     */
    fun cancel() {
        runCatching { stream.getAndSet(null)?.close() }
    }

    /**
     * Only content URIs from the two listed document-provider authorities are accepted. A null
     * from openInputStream becomes an IllegalArgumentException.
     */
    private fun localInput(uri: Uri): InputStream {
        require(uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority in setOf(
            "com.android.externalstorage.documents",
            "com.android.providers.downloads.documents",
        ))
        return requireNotNull(context.contentResolver.openInputStream(uri))
    }

    /**
     * Accepts either a PEM block with public-key armor, whose body has whitespace stripped before
     * Base64 decoding, or raw DER. It then requires an RSA key with a modulus of 3072 to 8192 bits
     * and exponent 65537.
     */
    private fun publicKey(bytes: ByteArray): RSAPublicKey {
        require(bytes.size in 1..16 * 1024)
        val text = String(bytes, Charsets.US_ASCII)
        val encoded = if (text.contains("-----BEGIN PUBLIC KEY-----")) {
            val body = text.substringAfter("-----BEGIN PUBLIC KEY-----").substringBefore("-----END PUBLIC KEY-----")
            Base64.decode(body.replace(Regex("\\s"), ""), Base64.DEFAULT)
        } else bytes
        // The check runs on the whole input text, so a file that carries private-key armor
        // anywhere is rejected even if a public block parses.
        require(!text.contains("PRIVATE KEY"))
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(encoded)) as RSAPublicKey
        require(key.modulus.bitLength() in 3072..8192 && key.publicExponent == BigInteger.valueOf(65537))
        return key
    }

    /**
     * Reads at most 16 KiB and returns the SHA-256 hex of the key's DER encoding as the
     * fingerprint, together with the DER as unwrapped Base64. Nothing is stored; the raw bytes are
     * zeroed in finally.
     */
    suspend fun previewSigner(uri: Uri): ModelSigner = withContext(Dispatchers.IO) {
        val bytes = localInput(uri).use { input -> input.readSmall(16 * 1024) }
        try {
            val key = publicKey(bytes)
            val fingerprint = key.encoded.hash()
            val der = Base64.encodeToString(key.encoded, Base64.NO_WRAP)
            ModelSigner(fingerprint, der)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Preference keys that are not 64 lowercase hex characters, or values that are not strings,
     * are skipped.
     */
    fun trustedSigners(): List<ModelSigner> = preferences.all.mapNotNull { (fingerprint, value) ->
        if (fingerprint.matches(Regex("[a-f0-9]{64}")) && value is String) ModelSigner(fingerprint, value) else null
    }

    /**
     * Re-parses the encoded key and recomputes its fingerprint, so a ModelSigner whose two fields
     * disagree is rejected. At most 10 signers are kept, but an existing fingerprint can be
     * rewritten even at that limit.
     */
    fun trust(signer: ModelSigner) {
        val key = publicKey(Base64.decode(signer.encoded, Base64.DEFAULT))
        require(key.encoded.hash() == signer.fingerprint)
        check(trustedSigners().size < 10 || preferences.contains(signer.fingerprint))
        check(preferences.edit().putString(signer.fingerprint, signer.encoded).commit())
    }

    fun revoke(fingerprint: String) {
        require(fingerprint.matches(Regex("[a-f0-9]{64}")))
        check(preferences.edit().remove(fingerprint).commit())
    }

    /**
     * Reports, per bundle, how many catalog files exist and the sum of their current lengths,
     * without hashing anything. The last flag is whether a rollback receipt exists.
     */
    suspend fun inventory(): List<ModelInventory> = withContext(Dispatchers.IO) {
        mutex.withLock {
            recover()
            bundles.map { bundle ->
                val base = if (bundle.directory) rooted(root, bundle.target) else root
                val present = bundle.entries.count { rooted(base, it.path).isFile }
                val known = bundle.entries.sumOf { entry -> rooted(base, entry.path).let { if (it.isFile) it.length() else 0L } }
                ModelInventory(
                    bundle,
                    present,
                    known,
                    if (present == bundle.entries.size) "Pliki obecne; użyj weryfikacji SHA, aby sprawdzić zawartość" else "Brak części plików",
                    receipts.contains(bundle.id),
                )
            }
        }
    }

    /**
     * Does not call recover. Each file must have exactly the catalog length before it is hashed,
     * and progress counts across all entries: with entries of 100 and 50 bytes, the last call is
     * (150, 150). The first mismatch throws IllegalStateException.
     */
    suspend fun verify(bundle: ModelBundle, progress: (Long, Long) -> Unit) = withContext(Dispatchers.IO) {
        mutex.withLock {
        val base = if (bundle.directory) rooted(root, bundle.target) else root
        var total = 0L
        val all = bundle.entries.sumOf { it.bytes }
        bundle.entries.forEach { entry ->
            currentCoroutineContext().ensureActive()
            val file = rooted(base, entry.path)
            check(file.isFile && file.length() == entry.bytes)
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                stream.set(input)
                try {
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read); total += read; progress(total, all)
                    }
                } finally { stream.compareAndSet(input, null) }
            }
            check(digest.digest().hex() == entry.sha256)
        }
        }
    }

    /**
     * With pack false the document is the single file itself; with pack true it is a zip read by
     * extract. The space check needs more than the bundle total plus 64 MiB, so a 1 GiB bundle
     * needs over 1088 MiB free.
     */
    suspend fun import(bundle: ModelBundle, uri: Uri, pack: Boolean, requireSignature: Boolean, progress: (Long, Long) -> Unit) =
        withContext(Dispatchers.IO) {
            mutex.withLock {
            prepareRoots()
            recover()
            check(root.usableSpace > bundle.entries.sumOf { it.bytes } + 64 * 1024 * 1024) { "Brak miejsca" }
            val id = UUID.randomUUID().toString()
            val stage = File(stageRoot, id)
            check(stage.mkdir())
            val payload = File(stage, "payload")
            check(payload.mkdir())
            try {
                localInput(uri).use { source ->
                    stream.set(source)
                    try {
                        if (!pack) {
                            require(!bundle.directory)
                            val entry = bundle.entries.single()
                            source.copyChecked(rooted(payload, entry.path), entry, 0, entry.bytes, progress)
                        } else source.extract(bundle, payload, requireSignature, progress)
                    } finally { stream.compareAndSet(source, null) }
                }
                // A cancellation that arrives after copying aborts before any swap. promote runs
                // NonCancellable so that the renames and receipt update are not split halfway.
                currentCoroutineContext().ensureActive()
                withContext(NonCancellable) { promote(bundle, stage, id) }
            } finally { cleanStage(stage) }
        }
    }

    /**
     * Reads until end of stream, which for a ZipInputStream is the end of the current entry. The
     * running count is checked on every chunk, so an oversized source stops early. offset lets
     * progress span several entries. A partial file left on failure sits inside the stage
     * directory.
     */
    private suspend fun InputStream.copyChecked(file: File, entry: ModelEntry, offset: Long, all: Long, progress: (Long, Long) -> Unit) {
        file.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256"); var done = 0L
        file.outputStream().use { output ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = read(buffer)
                if (read < 0) break
                done += read; check(done <= entry.bytes)
                output.write(buffer, 0, read); digest.update(buffer, 0, read); progress(offset + done, all)
            }
            // Forces the data to storage before promote's rename can expose it.
            output.fd.sync()
        }
        check(done == entry.bytes && digest.digest().hex() == entry.sha256)
    }

    // Pack layout: manifest.json, optional signature.bin over the manifest bytes, then payload/ entries.
    private suspend fun InputStream.extract(bundle: ModelBundle, payload: File, requireSignature: Boolean, progress: (Long, Long) -> Unit) {
        val zip = ZipInputStream(this)
        val manifestEntry = requireNotNull(zip.nextEntry)
        require(manifestEntry.name == "manifest.json" && !manifestEntry.isDirectory)
        val manifestBytes = zip.readSmall(256 * 1024)
        val manifest = manifestBytes.boundedJson()
        // Unknown manifest keys are rejected, and schema, catalog version and bundle id must match
        // this store's catalog.
        require(manifest.keys().asSequence().all { it in setOf("schema", "catalogVersion", "bundle", "signer", "entries") })
        require(manifest.getInt("schema") == 1 && manifest.getInt("catalogVersion") == catalogVersion && manifest.getString("bundle") == bundle.id)
        val declared = manifest.getJSONArray("entries")
        require(declared.length() == bundle.entries.size)
        // Because the counts match, no path repeats and every path exists in the catalog, the
        // declared set ends up equal to the catalog set.
        val expected = bundle.entries.associateBy { it.path }; val seen = LinkedHashSet<String>()
        for (index in 0 until declared.length()) {
            val item = declared.getJSONObject(index)
            require(item.keys().asSequence().all { it in setOf("path", "bytes", "sha256") })
            val path = item.getString("path"); require(seen.add(path))
            val entry = requireNotNull(expected[path]); require(item.getLong("bytes") == entry.bytes && item.getString("sha256") == entry.sha256)
        }
        var next = zip.nextEntry
        // The signer must already be trusted, its stored key must still hash to the fingerprint,
        // and the signature, at most 1024 bytes, must verify over the exact manifest bytes that
        // were read.
        if (next?.name == "signature.bin") {
            val fingerprint = manifest.getString("signer")
            val encoded = preferences.getString(fingerprint, null) ?: throw IllegalStateException("Podpis niezaufany")
            val key = publicKey(Base64.decode(encoded, Base64.DEFAULT))
            require(key.encoded.hash() == fingerprint)
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(key); signature.update(manifestBytes)
            check(signature.verify(zip.readSmall(1024)))
            next = zip.nextEntry
        } else require(!requireSignature && manifest.isNull("signer"))
        var written = 0L; val all = bundle.entries.sumOf { it.bytes }; val extracted = LinkedHashSet<String>()
        // Payload entries may come in any order, but each must be a file under payload/, listed in
        // the catalog and seen once; written feeds the cumulative progress offset.
        while (next != null) {
            currentCoroutineContext().ensureActive(); require(!next.isDirectory)
            require(next.name.startsWith("payload/")); val path = next.name.removePrefix("payload/")
            val entry = requireNotNull(expected[path]); require(extracted.add(path))
            zip.copyChecked(rooted(payload, path), entry, written, all, progress)
            written += entry.bytes; next = zip.nextEntry
        }
        // Catches packs that ended before every catalog file arrived.
        require(extracted == expected.keys)
    }

    /**
     * For a directory bundle the whole payload directory becomes the target; otherwise just the
     * single staged file does. The journal is committed before the first rename, so a crash at any
     * later point leaves a record that recover can act on.
     */
    private fun promote(bundle: ModelBundle, stage: File, id: String) {
        val target = rooted(root, bundle.target)
        val rollback = File(rollbackRoot, id)
        check(rollback.mkdir())
        val previous = File(rollback, "content")
        val staged = if (bundle.directory) File(stage, "payload") else rooted(File(stage, "payload"), bundle.entries.single().path)
        // hadPrevious lets recovery tell whether a target found without a kept copy is untouched
        // old content or new content.
        val recovery = JSONObject().put("bundle", bundle.id).put("id", id).put("hadPrevious", target.exists())
        val older = receipts.getString(bundle.id, null)
        val output = journal.startWrite()
        // finishWrite syncs and renames the temporary file into place; on error failWrite discards
        // it and the swap never starts.
        try { output.write(recovery.toString().toByteArray(Charsets.UTF_8)); journal.finishWrite(output) } catch (error: Exception) { journal.failWrite(output); throw error }
        try {
            check(!target.exists() || target.renameTo(previous))
            check(staged.renameTo(target))
            // A receipt is written only when an older version was kept, because rollback needs
            // that copy. It replaces the receipt of an earlier install, whose copy is deleted.
            check(!previous.exists() || receipts.edit().putString(bundle.id, id).commit())
            journal.delete()
        } catch (error: Exception) { recover(); throw error }
        // Kept outside the try so that failing to delete the older copy cannot trigger recovery of
        // a swap that already completed.
        if (previous.exists()) older?.let { cleanStage(File(rollbackRoot, it)) }
    }

    /**
     * Wraps recoverInner so recoveryIssue is set on failure and cleared on success, while still
     * rethrowing.
     */
    private fun recover() {
        try { recoverInner(); recoveryIssue = null } catch (error: Exception) {
            recoveryIssue = "Nie udało się odzyskać przerwanej wymiany modeli. Sprawdź katalog przed uruchomieniem silników."
            throw error
        }
    }

    // Completes or undoes a swap left behind in the journal (install or rollback).
    private fun recoverInner() {
        // AtomicFile keeps a .bak copy during writes, so both names are checked; readFully
        // restores from the backup when it is present.
        if (!journal.baseFile.exists() && !File(journal.baseFile.path + ".bak").exists()) { recoveryIssue = null; return }
        prepareRoots()
        val recovery = journal.readFully().boundedJson()
        // single throws if the journal names a bundle no longer in the catalog, which leaves
        // recovery failing.
        val bundle = bundles.single { it.id == recovery.getString("bundle") }
        val id = recovery.getString("id"); UUID.fromString(id)
        val stored = File(rollbackRoot, id); val storedPrevious = File(stored, "content")
        val target = rooted(root, bundle.target)
        // Rollback record: if the kept copy is still there, the current target is parked in the
        // archive directory and the copy is renamed back. Otherwise the swap already happened and
        // the target must exist. Either way the receipt is removed.
        if (recovery.optString("operation") == "rollback") {
            val archiveId = recovery.getString("archive"); UUID.fromString(archiveId)
            val archive = File(rollbackRoot, archiveId)
            if (storedPrevious.exists()) {
                check(!target.exists() || target.renameTo(File(archive, "withdrawn-content")))
                check(storedPrevious.renameTo(target))
            } else require(target.exists())
            check(receipts.edit().remove(bundle.id).commit()); journal.delete(); recoveryIssue = null; return
        }
        // Install record with the old content moved aside: any new target is parked as
        // interrupted-new-content and the old one restored. With no kept copy and hadPrevious
        // false, any target present is new content and is parked; with hadPrevious true, the
        // target is the untouched old version.
        if (storedPrevious.exists()) {
            check(!target.exists() || target.renameTo(File(stored, "interrupted-new-content")))
            check(storedPrevious.renameTo(target)); receipts.edit().remove(bundle.id).commit()
        } else check(recovery.getBoolean("hadPrevious") || !target.exists() || target.renameTo(File(stored, "interrupted-new-content")))
        journal.delete(); recoveryIssue = null
    }

    /**
     * Lets the caller retry after recoveryIssue was set, under the same lock as other operations.
     */
    suspend fun retryRecovery() = withContext(Dispatchers.IO) { mutex.withLock { recover() } }

    /**
     * Writes a rollback journal record and then lets recover perform the swap, so an interruption
     * at any point leaves a record that the next recover completes. The receipt id and the kept
     * content directory must both exist.
     */
    suspend fun rollback(bundle: ModelBundle) = withContext(Dispatchers.IO) {
        mutex.withLock {
        prepareRoots()
        recover()
        val id = receipts.getString(bundle.id, null) ?: throw IllegalStateException("Brak poprzedniej wersji")
        UUID.fromString(id)
        val previous = File(File(rollbackRoot, id), "content"); require(previous.exists())
        // Called only for its validation of the target path.
        rooted(root, bundle.target)
        val archive = File(rollbackRoot, UUID.randomUUID().toString()); check(archive.mkdir())
        val recovery = JSONObject().put("operation", "rollback").put("bundle", bundle.id).put("id", id).put("archive", archive.name)
        val output = journal.startWrite()
        try { output.write(recovery.toString().toByteArray(Charsets.UTF_8)); journal.finishWrite(output) } catch (error: Exception) { journal.failWrite(output); throw error }
        withContext(NonCancellable) { recover() }
        }
    }

    private fun cleanStage(stage: File) {
        // Only a UUID-named child of stageRoot or rollbackRoot may be deleted. Without FOLLOW_LINKS,
        // walkFileTree removes links rather than their targets.
        require(stage.parentFile?.canonicalFile in setOf(stageRoot.canonicalFile, rollbackRoot.canonicalFile))
        // Throws for any name that is not a UUID.
        UUID.fromString(stage.name)
        Files.walkFileTree(stage.toPath(), object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                Files.deleteIfExists(file); return FileVisitResult.CONTINUE
            }
            override fun postVisitDirectory(directory: Path, error: IOException?): FileVisitResult {
                // A directory iteration error is rethrown, so a partly deleted tree is reported
                // rather than ignored; files go first, directories after their contents.
                if (error != null) throw error; Files.deleteIfExists(directory); return FileVisitResult.CONTINUE
            }
        })
    }

    // Rejects oversized or too deeply nested JSON before handing it to the parser.
    private fun ByteArray.boundedJson(): JSONObject {
        require(size in 1..256 * 1024)
        var depth = 0; var quote = false; var escape = false
        // Tracks string state so brackets inside strings are not counted, and an escape skips the
        // next character. For example {"a":[1]} peaks at depth 2, while 13 nested arrays fail.
        // Bytes are read unsigned, so UTF-8 continuation bytes never match the ASCII delimiters.
        forEach { byteValue ->
            val value = byteValue.toInt() and 0xff
            if (quote) {
                if (escape) escape = false else if (value == '\\'.code) escape = true else if (value == '"'.code) quote = false
            } else when (value) {
                '"'.code -> quote = true; '['.code, '{'.code -> { require(++depth <= 12) }; ']'.code, '}'.code -> require(--depth >= 0)
            }
        }
        require(depth == 0 && !quote)
        return JSONObject(String(this, Charsets.UTF_8))
    }

    /**
     * Reads to end of stream and fails as soon as the total would pass the maximum: with a maximum
     * of 1024, a 1025-byte input fails.
     */
    private fun InputStream.readSmall(maximum: Int): ByteArray {
        val result = ByteArrayOutputStream(); val buffer = ByteArray(4096)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            require(result.size() + read <= maximum)
            result.write(buffer, 0, read)
        }
        return result.toByteArray()
    }

    /**
     * Gives 64 lowercase hex characters, the same form the catalog and fingerprints use.
     */
    private fun ByteArray.hash(): String = MessageDigest.getInstance("SHA-256").digest(this).hex()
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    init {
        // The namespace becomes part of preference and journal file names, so it is limited to
        // lowercase letters, digits and hyphens.
        require(namespace.matches(Regex("[a-z0-9-]+")))
        val catalog = context.assets.open("model-catalog.json").use {
            JSONObject(InputStreamReader(it, Charsets.UTF_8).readText())
        }
        require(catalog.getInt("schema") == 1)
        catalogVersion = catalog.getInt("catalogVersion")
        val declared = catalog.getJSONArray("bundles")
        bundles = (0 until declared.length()).map { index ->
            val item = declared.getJSONObject(index)
            val entriesJson = item.getJSONArray("entries")
            val bundle = ModelBundle(
                id = item.getString("id"),
                title = item.getString("title"),
                target = item.getString("target"),
                directory = item.getBoolean("directory"),
                entries = (0 until entriesJson.length()).map { entryIndex ->
                    val entry = entriesJson.getJSONObject(entryIndex)
                    val path = entry.getString("path")
                    safeRelative(path)
                    val modelEntry = ModelEntry(
                        path = path,
                        bytes = entry.getLong("bytes"),
                        sha256 = entry.getString("sha256"),
                    )
                    // The 3L makes the arithmetic Long, giving a 3 GiB cap without Int overflow.
                    require(modelEntry.bytes in 1..3L * 1024 * 1024 * 1024 && modelEntry.sha256.matches(Regex("[a-f0-9]{64}")))
                    modelEntry
                },
                licenseNote = item.getString("licenseNote"),
            )
            require(bundle.id.matches(Regex("[a-z0-9_-]+")) && bundle.target.matches(Regex("[A-Za-z0-9_.-]+")) && !bundle.target.contains(".."))
            require(bundle.entries.map { it.path }.distinct().size == bundle.entries.size && bundle.entries.isNotEmpty())
            // && binds tighter than ||: a non-directory bundle needs exactly one entry whose path
            // equals its target.
            require(bundle.directory || bundle.entries.size == 1 && bundle.entries.single().path == bundle.target)
            bundle
        }
        require(bundles.map { it.id }.distinct().size == bundles.size)
        // A recovery failure here is recorded rather than thrown, so the store can still be built
        // and later call retryRecovery; this message replaces the one recover set.
        try { recover() } catch (error: Throwable) {
            recoveryIssue = "Przerwana wymiana modeli wymaga odzyskania. Silniki pozostają zablokowane."
        }
    }

    private companion object {
        /**
         * Process-wide map from canonical root path to its lock.
         */
        val locks = ConcurrentHashMap<String, Mutex>()
    }
}
