// Stand-in for the QuickBlox SDK: when the device subscribes to pushes (ALWAYS: on each sign-in).
package com.quickblox.core;

public enum SubscribePushStrategy {
    ALWAYS
}
