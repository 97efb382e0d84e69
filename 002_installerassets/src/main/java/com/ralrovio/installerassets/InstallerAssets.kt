/*
 * Checks for and installs the external tools the desktop app relies on: Apple's Bonjour and Mobile
 * Device Support on Windows, the adb and fastboot binaries on Windows and macOS, and Rosetta 2 on
 * Apple Silicon Macs. The driver checks run registry queries through CommandRunner and scan the
 * returned lines. The driver installs run msiexec against MSI files bundled under the packaged
 * resources directory. The adb tools are copied from the bundled resources into a tools folder
 * under the per-user data directory, but only when that folder or one of its expected files is
 * missing. Failures inside the command and copy steps are logged rather than thrown to the caller.
 */
package com.ralrovio.installerassets

import ca.gosyer.appdirs.AppDirs

import com.ralrovio.environment.CpuArchitecture
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.logger.Logger
import com.kgit2.kommand.process.Command

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.toList

import mobiletest.commandrunner.CommandRunner

import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

object InstallerAssets {

    /**
     * Root of the packaged resources, read from the system property that Compose desktop sets;
     * every bundled asset path below is built from it.
     */
    private val resourceRoot: File = File(System.getProperty("compose.application.resources.dir"))

    /**
     * Raw string, so the backslashes stay literal and form a Windows path to the bundled MSI
     * installers.
     */
    private val resourcesPath = """$resourceRoot\windows\x86_64\drivers"""

    /**
     * Per-user data directory for the application name; installAdb keeps the copied tools in its
     * tools subfolder.
     */
    private val appDir: String = AppDirs("AdCentral").getUserDataDir()

    /**
     * Both registry checks return true at once on macOS, so the first branch is taken there. On
     * Windows a failed check gives false. Any other OS falls through to true.
     */
    suspend fun driversInstalled(): Boolean {
        if (bonjourInstalled() && appleMobileDeviceSupportInstalled()) {
            logger.d { "Apple Drivers installed" }
            return true
        }
        if (Environment.os == OS.WINDOWS) {
            logger.d { "Apple Drivers not installed" }
            return false
        }
        logger.d { "Apple Drivers installed" }
        return true
    }


    suspend fun bonjourInstalled(): Boolean {
        if (Environment.os == OS.DARWIN) return true
        // Searches the Uninstall key and all its subkeys (/s) for entries matching Bonjour (/f);
        // the command output is collected into a list of strings.
        val bonjourRegistryQueryCommand = """Reg Query HKLM\Software\Microsoft\Windows\CurrentVersion\Uninstall /s /f Bonjour"""
        try {
            val results = CommandRunner.run(bonjourRegistryQueryCommand).toList()
            // The first DisplayName entry found in the registry output counts as installed
            results.forEach { result ->
                if (result.contains("DisplayName", ignoreCase = true)) {
                    // Strips the REG_SZ label so only the name is left, e.g. "DisplayName
                    // REG_SZ    Bonjour" trimmed becomes "Bonjour"; the result is only logged.
                    val displayName = result.replace("DisplayName    REG_SZ", "").trim()
                    val bonjourInstalled = displayName.contains("Bonjour", ignoreCase = true)
                    logger.d { "Bonjour Installed: $bonjourInstalled" }
                    return true
                }
            }
        } catch (throwable: Throwable) {
            // A failed query is logged and falls through to false, meaning not installed.
            logger.w(throwable) { null }
        }
        return false
    }

    suspend fun appleMobileDeviceSupportInstalled(): Boolean {
        if (Environment.os == OS.DARWIN) return true
        // Same query as bonjourInstalled but filtered on Apple, so any Apple uninstall entry
        // matches the filter.
        val appleRegistryQueryCommand = """Reg Query HKLM\Software\Microsoft\Windows\CurrentVersion\Uninstall /s /f Apple"""
        try {
            val results = CommandRunner.run(appleRegistryQueryCommand).toList()
            // The first DisplayName entry found in the registry output counts as installed
            results.forEach { result ->
                if (result.contains("DisplayName", ignoreCase = true)) {
                    val displayName = result.replace("DisplayName    REG_SZ", "").trim()
                    val appleMobileDeviceSupportInstalled = displayName.contains("Apple Mobile Device Support", ignoreCase = true)
                    logger.d { "Apple Mobile Device Support Installed: $appleMobileDeviceSupportInstalled" }
                    return true
                }
            }
        } catch (throwable: Throwable) {
            logger.w(throwable) { null }
        }
        return false
    }

    suspend fun installBonjour() {
        val driversProcessedPath = resourcesPath.trim()
        logger.d { "Installing Bonjour" }
        // The /passive flag shows only a progress bar with no prompts; the path is quoted because
        // the resources directory may contain spaces.
        val installBonjourCommand = """msiexec /i "$driversProcessedPath\Bonjour64.msi" /passive"""
        try {
            // collect() drains the command's output flow, so this call waits until that flow
            // completes.
            CommandRunner.run(installBonjourCommand).collect()
        } catch (throwable: Throwable) {
            logger.w(throwable) { null }
        }
    }

