/*
 * Declares a device admin receiver that overrides none of the platform callbacks.
 */
package com.welbevia.player.admin

import android.app.admin.DeviceAdminReceiver

class AdminReceiver : DeviceAdminReceiver()
