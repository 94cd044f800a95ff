// Stand-in for Google Play services' advertising-id service: a Binder that answers the SDK's two
// transactions, 1 for this device's advertising id and 2 for its limit-ad-tracking flag.
package stub

import android.os.Binder
import android.os.Parcel
import java.util.UUID

class AdvertisingIdService(private val limitAdTracking: Boolean) : Binder() {
    /** Made once for the device, as Play services does. */
    val advertisingId = UUID.randomUUID().toString()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        reply?.writeNoException()
        if (code == 1) reply?.writeString(advertisingId) else reply?.writeInt(if (limitAdTracking) 1 else 0)
        return true
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"
    }
}
