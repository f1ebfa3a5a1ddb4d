/*
 * Key constants for device identifiers, aliased to SdkConstants so both names stay equal.
 */
package com.up.ads.common.device;

import com.up.ads.core.constants.SdkConstants;

public class DeviceKeys {
    /** The advertising id, kept in EventReporter.config under the same key the requests read. */
    public static final String ADVERTISING_ID = SdkConstants.ASYNC_ID_KEY;
}
