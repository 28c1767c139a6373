// Backend stand-in for the radio app: loads the data files that stand in for the backend's database (accounts, channels, settings).
package stubs.backend

import java.io.File
import java.util.Properties

/** One account; [id] is the numeric member id (row order), [login] the radio ID typed at login. */
class Account(val id: Int, val login: String, val password: String, val name: String, val radioId: String, val kind: String, val homeChannel: Int)

class Channel(val id: Int, val name: String, val shared: Boolean)

/** accounts.tsv, channels.tsv, settings.properties and the update file, all in [dir]. */
class BackendData(val dir: File = findDir()) {
    val accounts: List<Account> = rows("accounts.tsv").mapIndexed { i, c -> Account(i + 1, c[0], c[1], c[2], c[3], c[4], c[5].toInt()) }
    val channels: List<Channel> = rows("channels.tsv").map { Channel(it[0].toInt(), it[1], it[2].toBoolean()) }
    private val settings = Properties().apply { File(dir, "settings.properties").reader().use { load(it) } }

    fun setting(key: String, default: String? = null): String =
        settings.getProperty(key)?.trim() ?: default ?: error("settings.properties lacks $key")

    val emergencyChannel: Int? = setting("noodkanaal", "").toIntOrNull()
    val codec = setting("codec", "3").toInt()
    val map = setting("kaart", "true").toBoolean()
    val authHost = setting("auth_host", "auth.radio-net.example")
    val shardHost = setting("shard_host", "backend.example")
    val updatesHost = setting("updates_host", "updates.example")
    val updateFile get() = File(dir, File(setting("update.bestand")).name)

    init {
        require(accounts.isNotEmpty() && channels.isNotEmpty()) { "no accounts or channels in $dir" }
        require(emergencyChannel == null || channel(emergencyChannel) != null) { "noodkanaal $emergencyChannel is not in channels.tsv" }
    }

    fun channel(id: Int) = channels.firstOrNull { it.id == id }

    private fun rows(name: String) = File(dir, name).readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split('\t').map { it.trim() }.also { require(it.size >= 3) { "$name: bad row '$line'" } } }

    companion object {
        /** -Dbackend.dir, else stubs/backend found from the working directory upward, else the working directory. */
        fun findDir(): File {
            System.getProperty("backend.dir")?.let { return File(it) }
            var d: File? = File("").absoluteFile
            while (d != null) {
                if (File(d, "accounts.tsv").isFile) return d
                File(d, "stubs/backend").takeIf { File(it, "accounts.tsv").isFile }?.let { return it }
                d = d.parentFile
            }
            return File("").absoluteFile
        }
    }
}
