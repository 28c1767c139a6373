// Backend stand-in for the radio app: standalone entry point; standard input is the dispatch console (lines go to the radios).
package stubs.backend

/**
 * java -cp <test classpath> stubs.backend.BackendMainKt [key=value...]
 * Options (as arguments, or as -Dbackend.<key>=...): dir, keystore, keystore.password, port, udp.port, bind.
 */
fun main(args: Array<String>) {
    for (a in args) System.setProperty("backend." + a.substringBefore('=').removePrefix("backend."), a.substringAfter('=', ""))
    val backend = RadioBackend.start() ?: run {
        println("[backend] already running (port taken): use that one")
        return
    }
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    println("[backend] console: a JSON object goes to every radio; ${backend.console("help")}")
    while (true) {
        val line = readlnOrNull() ?: break
        backend.console(line).takeIf { it.isNotEmpty() }?.let { println("[console] $it") }
    }
    Thread.currentThread().join() // standard input closed: keep serving until killed
}
