/*
 * Checks for and installs desktop prerequisites, and reports problems by logging rather than
 * throwing. On Windows it reads the registry uninstall keys through CommandRunner to detect
 * Bonjour and Apple Mobile Device Support, and runs their bundled MSI installers from a
 * caller-supplied drivers folder. It copies ADB tools from a caller-supplied folder into a
 * per-user data directory, which the check and the copy helpers share as appDir/tools. On macOS it
 * writes a LaunchAgent plist and installs Rosetta 2 on Apple Silicon.
 */
package com.ralrovio.installerassets

import ca.gosyer.appdirs.AppDirs
import com.ralrovio.logger.Logger
import com.ralrovio.environment.CpuArchitecture
import com.ralrovio.environment.OS
import com.ralrovio.environment.Environment as Platform
import mobiletest.commandrunner.CommandRunner
import com.kgit2.kommand.process.Command
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.toList
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

object InstallerAssets {
    private val logger = Logger(InstallerAssets::class.simpleName!!)
    /**
     * installAdb and both copy helpers build the tools path from this directory, so it must match
     * between the check and the copy.
     */
    private val appDir = AppDirs("AdCentral").getUserDataDir()

    suspend fun bonjourInstalled(): Boolean {
        // On macOS the answer is true without any check.
        if (Platform.os == OS.DARWIN) return true
        val bonjourRegistryQueryCommand =
            """Reg Query HKLM\Software\Microsoft\Windows\CurrentVersion\Uninstall /s /f Bonjour"""
        runCatching {
            // All output lines are gathered before scanning; an exception from the command is
            // caught, logged, and leads to false.
            val results = CommandRunner.run(bonjourRegistryQueryCommand).toList()
            results.forEach {
                // The query already filters on Bonjour, so the first DisplayName line ends the
                // scan with true; the contains check only feeds the debug log.
                if (it.contains("DisplayName", ignoreCase = true)) {
                    // Removes the value-type prefix and surrounding spaces, leaving just the
                    // display name text.
                    val displayName = it.replace("DisplayName    REG_SZ", "").trim()
                    val bonjourInstalled = displayName.contains("Bonjour", ignoreCase = true)
                    logger.d { "Bonjour Installed: $bonjourInstalled" }
                    return true
                }
            }
        }.onFailure { logger.w(it) }
        return false
    }

    suspend fun appleMobileDeviceSupportInstalled(): Boolean {
        if (Platform.os == OS.DARWIN) return true
        val appleRegistryQueryCommand =
            """Reg Query HKLM\Software\Microsoft\Windows\CurrentVersion\Uninstall /s /f Apple"""
        runCatching {
            val results = CommandRunner.run(appleRegistryQueryCommand).toList()
            results.forEach {
                if (it.contains("DisplayName", ignoreCase = true)) {
                    val displayName = it.replace("DisplayName    REG_SZ", "").trim()
                    val appleMobileDeviceSupportInstalled =
                        displayName.contains("Apple Mobile Device Support", ignoreCase = true)
                    logger.d { "Apple Mobile Device Support Installed: $appleMobileDeviceSupportInstalled" }
                    // The filter on Apple matches many Apple products, so each DisplayName is
                    // tested and only a match returns true; other entries let the scan continue.
                    if (appleMobileDeviceSupportInstalled) return true
                }
            }
        }.onFailure { logger.w(it) }
        return false
    }

    suspend fun installBonjour(driversPath: String) {
        val driversProcessedPath = driversPath.trim()
        logger.d { "Installing Bonjour" }
        // The MSI path is trimmed and quoted so folders with spaces work; /passive shows progress
        // without prompting the user.
        val installBonjourCommand = """msiexec /i "$driversProcessedPath\Bonjour64.msi" /passive"""
        // collect consumes the command's output flow; any failure is logged and not rethrown.
        runCatching { CommandRunner.run(installBonjourCommand).collect() }.onFailure { logger.w(it) }
    }

    suspend fun installAppleMobileDeviceSupport(driversPath: String) {
        val driversProcessedPath = driversPath.trim()
        logger.d { "Installing Apple Mobile Device Support" }
        val installAppleMobileDeviceSupportCommand =
            """msiexec /i "$driversProcessedPath\AppleMobileDeviceSupport64.msi" /passive"""
        runCatching { CommandRunner.run(installAppleMobileDeviceSupportCommand).collect() }.onFailure { logger.w(it) }
    }

    suspend fun installAdb(toolsPath: String) {
        val isWindows = Platform.os == OS.WINDOWS
        val toolsDestination = "$appDir/tools".toPath()
        val toolsDestinationExist = FileSystem.SYSTEM.exists(toolsDestination)
        // listOrNull gives null when the directory is missing, which makes adbFound false.
        val filesDestination = FileSystem.SYSTEM.listOrNull(toolsDestination)
        val adbFound =
            if (isWindows) {
                // On Windows all four files must be present; missing any one of them triggers a
                // recopy.
                filesDestination?.any { it.name == "adb.exe" } == true &&
                    filesDestination.any { it.name == "AdbWinApi.dll" } &&
                    filesDestination.any { it.name == "AdbWinUsbApi.dll" } &&
                    filesDestination.any { it.name == "fastboot.exe" }
            } else {
                filesDestination?.any { it.name == "adb" } == true &&
                    filesDestination.any { it.name == "fastboot" }
            }
        // The tools are reinstalled unless the directory exists and holds every required file.
        val valid = toolsDestinationExist && adbFound
        if (!valid) {
            logger.d { "Installing Adb" }
            var filesCopied = false
            // A missing directory is created and filled in one step.
            if (!toolsDestinationExist) {
                logger.d { "Tools Destination Created" }
                FileSystem.SYSTEM.createDirectories(toolsDestination)
                if (isWindows) copyAdbFilesWindows(toolsPath) else copyAdbFilesMac(toolsPath)
                filesCopied = true
            }
            // filesCopied stops a second copy in the same call. For example, if the directory
            // exists but fastboot is absent, only this branch runs.
            if (!adbFound && !filesCopied) {
                logger.d { "Tools Files Missing" }
                if (isWindows) copyAdbFilesWindows(toolsPath) else copyAdbFilesMac(toolsPath)
            }
        }
    }

