// Stand-in for the QuickBlox SDK: what an updated session holds (handed to QBSessionListener.onSessionUpdated).
package com.quickblox.auth.session;

public class QBSessionParameters {
}
