/*
 * Reads qb_config.json from the test assets through CoreConfigUtils.getCoreConfigsOrNull, checks
 * every parsed field, including two domains that come back as empty strings, and expects null, not
 * an exception, for an asset name that is not there.
 */
package com.ralnedor.qbcore.utils.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnedor.qbcore.models.QbConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The QuickBlox config read from the assets, or null when the file is missing. */
@RunWith(RobolectricTestRunner.class)
public class CoreConfigUtilsTest {

    @Test
    public void readsTheConfigAssetAndGivesNullForAMissingOne() {
        QbConfigs configs = CoreConfigUtils.getCoreConfigsOrNull("qb_config.json");
        assertEquals("72449", configs.getAppId());
        assertEquals("local-auth-key", configs.getAuthKey());
        assertEquals("local-auth-secret", configs.getAuthSecret());
        assertEquals("local-account-key", configs.getAccountKey());
        assertEquals("", configs.getApiDomain());
        assertEquals("", configs.getChatDomain());

        assertNull(CoreConfigUtils.getCoreConfigsOrNull("dev_qb_config.json"));
    }
}