    suspend fun setupLaunchAgent(
        bundleId: String,
        appName: String,
    ) {
        // Returns silently when the user.home property is unset.
        val userHome = System.getProperty("user.home") ?: return
        val launchAgentsDir = File(userHome, "Library/LaunchAgents")
        if (!launchAgentsDir.exists()) {
            try {
                // mkdirs returns false when the directories could not be created, and setup stops
                // there.
                if (!launchAgentsDir.mkdirs()) {
                    logger.d { "Failed to create Launch Agent directory." }
                    return
                }
            } catch (e: SecurityException) {
                logger.d { "Insufficient permissions to create Launch Agent directory: ${e.message}" }
                return
            }
        }
        if (!launchAgentsDir.canWrite()) {
            logger.d { "No write permission for ${launchAgentsDir.absolutePath}" }
            return
        }
        val plistFile = File(launchAgentsDir, "$bundleId.plist")
        val plistPath = plistFile.absolutePath
        // launchAgentFileExist only checks that the path exists, so any existing plist is treated
        // as active and left untouched.
        if (plistFile.exists()) {
            val isActive = launchAgentFileExist(plistPath)
            if (isActive) {
                logger.d { "Launch Agent already exists and is active." }
                return
            }
        }
        try {
            // The agent's Label is the bundle id, and RunAtLoad starts
            // /Applications/<appName>.app/Contents/MacOS/<appName> when the agent is loaded.
            val plistContent =
                """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                <plist version="1.0">
                <dict>
                    <key>Label</key>
                    <string>$bundleId</string>
                    <key>ProgramArguments</key>
                    <array>
                        <string>/Applications/$appName.app/Contents/MacOS/$appName</string>
                    </array>
                    <key>RunAtLoad</key>
                    <true/>
                </dict>
                </plist>
            """.trimIndent()
            // writeText creates the file or replaces its whole content.
            plistFile.writeText(plistContent)
            logger.d { "Launch Agent successfully setup at $plistPath" }
        } catch (e: IOException) {
            logger.d { "Error for setup Launch Agent: ${e.message}" }
        } catch (e: SecurityException) {
            logger.d { "Insufficient permissions to setup Launch Agent: ${e.message}" }
        }
    }

    private fun copyAdbFilesWindows(toolsPath: String) {
        logger.d { "Coping Tools Files" }
        runCatching {
            val toolsProcessedPath = toolsPath.trim()
            // listFiles returns null when the path is not a readable directory, in which case
            // nothing is copied. Every entry is copied, not only the ADB files.
            val files = File(toolsProcessedPath).listFiles()
            // The first failing copy ends the loop; later files are skipped and the error is
            // logged.
            files?.forEach { file ->
                val source = file.toOkioPath()
                val destination = "$appDir/tools/${file.name}".toPath()
                FileSystem.SYSTEM.copy(source, destination)
            }
        }.onFailure { logger.w(it) }
    }

    private fun copyAdbFilesMac(toolsPath: String) {
        logger.d { "Coping Tools Files" }
        runCatching {
            val toolsProcessedPath = toolsPath.trim()
            val files = File(toolsProcessedPath).listFiles()
            files?.forEach { file ->
                val source = file.absolutePath
                val destination = "$appDir/tools/${file.name}"
                // REPLACE_EXISTING overwrites files already present in the destination.
                Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING)
            }
        }.onFailure { logger.w(it) }
    }

    private fun launchAgentFileExist(plistPath: String): Boolean {
        val path = Paths.get(plistPath)
        return Files.exists(path)
    }

    suspend fun installRosetta2IfAppleSilicon() {
        // Only macOS on aarch64 needs Rosetta 2; other platforms return without doing anything.
        if (Platform.os == OS.DARWIN && Platform.cpuArchitecture == CpuArchitecture.AARCH64) {
            val isRosetta2Installed =
                try {
                    // Rosetta 2 is taken as installed when its oahd process is running
                    val exitCode = Command("/usr/bin/pgrep").args(listOf("-q", "oahd")).spawn().wait()
                    // pgrep -q prints nothing and exits 0 only when a matching process is found.
                    exitCode == 0
                } catch (e: Exception) {
                    logger.e(IllegalStateException("Error detecting if rosetta is installed", e))
                    // If detection fails, no install is attempted.
                    return
                }
            if (isRosetta2Installed) {
                logger.d { "Rosetta 2 is installed." }
                return
            } else {
                logger.i { "Rosetta 2 isn't installed. Attempting to install Rosetta 2." }
                try {
                    val command = "/usr/sbin/softwareupdate --install-rosetta --agree-to-license --force"
                    // collect waits on the command's output, and any failure is caught below and
                    // logged.
                    CommandRunner.run(command, false).collect()
                } catch (e: Exception) {
                    logger.e(IllegalStateException("Error installing rosetta2", e))
                }
            }
        }
    }
}
