package com.garlator.vdsverifier

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Seals of the bundled demo issuer (src/main/resources/trust), signed once with its signer's key,
 * which is the issuer's and not part of this project. Both carry the same identity fields; the
 * second names signer MM02, which is not the trusted profile's.
 */
object Seals {
    private const val FIELDS = "DC03A6B0A6951FEB21775EE9301898303FA801020106A69626A139DC02065CEC7D91EFD5031EE180A1E180B1E180ACE18084E180BAE18080E180BBE180B1E180ACE180BA04036B73C60502FE4E06032FF1920733E18181E181822FE180A5E18080E1809928E18094E180ADE180AFE18084E180BA29E18181E18182E18183E18184E18185E18186"
    val signed = hex(FIELDS + "FF40C77CEAD3EF9A60F0C5A9D19AD403F7792DEEA080CC5A22D2081761BCE3985EDD42D31C136E30B7F72ED97E8FFFD8A071641D09400E0D60F7E1F36D15982D2566")
    val otherSigner = hex(FIELDS.replaceFirst("DC03A6B0A6951FEB", "DC03A6B0A695262B") + "FF408C7E2303F76CDA1CE4A522C6980180E385B92944396767934F0E79F1D31F6B38CD548A3FB8F092F70438E220C60855CDDABCFB9CDB30648EC9099DF11E68A188")
    val unsigned = hex(FIELDS)

    fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Writes a QR picture of these bytes in byte mode, as a camera would see it, and returns its path. */
    fun qrPicture(bytes: ByteArray): String {
        val matrix = QRCodeWriter().encode(String(bytes, Charsets.ISO_8859_1), BarcodeFormat.QR_CODE, 300, 300)
        val picture = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        return File.createTempFile("seal", ".png").also { ImageIO.write(picture, "png", it); it.deleteOnExit() }.path
    }
}
