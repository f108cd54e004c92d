/*
 * Stand-in for SmartGattLib's Descriptor (the library is not served by Maven Central). Only the
 * constant the app uses: the standard Bluetooth Client Characteristic Configuration descriptor.
 */
package com.movisens.smartgattlib;

import java.util.UUID;

public class Descriptor {
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
