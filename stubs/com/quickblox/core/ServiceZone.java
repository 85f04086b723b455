// Stand-in for the QuickBlox SDK: the server zone named in QBSettings.setEndpoints/setZone.
package com.quickblox.core;

public enum ServiceZone {
    PRODUCTION
}
