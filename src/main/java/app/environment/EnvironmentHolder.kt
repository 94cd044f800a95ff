/*
 * Declares a class built from DeviceInfo; the argument is not stored.
 */
package app.environment

import app.adconfig.DeviceInfo

class EnvironmentHolder(environmentInfo: DeviceInfo)
