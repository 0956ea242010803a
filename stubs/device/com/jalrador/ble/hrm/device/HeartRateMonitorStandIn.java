/*
 * Heart-rate monitor stand-in for the app under Robolectric. stubs/device is a TEST source root
 * (compiled with the tests) because this class uses Robolectric's Bluetooth shadows.
 *
 * A BLE chest strap with a name and an address. install() turns Bluetooth on, declares the BLE
 * feature and lists the strap as bonded; reportToScans() hands its advertisement (heart-rate
 * service 0x180D) to running LE scans. connectGatt on any BluetoothDevice with its address (see
 * GattShadow, to be listed in @Config(shadows = ...)) connects and serves heart rate 180D/2A37 and
 * battery 180F/2A19, both with a 2902 configuration descriptor, and device information 180A/2A26.
 * As on a phone, link events arrive later on the main looper, and disconnect() followed at once
 * by close() reports nothing.
 */
package com.jalrador.ble.hrm.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.*;

public class HeartRateMonitorStandIn {
    public static final UUID HEART_RATE_SERVICE = uuid(0x180D), HEART_RATE_MEASUREMENT = uuid(0x2A37),
            BATTERY_SERVICE = uuid(0x180F), BATTERY_LEVEL = uuid(0x2A19), DEVICE_INFORMATION = uuid(0x180A),
            FIRMWARE_REVISION = uuid(0x2A26), CLIENT_CONFIGURATION = uuid(0x2902);
    /** Main-looper milliseconds a connection takes to come up. */
    public static final long CONNECTION_TIME = 300;
    /** A phone gives up a direct connection after about 30 s, with status 133. */
    public static final long CONNECTION_GIVE_UP = 30000;

    /** Monitors in range by address, where connectGatt looks. */
    private static final Map<String, HeartRateMonitorStandIn> IN_RANGE = new HashMap<>();

    private final String mName;
    private final String mAddress;
    private final Handler mRadio = new Handler(Looper.getMainLooper());
    private BluetoothDevice mDevice;
    private int mBatteryLevel = 90;
    private boolean mConnectable = true;
    private BluetoothGatt mLink; // the connected client, or null

    public HeartRateMonitorStandIn(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() { return mName; }
    public String getAddress() { return mAddress; }
    public BluetoothDevice getDevice() { return mDevice; }
    public boolean isConnected() { return mLink != null; }

    /** Whether the connected client has enabled heart-rate notifications (phone and monitor side). */
    public boolean isNotifying() {
        GattShadow link = mLink == null ? null : (GattShadow) Shadow.extract(mLink);
        return link != null && link.mNotifying.contains(HEART_RATE_MEASUREMENT) && link.mSubscribed.contains(HEART_RATE_MEASUREMENT);
    }

    /** false: connection requests go unanswered, as out of range. */
    public void setConnectable(boolean connectable) { mConnectable = connectable; }

    /** A phone with Bluetooth on and the BLE feature; this monitor bonded and in range. */
    public void install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(mAddress);
        ShadowBluetoothDevice device = shadowOf(mDevice);
        device.setName(mName);
        device.setType(BluetoothDevice.DEVICE_TYPE_LE);
        device.setUuids(new ParcelUuid[] {new ParcelUuid(HEART_RATE_SERVICE)});
        device.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(mDevice);
        shadowOf(adapter).setBondedDevices(bonded);
        IN_RANGE.put(mAddress, this);
    }

