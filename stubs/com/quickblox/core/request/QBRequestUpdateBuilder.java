// Stand-in for the QuickBlox SDK: extra operations of a custom-object update (the app passes none).
package com.quickblox.core.request;

public class QBRequestUpdateBuilder {
}
