/*
 * The device's package manager reading a downloaded APK in the Robolectric host: Robolectric
 * parses the APK's manifest but cannot open its signature (its jar reader is native), so this
 * shadow verifies the APK's v1 (jar) signature with the JDK's JarFile and hands on the signer's
 * certificate, as a device does. An APK that is not signed the same throughout has no info.
 * Registered with @Config(shadows = [HostPackageManager::class]) by the host and the tests.
 */
package com.welbevia.player.host

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signing.inv()) ?: return null
        if (flags and signing == 0) return info
        // Reading an entry to its end checks its digest; its signers are known only then.
        val signers = runCatching {
            JarFile(archiveFilePath, true).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { e ->
                    jar.getInputStream(e).use { it.readBytes() }
                    e.codeSigners?.map { Signature(it.signerCertPath.certificates.first().encoded) }
                }.toSet().singleOrNull()
            }
        }.getOrNull()
        if (signers.isNullOrEmpty()) return null
        info.signingInfo = SigningInfo().also { s ->
            Shadow.extract<ShadowSigningInfo>(s).setSignatures(signers.toTypedArray())
        }
        return info
    }
}
