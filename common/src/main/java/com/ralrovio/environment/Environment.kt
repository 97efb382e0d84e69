/*
 * Maps the JVM's os.name and os.arch properties to enums and rereads them on every access, so
 * System.setProperty changes apply at the next read.
 */
package com.ralrovio.environment

enum class OS { WINDOWS, DARWIN, LINUX }

enum class CpuArchitecture { X86_64, AARCH64 }

object Environment {
    val os: OS
        get() {
            val name = System.getProperty("os.name").lowercase()
            return when {
                name.startsWith("windows") -> OS.WINDOWS
                // The name is lowercased first, so "Mac OS X" gives DARWIN; any unmatched name
                // falls to LINUX.
                name.startsWith("mac") || name.startsWith("darwin") -> OS.DARWIN
                else -> OS.LINUX
            }
        }

    val cpuArchitecture: CpuArchitecture
        get() =
            when (System.getProperty("os.arch").lowercase()) {
                "aarch64", "arm64" -> CpuArchitecture.AARCH64
                else -> CpuArchitecture.X86_64
            }
}
