/*
 * Declares a string-key membership check and an insertion, leaving storage to implementations.
 */
package ru.dalvitra.driverassistant.remote

interface UploadedBlockRegistry {
    fun contains(key: String): Boolean
    fun add(key: String)
}
