/*
 * Checks that HmacUtils.sha256 returns the lowercase hex HMAC; the accented text and key make the
 * result depend on their UTF-8 bytes.
 */
package io.toro.integrate.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HmacUtilsTest {

    @Test
    void textIsSignedAsItsUtf8Bytes() {
        assertEquals("cd72a91ba5a05906c66d495237885ed3400eee56e4c204e2d42b82cd75fedbda", HmacUtils.sha256("données", "clé"));
    }
}
