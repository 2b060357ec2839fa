/*
 * Frames packets on a byte stream, encrypting them on the way out and decrypting them on the way
 * in. Each frame is NetworkClient.HEADER, a four-byte big-endian length, then AES/CBC ciphertext
 * of the packet's Gson JSON. recv blocks on the caller's thread, while send writes each packet
 * from a new thread under a lock on the codec.
 */
package xyz.ixlaren.mywatchparty.net

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class PacketCodec(input: DataInputStream, val output: DataOutputStream) {
    companion object {
        val SECRET_KEY = "Xn2r5u8x/A?D*G-K".toByteArray()
        val SECRET_IV = "b2642da4e9c913b4".toByteArray()
    }

    private val input = input
    private val dec_cipher: Cipher
    private val enc_cipher: Cipher

    private val gson = Gson()

    init {
        dec_cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        enc_cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // Both ciphers share one key and IV. doFinal resets a cipher to its initialised state, so
        // each can be reused for the next packet.
        val key = SecretKeySpec(SECRET_KEY, 0, SECRET_KEY.size, "AES")
        enc_cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(SECRET_IV))
        dec_cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(SECRET_IV))
    }

    /*
     * Read next packet from the input stream
     * Returns null on failure
     */
    fun recv(): Packet? {
        // When a header does not match, the loop reads the next header-sized block, so it realigns
        // only in steps of HEADER.size bytes.
        while (true) {
            try {
                var header = ByteArray(NetworkClient.HEADER.size)
                input.readFully(header)
                if (!Arrays.equals(header, NetworkClient.HEADER))
                    continue
                // Allocate new array for every packet
                var data = ByteArray(input.readInt())
                input.readFully(data)
                data = dec_cipher.doFinal(data)
                // Malformed JSON discards that packet and keeps reading. Stream errors, including
                // end of stream from readFully, and decryption errors return null.
                return gson.fromJson(String(data), Packet::class.java)
            } catch (e: JsonSyntaxException) {
                continue
            } catch (e: IOException) {
                return null
            } catch (e: GeneralSecurityException) {
                return null
            }
        }
    }

    /*
     * Send packet in separate thread, one whole packet at a time
     */
    fun send(packet: Packet) {
        thread {
            // The lock stops two sends from interleaving frames and keeps enc_cipher from being
            // used by two threads at once.
            synchronized(this) {
                val data = gson.toJson(packet).toByteArray()
                val data_c = enc_cipher.doFinal(data)
                try {
                    output.write(NetworkClient.HEADER)
                    output.writeInt(data_c.size)
                    output.write(data_c)
                    output.flush()
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
