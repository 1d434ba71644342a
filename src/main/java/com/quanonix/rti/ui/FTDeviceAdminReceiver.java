/*
 * Device admin receiver that adds no behaviour of its own; its constructor only calls the platform
 * parent.
 */
package com.quanonix.rti.ui;

import android.app.admin.DeviceAdminReceiver;

public class FTDeviceAdminReceiver extends DeviceAdminReceiver {

	public FTDeviceAdminReceiver() {
		super();
	}

}
