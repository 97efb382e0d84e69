/*
 * Tests InstallerAssets against a fake environment. A registry file named by REGISTRY lists
 * installed package names one per line, driver packages and tools sit beside it, and copied tools
 * are expected under XDG_DATA_HOME. asMac swaps os.name and os.arch for one block so macOS paths
 * run on the host, and clear wipes the touched folders after each test.
 */
package com.ralrovio.installerassets

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class InstallerAssetsTest {
    /**
     * REGISTRY must be set, since File throws on a null path.
     */
    private val registry = File(System.getenv("REGISTRY"))
    private val dataTools = File(System.getenv("XDG_DATA_HOME"), "AdCentral/tools")
    private val home = File(System.getProperty("user.home"))
    private val drivers = File(registry.parentFile, "drivers")
    private val tools = File(registry.parentFile, "tools")

    /**
     * Runs after every test so that files one test leaves behind can't satisfy another test's
     * assertions.
     */
    @AfterTest
    fun clear() {
        listOf(registry, dataTools, home, drivers, tools).forEach { it.deleteRecursively() }
    }

    /**
     * Overwrites the whole file. For example, registryOf("Bonjour", "Apple Mobile Device Support")
     * writes two lines, each ending in a newline, and passing no names leaves the file empty.
     */
    private fun registryOf(vararg names: String) = registry.writeText(names.joinToString("") { "$it\n" })

    /**
     * Because this function is inline, the job may call suspend functions inside runBlocking. The
     * finally block restores the host values even if the job throws.
     */
    private inline fun <T> asMac(arch: String = System.getProperty("os.arch"), job: () -> T): T {
        InstallerAssets // works out its data folder as Linux before os.name changes
        val name = System.getProperty("os.name")
        val hostArch = System.getProperty("os.arch")
        System.setProperty("os.name", "Mac OS X")
        System.setProperty("os.arch", arch)
        try {
            return job()
        } finally {
            System.setProperty("os.name", name)
            System.setProperty("os.arch", hostArch)
        }
    }

    @Test
    fun driverChecksReadTheRegistry() = runBlocking<Unit> {
        registryOf()
        assertFalse(InstallerAssets.bonjourInstalled())
        assertFalse(InstallerAssets.appleMobileDeviceSupportInstalled())
        registryOf("Apple Software Update")
        assertFalse(InstallerAssets.appleMobileDeviceSupportInstalled())
        registryOf("Bonjour", "Apple Mobile Device Support")
        assertTrue(InstallerAssets.bonjourInstalled())
        assertTrue(InstallerAssets.appleMobileDeviceSupportInstalled())
        registryOf()
        // As macOS, both checks are expected to pass even with an empty registry.
        assertTrue(asMac { InstallerAssets.bonjourInstalled() && InstallerAssets.appleMobileDeviceSupportInstalled() })
    }

    @Test
    fun driverInstallsRunTheirPackages() = runBlocking<Unit> {
        registryOf()
        drivers.mkdirs()
        // With no package files present, the install must not throw and Bonjour stays missing.
        InstallerAssets.installBonjour(drivers.path)
        assertFalse(InstallerAssets.bonjourInstalled())
        // Each package holds the line its registry check looks for, so the test expects installing
        // to add that line where the check reads it.
        File(drivers, "Bonjour64.msi").writeText("Bonjour\n")
        File(drivers, "AppleMobileDeviceSupport64.msi").writeText("Apple Mobile Device Support\n")
        InstallerAssets.installBonjour(drivers.path)
        InstallerAssets.installAppleMobileDeviceSupport(drivers.path)
        assertTrue(InstallerAssets.bonjourInstalled())
        assertTrue(InstallerAssets.appleMobileDeviceSupportInstalled())
    }

    @Test
    fun installAdbFillsTheDataFolder() = runBlocking<Unit> {
        listOf("adb", "fastboot").forEach { File(tools.apply { mkdirs() }, it).writeText(it) }
        InstallerAssets.installAdb(tools.path)
        assertEquals(setOf("adb", "fastboot"), dataTools.list()!!.toSet())
        // A repeat install is expected to restore the deleted copy.
        File(dataTools, "fastboot").delete()
        InstallerAssets.installAdb(tools.path)
        assertTrue(File(dataTools, "fastboot").exists())
        InstallerAssets.installAdb(tools.path)
        // Installing must leave both tools in the source folder.
        assertEquals(setOf("adb", "fastboot"), tools.list()!!.toSet())
    }

    @Test
    fun rosettaInstallIsAttemptedOnlyOnAppleSilicon() {
        val log = ByteArrayOutputStream()
        val stderr = System.err
        // Logger prints to System.err, so capturing it shows whether an install was attempted.
        System.setErr(PrintStream(log, true))
        try {
            runBlocking { InstallerAssets.installRosetta2IfAppleSilicon() }
            assertEquals("", log.toString())
            asMac("aarch64") { runBlocking { InstallerAssets.installRosetta2IfAppleSilicon() } }
        } finally {
            System.setErr(stderr)
        }
        assertContains(log.toString(), "Rosetta 2 isn't installed")
        assertContains(log.toString(), "Error installing rosetta2")
    }

    @Test
    fun setupLaunchAgentWritesThePlistOnce() = runBlocking<Unit> {
        val plist = File(home, "Library/LaunchAgents/com.ralrovio.adcentral.plist")
        InstallerAssets.setupLaunchAgent("com.ralrovio.adcentral", "AdCentral")
        assertContains(plist.readText(), "<key>Label</key>\n    <string>com.ralrovio.adcentral</string>")
        assertContains(plist.readText(), "<string>/Applications/AdCentral.app/Contents/MacOS/AdCentral</string>")
        // A second call is expected to leave an existing plist untouched.
        plist.writeText("kept")
        InstallerAssets.setupLaunchAgent("com.ralrovio.adcentral", "AdCentral")
        assertEquals("kept", plist.readText())
    }
}
