/*
 * Drives the location package generator screen. The user chooses a workbook, can load a previous
 * package definition as an update, fills in a draft and generates a protected package from an
 * installation code. The package, prepared workbook, definition or blank template can then be
 * saved. Public state lives in one StateFlow of LocationGeneratorState, while the parsed workbook
 * and the encoded package bytes stay in private fields outside it. Each long action runs through
 * perform, which sets progress text, and every entry point returns early while progress is
 * non-null. Once generated is set, the definition, draft and product choice stay fixed until reset
 * clears everything.
 */
package uk.co.drameren.towertrailmc.ui.developer

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.Charsets
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec
import uk.co.drameren.towertrailmc.provisioning.builder.BuilderProduct
import uk.co.drameren.towertrailmc.provisioning.builder.BuilderWorkbook
import uk.co.drameren.towertrailmc.provisioning.builder.LocationPackageGenerator
import uk.co.drameren.towertrailmc.provisioning.builder.LocationWorkbookReader
import uk.co.drameren.towertrailmc.provisioning.builder.LocationWorkbookWriter
import uk.co.drameren.towertrailmc.ui.provisioning.packageDisplayName
import uk.co.drameren.towertrailmc.ui.provisioning.readPackageBytes

/**
 * Standard MIME type for .xlsx spreadsheets, shared by the template and prepared-workbook entries
 * of GeneratorDocument.
 */
const val WORKBOOK_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/**
 * Exact key set a version 1 definition must have; version 2 adds productSlug, and readDefinition
 * rejects any missing or extra key.
 */
private val definitionV1Fields = setOf("definitionVersion", "packageId", "displayName", "publisherId", "publisherName", "packageVersion")

/**
 * Parses definition JSON into a BuilderProduct and turns every format problem into
 * IllegalArgumentException, so perform can show its message. Version 1 files carry no productSlug,
 * so the slug is computed from publisherId and displayName instead.
 */
internal fun readDefinition(bytes: ByteArray): BuilderProduct {
    val json = try {
        JSONObject(String(bytes, Charsets.UTF_8))
    } catch (e: JSONException) {
        throw IllegalArgumentException("The file is not a TowerTrail package definition.")
    }
    // The version is matched with equals against Int values, so a version written as the string
    // "2" falls to the unsupported branch.
    val fields = when (json.opt("definitionVersion")) {
        1 -> definitionV1Fields
        2 -> definitionV1Fields + "productSlug"
        else -> throw IllegalArgumentException("Unsupported package definition version.")
    }
    // Set equality rejects both missing and unknown keys, so a version 2 file without productSlug
    // fails here rather than later.
    require(json.keys().asSequence().toSet() == fields) { "Package definition fields are incomplete or unrecognised." }
    // Every field must be a JSON string; a number or a JSON null fails the cast and produces a
    // message naming the field.
    fun text(name: String) = json.opt(name) as? String ?: throw IllegalArgumentException("Package definition field $name must be text.")
    val displayName = text("displayName")
    val publisherId = text("publisherId")
    val publisherName = text("publisherName")
    return BuilderProduct(
        packageId = text("packageId"),
        displayName = displayName,
        publisherId = publisherId,
        publisherName = publisherName,
        packageVersion = text("packageVersion"),
        productSlug = if (json.opt("definitionVersion") == 2) text("productSlug") else LocationPackageGenerator.productSlug(publisherId, displayName),
    )
}

/**
 * Always writes version 2 with all seven keys, exactly the set readDefinition accepts, so a saved
 * definition can be read back; toString(2) indents by two spaces before UTF-8 encoding.
 */
internal fun encodeDefinition(product: BuilderProduct): ByteArray = JSONObject()
    .put("definitionVersion", 2)
    .put("packageId", product.packageId)
    .put("displayName", product.displayName)
    .put("publisherId", product.publisherId)
    .put("publisherName", product.publisherName)
    .put("packageVersion", product.packageVersion)
    .put("productSlug", product.productSlug)
    .toString(2)
    .encodeToByteArray()

