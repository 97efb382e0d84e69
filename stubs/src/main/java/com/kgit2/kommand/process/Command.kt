// Stand-in for com.kgit2:kommand, which no registry here serves: runs the program on java.lang.ProcessBuilder.
package com.kgit2.kommand.process

class Command(private val command: String) {
    private val args = mutableListOf<String>()

    fun args(args: List<String>): Command = apply { this.args += args }

    fun spawn(): Child = Child(ProcessBuilder(listOf(command) + args).inheritIO().start())
}

class Child(private val process: Process) {
    fun wait(): Int = process.waitFor()
}
