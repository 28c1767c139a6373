package nl.ralbelia.protrxptt.dienst

import android.app.admin.DeviceAdminReceiver

/** Device-admin receiver van de app. */
class Beheerder : DeviceAdminReceiver()
