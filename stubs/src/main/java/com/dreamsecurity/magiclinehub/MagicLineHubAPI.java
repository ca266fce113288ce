// Stand-in for the outside crypto library (MagicLine hub API), which can't be had here.
// It hands the work to the stand-in JCAOS provider (BouncyCastle underneath): init only
// registers that provider; the hub's own configuration is not read.
package com.dreamsecurity.magiclinehub;

import com.dreamsecurity.jcaos.jce.provider.JCAOSProvider;

/**
 * Entry point the callers create before any decryption or signature check.
 */
public class MagicLineHubAPI {

	/**
	 * @param pMode the hub's mode (the callers pass "DB"); the stand-in does not use it
	 */
	public MagicLineHubAPI(String pMode) {
	}

	/**
	 * Leaves the "JCAOS" provider registered, so that Cipher.getInstance(..., "JCAOS") and the
	 * provider-less ARIA and SEED ciphers work afterwards.
	 *
	 * @param pRootPath the hub's root folder; the stand-in does not read it (may be null)
	 * @param pConfigPath the hub's configuration file; the stand-in does not read it (may be null)
	 */
	public void init(String pRootPath, String pConfigPath) {
		JCAOSProvider.installProvider(false);
	}
}