internal class LocationGeneratorViewModel(
    private val resolver: ContentResolver,
) : ViewModel() {
    // Each update replaces the whole value with copy; after a suspension the code reads
    // mutableState.value again, so fields changed in the meantime are kept.
    private val mutableState = MutableStateFlow(LocationGeneratorState())
    val state = mutableState.asStateFlow()

    // The running perform coroutine, kept so reset can cancel it.
    private var operation: Job? = null
    // Parsed workbook kept out of the state flow; generate builds from it, and save needs its rows
    // for the prepared workbook.
    private var workbook: BuilderWorkbook? = null
    // Encoded package from the last generate, written as-is for PACKAGE and released only by
    // reset.
    private var packageBytes: ByteArray? = null

    fun selectWorkbook(uri: Uri) {
        // Ignored while an operation shows progress, so a second pick cannot cancel the running
        // one through reset.
        if (mutableState.value.progress != null) {
            return
        }
        // Starting over discards any earlier workbook, draft, update and generated package before
        // the new file is parsed.
        reset()
        perform(
            message = "Validating workbook…",
            failure = "The selected workbook could not be read.",
            validationMessages = true,
        ) {
            val (name, parsed) = withContext(Dispatchers.IO) {
                // The display name is limited to 160 characters.
                val name = resolver.packageDisplayName(uri, "Selected workbook").take(160)
                val bytes = resolver.readPackageBytes(uri, LocationWorkbookReader.MAX_WORKBOOK_BYTES)
                try {
                    // Parsing is CPU work, so it moves to Dispatchers.Default, nested inside the
                    // IO block.
                    name to withContext(Dispatchers.Default) { LocationWorkbookReader.read(bytes) }
                } finally {
                    // The raw file bytes are zeroed after parsing, whether or not parsing
                    // succeeded.
                    bytes.fill(0)
                }
            }
            // An empty table raises IllegalArgumentException, and perform shows its text because
            // validationMessages is true.
            require(parsed.rows.isNotEmpty()) {
                "The workbook has no location rows. Add a row to the TowerTrailLocations table and choose the workbook again."
            }
            workbook = parsed
            mutableState.value = mutableState.value.copy(
                workbook = WorkbookSummary(
                    fileName = name,
                    rowCount = parsed.rows.size,
                    hasLocationIdColumn = parsed.hasLocationIdColumn,
                    warnings = parsed.warnings,
                ),
            )
        }
    }

    fun selectDefinition(uri: Uri) {
        val current = mutableState.value
        // A definition is accepted only after a workbook with a location ID column has been
        // validated and before a package is generated; otherwise the call does nothing.
        if (current.progress != null || current.workbook?.hasLocationIdColumn != true ||
            current.generated != null
        ) {
            return
        }
        perform("Reading package definition…", "Choose a valid TowerTrail package definition.", true) {
            val update = withContext(Dispatchers.IO) {
                // Definition files are limited to MAX_DEFINITION_BYTES.
                val bytes = resolver.readPackageBytes(uri, MAX_DEFINITION_BYTES)
                try {
                    // nextVersion is applied to the parsed product, and the result becomes the
                    // update that generate prefers over the draft.
                    readDefinition(bytes).nextVersion()
                } finally {
                    bytes.fill(0)
                }
            }
            mutableState.value = mutableState.value.copy(update = update)
        }
    }

    // Drops a loaded definition, so generate falls back to a new product built from the draft;
    // ignored while busy or after generation.
    fun useNewProduct() {
        val current = mutableState.value
        if (current.progress != null || current.generated != null) {
            return
        }
        mutableState.value = current.copy(update = null, notice = null)
    }

    // Applies the caller's edit to the draft and clears any notice, so an old error disappears as
    // soon as the draft changes.
    fun editDraft(edit: PackageDraft.() -> PackageDraft) {
        val current = mutableState.value
        if (current.progress != null || current.generated != null) {
            return
        }
        mutableState.value = current.copy(draft = current.draft.edit(), notice = null)
    }

    // Both code arrays are zeroed on every path: repeatedCode right after the comparison, and code
    // on each early return or in the finally after generation.
    fun generate(code: CharArray, repeatedCode: CharArray) {
        val current = mutableState.value
        val selected = workbook
        // Compared before anything is zeroed, because repeatedCode is wiped on the next line.
        val matched = code.contentEquals(repeatedCode)
        repeatedCode.fill('\u0000')
        // Needs an idle screen, a parsed workbook and no package generated yet.
        if (current.progress != null || selected == null || current.generated != null) {
            code.fill('\u0000')
            return
        }
        val minimumLength = LocationPackageCodec.MIN_INSTALLATION_CODE_LENGTH
        // Length is checked first, so a code shorter than the minimum gets the length message even
        // when the two entries also differ.
        if (code.size < minimumLength || !matched) {
            notice(
                if (code.size < minimumLength) {
                    "Use at least $minimumLength characters for the installation code."
                } else {
                    "The installation codes do not match."
                },
                true,
            )
            code.fill('\u0000')
            return
        }
        perform("Creating and checking the protected package…", "The package could not be generated.", true) {
            try {
                val result = withContext(Dispatchers.Default) {
                    // A loaded definition takes precedence; the draft from the entry snapshot is
                    // used only when update is null.
                    val product = current.update ?: LocationPackageGenerator.newProduct(
                        displayName = current.draft.displayName,
                        publisherId = current.draft.publisherId,
                        publisherName = current.draft.publisherName,
                    )
                    product to LocationPackageGenerator.create(selected, product, code)
                }
                // The bytes are stored before generated is published, so a save enabled by
                // generated finds them.
                packageBytes = result.second
                mutableState.value = mutableState.value.copy(generated = result.first)
            } finally {
                code.fill('\u0000')
            }
        }
    }

    // The template name needs no product, while the others return null until a package is
    // generated. For example, slug "acme-hall" and version "3" give acme-hall-v3.ttloc and
    // acme-hall-v3.prepared.xlsx, and the definition name leaves out the version.
    fun suggestedFileName(document: GeneratorDocument): String? {
        if (document == GeneratorDocument.TEMPLATE) {
            return "TowerTrail_Location_Package_Template.xlsx"
        }
        val product = mutableState.value.generated ?: return null
        val base = "${product.productSlug}-v${product.packageVersion}"
        return when (document) {
            GeneratorDocument.PACKAGE -> "$base.ttloc"
            GeneratorDocument.PREPARED -> "$base.prepared.xlsx"
            GeneratorDocument.DEFINITION -> "${product.productSlug}.definition.json"
            // Unreachable after the early return, but needed to keep the when exhaustive.
            GeneratorDocument.TEMPLATE -> "TowerTrail_Location_Package_Template.xlsx"
        }
    }

    // TEMPLATE can be saved whenever the screen is idle, while the other documents need a
    // generated package; the workbook and package bytes are captured before the work is launched.
    fun save(document: GeneratorDocument, uri: Uri) {
        val current = mutableState.value
        if (current.progress != null ||
            (document != GeneratorDocument.TEMPLATE && current.generated == null)
        ) {
            return
        }
        val selected = workbook
        val encodedPackage = packageBytes
        perform(
            "Saving ${document.description}…",
            "Could not save and verify the ${document.description}.",
        ) {
            val bytes = withContext(Dispatchers.Default) {
                when (document) {
                    GeneratorDocument.TEMPLATE -> LocationWorkbookWriter.template()
                    // checkNotNull raises IllegalStateException, which perform reports with the
                    // generic failure text.
                    GeneratorDocument.PACKAGE -> checkNotNull(encodedPackage)
                    GeneratorDocument.PREPARED -> LocationWorkbookWriter.prepared(checkNotNull(selected).rows)
                    GeneratorDocument.DEFINITION ->
                        encodeDefinition(checkNotNull(current.generated))
                }
            }
            try {
                withContext(Dispatchers.IO) {
                    writeAndVerify(uri, bytes)
                }
                notice("Saved and verified the ${document.description}.", false)
            } finally {
                // The package bytes stay in memory so the package can be saved again.
                if (document != GeneratorDocument.PACKAGE) {
                    bytes.fill(0)
                }
            }
        }
    }

    // Cancels any running operation and drops all private and published state, returning the
    // screen to its empty initial state; selectWorkbook also calls it.
    fun reset() {
        operation?.cancel()
        operation = null
        workbook = null
        packageBytes = null
        mutableState.value = LocationGeneratorState()
    }

    // Runs work on viewModelScope and turns failures into a notice. IllegalArgumentException shows
    // its own message, cut to 600 characters, only when validationMessages is true; any other
    // Exception shows failure.
    private fun perform(
        message: String,
        failure: String,
        validationMessages: Boolean = false,
        work: suspend () -> Unit,
    ) {
        mutableState.value = mutableState.value.copy(progress = message, notice = null)
        // UNDISPATCHED runs work immediately up to its first suspension, so its synchronous start
        // executes before launch returns.
        operation = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                work()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (invalid: IllegalArgumentException) {
                // An exception without a message falls back to failure even when
                // validationMessages is true.
                notice(if (validationMessages) invalid.message?.take(600) ?: failure else failure, true)
            } catch (error: Exception) {
                notice(failure, true)
            } finally {
                // A job cancelled by reset leaves progress alone, because reset has already
                // installed a fresh state.
                if (isActive) {
                    mutableState.value = mutableState.value.copy(progress = null)
                }
            }
        }
    }

    // Replaces only the notice and keeps progress and every other field.
    private fun notice(message: String, isError: Boolean) {
        mutableState.value = mutableState.value.copy(
            notice = GeneratorNotice(message = message, error = isError),
        )
    }

    // Writes in mode "wt" to truncate old content, then reads the document back and compares its
    // length and SHA-256 hash with the expected bytes. A null stream from either open becomes an
    // IOException, which perform reports as the save failure.
    private fun writeAndVerify(uri: Uri, expected: ByteArray) {
        resolver.openOutputStream(uri, "wt")?.use { it.write(expected) }
            ?: throw IOException("Document could not be written.")
        resolver.openInputStream(uri)?.use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val expectedDigest = digest.digest(expected)
            var length = 0
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            try {
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    length += read
                    // Stops as soon as the bytes read back exceed the expected size, without
                    // hashing the extra bytes.
                    if (length > expected.size) {
                        throw IOException("Document length differs.")
                    }
                    digest.update(buffer, 0, read)
                }
                // A shorter file gets through the loop but fails the length check; a file of equal
                // length with different content fails the hash check.
                if (length != expected.size || !digest.digest().contentEquals(expectedDigest)) {
                    throw IOException("Saved file does not match the generated output.")
                }
            } finally {
                buffer.fill(0)
            }
        } ?: throw IOException("Saved document could not be opened for verification.")
    }

    private companion object {
        /**
         * Upper limit for definition files: 160 × 1024 = 163840 bytes.
         */
        const val MAX_DEFINITION_BYTES = 160 * 1024
    }
}
