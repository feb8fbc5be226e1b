package com.motorola.commandcenter2;

import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void addWidget() {
        Device d = new Device();
        d.grantPermissions();
        d.sendBattery(Device.battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        int id = d.addWidget();
        View v = d.widgetView(id);
        assertEquals("57%", ((TextView) v.findViewById(R.id.battery_text)).getText().toString());
        assertEquals("Add cities", ((TextView) v.findViewById(R.id.row2_add_city)).getText().toString());
    }
}
