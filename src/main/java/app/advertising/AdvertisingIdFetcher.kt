package app.advertising

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException
import app.adlistener.PageLogListener
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * An utility for fetching the GAID
 */
class AdvertisingIdFetcher {

    /**
     * Entry point for the GAID fetch
     */
    companion object Companion {
        /**
         * Shared value, readable and writable from anywhere in the app
         */
        @JvmStatic
        var advertisingId: String? = null

        /**
         * Fetches the GAID in the background and hands the result (or null) to the listener
         */
        fun load(mContext: Context, listener: PageLogListener) {
            GlobalScope.launch {
                val id = async(Dispatchers.Default) {
                    val playStoreInfo = try {
                        // Throws when the package is not installed; that case becomes null and
                        // skips binding entirely.
                        mContext.packageManager.getPackageInfo("com.android.vending", 0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    if (playStoreInfo == null) {
                        // No google PlayStore services available
                        null
                    } else {
                        // Gets the gaid
                        val serviceConnection = AdServiceConnection()
                        val intent = Intent("com.google.android.gms.ads.identifier.service.START")
                        intent.setPackage("com.google.android.gms")
                        // When bindService returns false, no binding exists, so unbindService is
                        // only called on this branch.
                        if (mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                            try {
                                val adServiceProxy = AdServiceProxy(serviceConnection.takeBinder())
                                // Both queries share one binder; a RemoteException or interruption
                                // from either makes the whole result null.
                                AdInfo(adServiceProxy.requestAdvertisingId(), adServiceProxy.queryLimitAdTracking(true))
                            } catch (exception: Exception) {
                                // Exception thrown during GAID fetch?!?
                                exception.printStackTrace()
                                null
                            } finally {
                                // Runs after success or failure, so the binding is released once
                                // both queries finish or either one throws.
                                mContext.unbindService(serviceConnection)
                            }
                        } else {
                            // Google PlayStore is available but GAID unobtainable?!?
                            null
                        }
                    }
                }.await()?.let {
                    "GAID:" + it.getAdId() + "@" + if (it.getLimitAdTracking()) "y" else "n"
                }

                // Send it
                listener.onLog(id)
            }
        }
    }

    /**
     * Contains the metadata of the fetched GAID
     */
    class AdInfo(
        /**
         * The GAID
         */
        private val adId: String?,
        /**
         * Indicates if ads tracking is limited or not
         */
        private val limitAdTracking: Boolean
    ) {
        /**
         * Gets the GAID
         */
        fun getAdId(): String? {
            return adId
        }

        /**
         * Returns the ads tracking limit or not
         */
        fun getLimitAdTracking(): Boolean {
            return limitAdTracking
        }
    }

    /**
     * [ServiceConnection] implementation
     */
    private class AdServiceConnection : ServiceConnection {
        private var connectionUsed = false
        /**
         * Capacity 1: onServiceConnected hands over exactly one binder, and put would block if a
         * second arrived before take.
         */
        private val binderQueue = LinkedBlockingQueue<IBinder>(1)

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            try {
                binderQueue.put(service)
            } catch (e: InterruptedException) { }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {}

        /**
         * Waits for the connected binder; may only be called once
         */
        @Throws(InterruptedException::class)
        fun takeBinder(): IBinder {
            // A second call would wait forever on an already emptied queue, so reuse fails fast
            // with IllegalStateException.
            check(!connectionUsed)
            connectionUsed = true
            // Blocks with no timeout until onServiceConnected delivers the binder; this must run
            // off the main thread, because bindService callbacks arrive there and would never run.
            return binderQueue.take()
        }
    }

    /**
     * [IInterface] implementation
     */
    private class AdServiceProxy(
        /**
         * The binder of the advertising id service
         */
        private val remote: IBinder
    ) : IInterface {

        override fun asBinder(): IBinder {
            return remote
        }

        /**
         * Asks the service for the GAID
         */
        @Throws(RemoteException::class)
        fun requestAdvertisingId(): String? {
            val request = Parcel.obtain()
            val reply = Parcel.obtain()
            return try {
                request.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                remote.transact(1, request, reply, 0)
                // Must precede the payload read: a failure reported by the service is rethrown
                // here instead of being read as data.
                reply.readException()
                reply.readString()
            } finally {
                // Both parcels return to the pool even when transact or readException throws.
                reply.recycle()
                request.recycle()
            }
        }

        /**
         * Asks the service whether ads tracking is limited
         */
        @Throws(RemoteException::class)
        fun queryLimitAdTracking(adTracking: Boolean): Boolean {
            val request = Parcel.obtain()
            val reply = Parcel.obtain()
            return try {
                request.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                // The flag is sent as 1 or 0; any nonzero reply int reads as true.
                request.writeInt(if (adTracking) 1 else 0)
                remote.transact(2, request, reply, 0)
                reply.readException()
                reply.readInt() != 0
            } finally {
                reply.recycle()
                request.recycle()
            }
        }
    }
}
