package uk.co.drameren.towertrailmc

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.MessageDigest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import uk.co.drameren.towertrailmc.stubs.AndroidKeyStoreStandIn

/**
 * The host's part of starting the app as a device would, done before MainActivity starts:
 * the Android Keystore stand-in, WorkManager initialised as androidx.startup's provider would,
 * and the installed package's signing certificate as the package manager reports it.
 */
class AppHost : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.register()
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val signingInfo = SigningInfo()
        shadowOf(signingInfo).setSignatures(arrayOf(Signature(certificate)))
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo
    }

    companion object {
        /** The DER certificate the test installation is signed with (src/test/resources). */
        val certificate: ByteArray =
            AppHost::class.java.getResourceAsStream("/signing-certificate.der")!!.use { it.readBytes() }

        /** SHA-256 of [certificate] in lowercase hex, as an update catalogue lists its signer. */
        val certificateSha256: String =
            MessageDigest.getInstance("SHA-256").digest(certificate).joinToString("") { "%02x".format(it) }
    }
}
