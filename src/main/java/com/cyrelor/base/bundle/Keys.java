package com.cyrelor.base.bundle;

/**
 * This class holds the static cryptology keys the app uses
 */
final class Keys {

    /**
     * AES keys indexed by the version byte that StreamDecryptor.decrypt reads.
     */
    static final byte[] keyV1 = String.format("%sPLACEHOLDER_SUFFIX_00", "KEY_V1_ARG_").getBytes();
    static final byte[] keyV2 = String.format("KEY_V2_PREFIX_%s_SUFFIX_", "KEY_V2_ARG").getBytes();
    static final byte[] keyV3 = String.format("KEY_V3_PLACEHOLDER_PREFIX%s", "_SUFFIX").getBytes();
}
