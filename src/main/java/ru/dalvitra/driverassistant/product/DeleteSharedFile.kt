/*
 * Deletes the file behind a share asset and returns File.delete's result.
 */
package ru.dalvitra.driverassistant.product

internal fun deleteSharedFile(owned: ShareAsset): Boolean = owned.file.delete()