    /** One advertisement (flags, 16-bit service 180D, name) to every running LE scan. */
    public void reportToScans() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        byte[] name = mName.getBytes();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, (byte) (name.length + 1), 0x09}, 0, 9);
        record.write(name, 0, name.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            callback.onLeScan(mDevice, -60, record.toByteArray());
        }
    }

    /** Battery reads answer this level; subscribed clients are notified of it. */
    public void setBatteryLevel(int level) {
        mBatteryLevel = level;
        notifyClient(BATTERY_LEVEL, new byte[] {(byte) level});
    }

    /** An 8-bit heart-rate measurement. */
    public boolean sendHeartRate(int bpm) {
        return sendMeasurement(bpm, false, null);
    }

    /**
     * Notifies a Heart Rate Measurement: flags (bit 0 16-bit rate, bits 1-2 sensor contact
     * supported and detected, bit 3 energy expended, bit 4 R-R intervals), the rate, energy
     * expended in kJ and R-R intervals in 1/1024 s, little-endian. false when nothing was sent
     * (no link, or the client has not enabled notifications).
     */
    public boolean sendMeasurement(int bpm, boolean sixteenBit, Integer energyExpended, int... rrIntervals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((sixteenBit ? 0x01 : 0) | 0x06 | (energyExpended != null ? 0x08 : 0) | (rrIntervals.length > 0 ? 0x10 : 0));
        out.write(bpm);
        if (sixteenBit) out.write(bpm >> 8);
        if (energyExpended != null) writeUint16(out, energyExpended);
        for (int rr : rrIntervals) writeUint16(out, rr);
        return notifyClient(HEART_RATE_MEASUREMENT, out.toByteArray());
    }

    private static void writeUint16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    private boolean notifyClient(UUID uuid, final byte[] value) {
        final BluetoothGatt gatt = mLink;
        final GattShadow link = gatt == null ? null : (GattShadow) Shadow.extract(gatt);
        if (link == null || !link.mNotifying.contains(uuid) || !link.mSubscribed.contains(uuid)) return false;
        final BluetoothGattCharacteristic characteristic = link.find(uuid);
        mRadio.post(new Runnable() {
            public void run() {
                if (mLink == gatt) {
                    characteristic.setValue(value);
                    link.getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
                }
            }
        });
        return true;
    }

    /** The monitor loses the link (out of range, battery out): status 8, connection timeout. */
    public void dropConnection() {
        if (mLink != null) {
            GattShadow link = Shadow.extract(mLink);
            mLink = null;
            link.later(0, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** A client asks to connect. */
    private void accept(final GattShadow link) {
        if (!mConnectable) {
            mRadio.postDelayed(new Runnable() {
                public void run() {
                    if (!link.mClosed && link.mWanted && mLink != link.mGatt) {
                        link.deliver(133, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }
            }, CONNECTION_GIVE_UP);
            return;
        }
        if (!link.mServed) {
            link.mServed = true;
            for (BluetoothGattService service : services()) {
                link.addDiscoverableService(service);
                link.allowCharacteristicNotification(service.getCharacteristics().get(0));
            }
        }
        link.later(CONNECTION_TIME, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private static BluetoothGattService[] services() {
        int read = BluetoothGattCharacteristic.PROPERTY_READ, notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService[] services = {service(HEART_RATE_SERVICE, HEART_RATE_MEASUREMENT, notify),
                service(BATTERY_SERVICE, BATTERY_LEVEL, read | notify), service(DEVICE_INFORMATION, FIRMWARE_REVISION, read)};
        services[2].getCharacteristic(FIRMWARE_REVISION).setValue("1.0");
        return services;
    }

    /** A service with one characteristic; a notifying one gets a 2902 descriptor, notifications off. */
    private static BluetoothGattService service(UUID uuid, UUID characteristicUuid, int properties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristicUuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            c.addDescriptor(config);
        }
        service.addCharacteristic(c);
        return service;
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /** The phone's side of a link; plain ShadowBluetoothGatt for addresses no stand-in has. */
    @Implements(BluetoothGatt.class)
    public static class GattShadow extends ShadowBluetoothGatt {
        @RealObject private BluetoothGatt mGatt;
        /** Notifications enabled on the phone (setCharacteristicNotification) and on the monitor (2902). */
        private final Set<UUID> mNotifying = new HashSet<>(), mSubscribed = new HashSet<>();
        private boolean mClosed, mWanted, mServed;

        private HeartRateMonitorStandIn monitor() {
            return IN_RANGE.get(mGatt.getDevice().getAddress());
        }

        private BluetoothGattCharacteristic find(UUID uuid) {
            for (BluetoothGattService service : getServices()) {
                if (service.getCharacteristic(uuid) != null) return service.getCharacteristic(uuid);
            }
            return null;
        }

        /** ShadowBluetoothDevice.connectGatt gives the new client its callback: the request is out. */
        @Override
        public void setGattCallback(BluetoothGattCallback callback) {
            super.setGattCallback(callback);
            if (callback != null && monitor() != null) {
                mWanted = true;
                monitor().accept(this);
            }
        }

        /** A link state change, later on the main looper, dropped once closed (or no longer wanted). */
        private void later(long delay, final int status, final int state) {
            monitor().mRadio.postDelayed(new Runnable() {
                public void run() {
                    if (!mClosed && (mWanted || state == BluetoothProfile.STATE_DISCONNECTED)) {
                        deliver(status, state);
                    }
                }
            }, delay);
        }

        private void deliver(int status, int state) {
            BluetoothGattCallback callback = getGattCallback();
            if (state == BluetoothProfile.STATE_CONNECTED) {
                monitor().mLink = mGatt;
                super.connect(); // marks the link connected and calls back
            } else {
                super.setGattCallback(null);
                super.disconnect(); // marks it disconnected, without the shipped callback
                super.setGattCallback(callback);
                callback.onConnectionStateChange(mGatt, status, state);
            }
        }

        @Implementation
        @Override
        protected boolean connect() {
            if (monitor() == null) return super.connect();
            mWanted = true;
            monitor().accept(this);
            return true;
        }

        @Implementation
        @Override
        protected void disconnect() {
            if (monitor() == null) {
                super.disconnect(); // not a stand-in: the shipped behaviour
                return;
            }
            mWanted = false;
            if (monitor().mLink == mGatt) {
                monitor().mLink = null;
                later(0, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        }

        @Implementation
        @Override
        protected void close() {
            mClosed = true;
            if (monitor() != null && monitor().mLink == mGatt) {
                monitor().mLink = null;
            }
            super.close();
        }

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            boolean set = super.setCharacteristicNotification(characteristic, enable);
            if (set && enable) mNotifying.add(characteristic.getUuid());
            if (set && !enable) mNotifying.remove(characteristic.getUuid());
            return set;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            boolean written = super.writeDescriptor(descriptor);
            if (written && CLIENT_CONFIGURATION.equals(descriptor.getUuid())) {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (on) mSubscribed.add(uuid);
                else mSubscribed.remove(uuid);
            }
            return written;
        }

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (monitor() != null && BATTERY_LEVEL.equals(characteristic.getUuid())) {
                characteristic.setValue(new byte[] {(byte) monitor().mBatteryLevel});
            }
            return super.readCharacteristic(characteristic);
        }
    }
}
