/*
 * A serializable contact or peer row, handed between screens in intent extras such as
 * contact_array. equals and hashCode use only the name and the address, and both tolerate null. As
 * a result, status and the connected flag never affect equality, and two rows with the same name
 * and number count as the same row.
 */
package com.ad.filesharing.model;

import java.io.Serializable;

/**
 * A contact row: the name is kept as the device name and the number as the device address. The
 * connected flag marks a selected row. Two rows with the same name and number are equal.
 */
public class DeviceInfo implements Serializable {
    private int status;
    private String deviceName;
    private String deviceAddress;
    private boolean connected;

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo that = (DeviceInfo) other;
        return equal(deviceName, that.deviceName) && equal(deviceAddress, that.deviceAddress);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as 31 × name hash + address hash, with null counting as 0. This
        // matches equals, so two rows with the same name and number always hash alike, whatever
        // their flags.
        return 31 * (deviceName == null ? 0 : deviceName.hashCode())
                + (deviceAddress == null ? 0 : deviceAddress.hashCode());
    }

    private static boolean equal(String a, String b) {
        // Two nulls are equal; a null is never equal to a non-null string.
        return a == null ? b == null : a.equals(b);
    }
}
