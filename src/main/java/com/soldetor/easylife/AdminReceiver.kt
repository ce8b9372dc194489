package com.soldetor.easylife

import android.app.admin.DeviceAdminReceiver

/** Device admin, so the app can't be removed without the owner first switching admin off. */
class AdminReceiver : DeviceAdminReceiver()
