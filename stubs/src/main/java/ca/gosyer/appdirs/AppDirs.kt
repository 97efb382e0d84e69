// Stand-in for ca.gosyer:kotlin-multiplatform-appdirs, which no registry here serves:
// it hands on to the served net.harawata:appdirs.
package ca.gosyer.appdirs

import net.harawata.appdirs.AppDirsFactory

class AppDirs(private val appName: String) {
    fun getUserDataDir(): String = AppDirsFactory.getInstance().getUserDataDir(appName, null, null)
}
