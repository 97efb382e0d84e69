/*
 * Runs a command line through cmd /c on Windows or /bin/sh -c elsewhere. It emits each output line
 * to the collector as it is read, on the IO dispatcher.
 */
package mobiletest.commandrunner

import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object CommandRunner {
    private val logger = Logger(CommandRunner::class.simpleName!!)

    fun run(command: String, logOutput: Boolean = true): Flow<String> =
        flow {
            val shell = if (Environment.os == OS.WINDOWS) listOf("cmd", "/c") else listOf("/bin/sh", "-c")
            // Merging stderr into stdout lets one reader drain both streams.
            val process = ProcessBuilder(shell + command).redirectErrorStream(true).start()
            try {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (logOutput) logger.d { line }
                        emit(line)
                    }
                }
                val exitCode = process.waitFor()
                // The exit code is checked only after all output is emitted, so collectors see the
                // lines before the failure.
                if (exitCode != 0) throw IllegalStateException("Command '$command' exited with code $exitCode")
            } finally {
                // Also runs when collection is cancelled or fails, so the process is ended either
                // way.
                process.destroy()
            }
        }.flowOn(Dispatchers.IO)
}
