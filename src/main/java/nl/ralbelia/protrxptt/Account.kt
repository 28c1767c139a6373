/*
 * Keeps one id and password pair in an app-private file, encrypted with EncryptedFile under a
 * MasterKey. bewaar writes the two values joined by a newline, and lees decrypts the file and
 * splits it back into the pair. bestaat and wis only check for or delete the file, without
 * decrypting it.
 */
package nl.ralbelia.protrxptt

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File

/**
 * Opgeslagen account (id + wachtwoord), versleuteld met MasterKey + EncryptedFile.
 */
object Account {
    private const val NAAM = "account.dat"
    private fun bestand(ctx: Context) = File(ctx.filesDir, NAAM)
    private fun kluis(ctx: Context): EncryptedFile {
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedFile.Builder(ctx, bestand(ctx), key,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
    }
    fun bewaar(ctx: Context, id: String, wachtwoord: String) {
        runCatching {
            // EncryptedFile will not open output over an existing file, so the old file is deleted
            // first.
            val f = bestand(ctx); if (f.exists()) f.delete()
            kluis(ctx).openFileOutput().use { it.write("$id\n$wachtwoord".toByteArray()) }
        }
    }
    fun lees(ctx: Context): Pair<String, String>? {
        return runCatching {
            val f = bestand(ctx); if (!f.exists()) return null
            // The id is the text before the first newline, and the rest is rejoined as the
            // password. For example, "a\nb\nc" gives (a, b\nc).
            kluis(ctx).openFileInput().use { it.readBytes() }.toString(Charsets.UTF_8)
                .split("\n").let { if (it.size >= 2) it[0] to it.drop(1).joinToString("\n") else null }
        }.getOrNull()
    }
    fun bestaat(ctx: Context) = bestand(ctx).exists()
    fun wis(ctx: Context) { runCatching { bestand(ctx).delete() } }
}
