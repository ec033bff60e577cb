/*
 * Checks that a downloaded package file may replace the running app. Its bytes must match the
 * release's size and SHA-256. Its manifest must name this package with the release's version, and
 * that version must be above the installed one. Its signers must equal the installed signers, or
 * be a single rotated signer whose history includes the installed one. Each failed check throws.
 */
@file:JvmName("PublicUpdaterKt")

package ru.dalvitra.driverassistant.product

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.io.OutputStream

/**
 * installed is read from the package manager at call time unless passed in.
 */
fun verifyUpdatePackage(
    context: Context,
    file: File,
    release: PublicRelease,
    installed: PackageInfo = context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_SIGNING_CERTIFICATES,
    ),
    cancelled: () -> Boolean = { false },
) {
    file.inputStream().use { input ->
        // Only the size and digest are checked; the bytes themselves are discarded
        PublicUpdater.copyVerified(
            input,
            object : OutputStream() {
                override fun write(b: Int) {}

                override fun write(b: ByteArray, off: Int, len: Int) {}
            },
            release,
            cancelled,
        )
    }
    // A file the package manager cannot parse yields null and is rejected.
    val archive = context.packageManager.getPackageArchiveInfo(
        file.path,
        PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES,
    )
        ?: throw IllegalArgumentException("Required value was null.")
    require(archive.packageName == context.packageName && archive.packageName == UPDATE_PACKAGE)
    require(
        archive.longVersionCode == release.versionCode &&
            archive.versionName == release.versionName,
    )
    // Strictly greater, so reinstalling the same version code is rejected.
    require(archive.longVersionCode > installed.longVersionCode)
    val installedInfo = installed.signingInfo ?: throw IllegalArgumentException("Required value was null.")
    val archiveInfo = archive.signingInfo ?: throw IllegalArgumentException("Required value was null.")
    val installedSigners = installedInfo.apkContentsSigners.toSet()
    val archiveSigners = archiveInfo.apkContentsSigners.toSet()
    // A rotated single signer is accepted when its history contains the installed certificate
    val compatibleHistory = !installedInfo.hasMultipleSigners() && !archiveInfo.hasMultipleSigners() &&
        installedSigners.size == 1 && archiveSigners.size == 1 &&
        archiveInfo.signingCertificateHistory?.contains(installedSigners.single()) == true
    // An empty installed signer set is rejected even when the archive's set is also empty.
    require(installedSigners.isNotEmpty() && (archiveSigners == installedSigners || compatibleHistory))
}

/**
 * fetch builds the metadata URL from this origin.
 */
const val UPDATE_ORIGIN = "https://updates.example"

/**
 * The archive must carry this name and also match the running app's package name.
 */
const val UPDATE_PACKAGE = "ru.dalvitra.driverassistant"
