package nl.ralbelia.protrxptt.dienst

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Resultaat van de package-installatie. Alleen bij status "user action required" wordt de
 * ingebouwde bevestiging gestart.
 */
class UpdateResultaat : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val conf = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            conf?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { if (conf != null) ctx.startActivity(conf) }
        }
    }
}