    suspend fun installAppleMobileDeviceSupport() {
        val driversProcessedPath = resourcesPath.trim()
        logger.d { "Installing Apple Mobile Device Support" }
        val installAppleMobileDeviceSupportCommand = """msiexec /i "$driversProcessedPath\AppleMobileDeviceSupport64.msi" /passive"""
        try {
            CommandRunner.run(installAppleMobileDeviceSupportCommand).collect()
        } catch (throwable: Throwable) {
            logger.w(throwable) { null }
        }
    }

    /**
     * The required files differ by OS: four on Windows (adb.exe, both Adb DLLs, fastboot.exe) and
     * two elsewhere. listOrNull gives null for a missing folder, and orEmpty turns that into an
     * empty list, so adbFound is then false.
     */
    suspend fun installAdb() {
        val isWindows = Environment.os == OS.WINDOWS
        val toolsDestination = "$appDir/tools".toPath()
        val toolsDestinationExist =  FileSystem.SYSTEM.exists(toolsDestination)
        val filesDestination = FileSystem.SYSTEM.listOrNull(toolsDestination).orEmpty()
        val adbFound = if (isWindows) {
            filesDestination.any { it.name == "adb.exe" } && filesDestination.any { it.name == "AdbWinApi.dll" } && filesDestination.any { it.name == "AdbWinUsbApi.dll" } && filesDestination.any { it.name == "fastboot.exe" }
        } else {
            filesDestination.any { it.name == "adb" } && filesDestination.any { it.name == "fastboot" }
        }
        val valid = toolsDestinationExist && adbFound
        // Records that the new-folder branch has already copied the files, so the missing-files
        // branch below does not copy them a second time.
        var filesCopied = false
        if (!valid) {
            logger.d { "Installing Adb" }
            if (!toolsDestinationExist) {
                logger.d { "Tools Destination Created" }
                FileSystem.SYSTEM.createDirectories(toolsDestination)
                if (isWindows) {
                    copyAdbFilesWindows()
                } else {
                    copyAdbFilesMac()
                }
                filesCopied = true
            }
            // Reached when the folder existed but a required file was missing, e.g. fastboot was
            // deleted; every bundled file is copied again, not only the missing one.
            if (!adbFound && !filesCopied) {
                logger.d { "Tools Files Missing" }
                if (isWindows) {
                    copyAdbFilesWindows()
                } else {
                    copyAdbFilesMac()
                }
            }
        }
    }

    private fun copyAdbFilesWindows() {
        logger.d { "Coping Tools Files" }
        try {
            val toolsPath = """$resourceRoot/windows/x86_64/tools/"""
            val toolsProcessedPath = toolsPath.trim()
            val files = File(toolsProcessedPath).listFiles()
            // listFiles returns null when the source folder is absent, which skips the loop; each
            // file keeps its own name under the tools folder.
            files?.forEach { file ->
                FileSystem.SYSTEM.copy(file.toOkioPath(), "$appDir/tools/${file.name}".toPath())
            }
        } catch (throwable: Throwable) {
            logger.w(throwable) { null }
        }
    }

    private fun copyAdbFilesMac() {
        logger.d { "Coping Tools Files" }
        try {
            val toolsPath = """$resourceRoot/mac/x86_64/tools/"""
            val toolsProcessedPath = toolsPath.trim()
            val files = File(toolsProcessedPath).listFiles()
            files?.forEach { file ->
                val source = file.absolutePath
                val destination = "$appDir/tools/${file.name}"
                // REPLACE_EXISTING lets the missing-files case overwrite tools that are still
                // present.
                Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (throwable: Throwable) {
            logger.w(throwable) { null }
        }
    }

    suspend fun installRosetta2IfAppleSilicon() {
        // Only Apple Silicon Macs need Rosetta 2; every other platform returns at once.
        if (Environment.os != OS.DARWIN || Environment.cpuArchitecture != CpuArchitecture.AARCH64) return
        val isRosetta2Installed =
                try {
                    // pgrep exits with 0 when the Rosetta daemon (oahd) is running
                    val status = Command("/usr/bin/pgrep")
                        .args(listOf("-q", "oahd"))
                        .spawn()
                        .wait()
                    0 == status
                } catch (exception: Exception) {
                    logger.e(IllegalStateException("Error detecting if rosetta is installed", exception)) { null }
                    // If detection fails, the error is logged and the function returns without
                    // attempting the install.
                    return
                }

        if (isRosetta2Installed) {
            logger.d { "Rosetta 2 is installed." }
            return
        }
        logger.i { "Rosetta 2 isn't installed. Attempting to install Rosetta 2." }
        try {
            // The --agree-to-license flag accepts the license without prompting, and --force is
            // passed as well, so the install needs no user input.
            val commandToInstallRosetta = "/usr/sbin/softwareupdate --install-rosetta --agree-to-license --force"
            CommandRunner.run(commandToInstallRosetta, false).collect()
        } catch (exception: Exception) {
            logger.e(IllegalStateException("Error installing rosetta2", exception)) { null }
        }
    }

    /**
     * Tag is the object's simple name. It is declared last but is only read inside functions,
     * which run after the object is initialised.
     */
    private val logger = Logger(InstallerAssets::class.simpleName!!)
}
