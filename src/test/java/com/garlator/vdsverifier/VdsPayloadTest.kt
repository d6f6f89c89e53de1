package com.garlator.vdsverifier

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VdsPayloadTest {
    @Test
    fun findsTheSealInRawBytes() {
        val seal = Seals.hex("DC0307")
        assertArrayEquals(seal, vdsPayload(seal))
        // QR data codewords: byte mode 0100, a count of 3 in 8 or 16 bits, the bytes, padding.
        assertArrayEquals(seal, vdsPayload(Seals.hex("403DC03070EC")))
        assertArrayEquals(seal, vdsPayload(Seals.hex("40003DC03070")))
        assertNull(vdsPayload(Seals.hex("40568656C6C6F0")))
        assertNull(vdsPayload("hello".toByteArray()))
        assertNull(vdsPayload(ByteArray(0)))
        assertNull(vdsPayload(null))
    }
}
