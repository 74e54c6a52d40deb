package com.dorlafen.storage;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted store over a file that starts with a crypt header (written by createHeader when a
 * table is created with the cryptType and cryptKey properties). The data after the header is
 * encrypted with the cipher of the header (DES, DESede, Blowfish or AES) in counter mode, so any
 * byte range can be read and written in place and the length of the data is kept.
 * <p>
 * Header: 16 bytes MAGIC, the method (1-4, see SQLState.getCryptMethod), a flag byte (1: the key
 * is stored), 8 bytes nonce, 8 bytes key check, 2 bytes key length and the stored key, if any.
 */
class CryptFile extends DelegatingResource {
    private static final byte[] MAGIC = "Dorlafen Crypt\r\n".getBytes();
    private static final String[] CIPHERS = {"DES", "DESede", "Blowfish", "AES"};
    /** Key lengths in bytes of the ciphers. */
    private static final int[] KEY_LENGTHS = {8, 24, 16, 16};
    private static final int FLAG_KEY_STORED = 1;
    /**
     * 16 magic, 1 method, 1 flag, 8 nonce, 8 key check and 2 key length: 36 bytes, followed by the
     * stored key.
     */
    private static final int FIXED_HEADER = 16 + 1 + 1 + 8 + 8 + 2;

    private final int headerLength;
    private final long nonce;
    private final int blockSize;
    private final Cipher cipher;
    private long position = 0;

    /**
     * @param key the cryptKey of the connection; null uses the key stored in the header
     * @throws SQLException no key is given nor stored, or the key is wrong
     */
    public CryptFile(RandomAccessStore store, byte[] key) throws SQLException {
        super(store);
        byte[] header = new byte[FIXED_HEADER];
        store.readFullyAt(0, header, 0, header.length);
        int method = header[16];
        if (method < 1 || method > CIPHERS.length)
            throw SQLState.SQLException("Unknown encryption method " + method + " in " + store, 0x22023);
        nonce = ByteCodec.getLong(header, 18, 8);
        int keyLength = ByteCodec.getInt(header, 34, 2);
        // The stored key counts even when the caller gives a key, so the data always starts after
        // it.
        headerLength = FIXED_HEADER + keyLength;
        if (key == null) {
            if ((header[17] & FLAG_KEY_STORED) == 0)
                throw SQLState.SQLException("The cryptKey is needed to open the encrypted file " + store, 0x28000);
            key = new byte[keyLength];
            store.readFullyAt(FIXED_HEADER, key, 0, keyLength);
        }
        // The key check is compared before the cipher is built, so a wrong key fails here instead
        // of yielding unreadable data.
        byte[] cipherKey = cipherKey(method, key);
        byte[] check = keyCheck(cipherKey);
        for (int i = 0; i < check.length; i++) {
            if (check[i] != header[26 + i])
                throw SQLState.SQLException("Wrong cryptKey for the encrypted file " + store, 0x28000);
        }
        try {
            // ECB over counter blocks gives the counter-mode key stream; NoPadding holds because
            // crypt always passes whole blocks.
            cipher = Cipher.getInstance(CIPHERS[method - 1] + "/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cipherKey, CIPHERS[method - 1]));
        } catch (GeneralSecurityException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
        blockSize = cipher.getBlockSize();
    }

    /** Whether the store starts with a crypt header. */
    public static boolean isCryptFile(RandomAccessStore store) throws SQLException {
        byte[] magic = new byte[MAGIC.length];
        if (store.readRangeAt(0, magic, 0, magic.length) != magic.length) return false;
        for (int i = 0; i < magic.length; i++) {
            if (magic[i] != MAGIC[i]) return false;
        }
        return true;
    }

    /**
     * The header of a new encrypted file: holder.size is the method, holder.bytes the key, and
     * holder.dirty tells to store the key in the header (storeCryptKey).
     */
    public static byte[] createHeader(ChunkHolder holder) throws SQLException {
        int keyLength = holder.dirty ? holder.bytes.length : 0;
        byte[] header = new byte[FIXED_HEADER + keyLength];
        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);
        header[16] = (byte) holder.size;
        header[17] = (byte) (holder.dirty ? FLAG_KEY_STORED : 0);
        // Each file gets a random nonce, so two files with the same key get different key streams.
        ByteCodec.putLong(new SecureRandom().nextLong(), header, 18, 8);
        System.arraycopy(keyCheck(cipherKey(holder.size, holder.bytes)), 0, header, 26, 8);
        ByteCodec.putInt(keyLength, header, 34, 2);
        if (holder.dirty) System.arraycopy(holder.bytes, 0, header, FIXED_HEADER, keyLength);
        return header;
    }

    /** The cipher key: the first bytes of the SHA-256 digest of the key. */
    private static byte[] cipherKey(int method, byte[] key) throws SQLException {
        byte[] digest = digest(key);
        byte[] cipherKey = new byte[KEY_LENGTHS[method - 1]];
        System.arraycopy(digest, 0, cipherKey, 0, cipherKey.length);
        return cipherKey;
    }

    /** 8 bytes that tell a wrong key without revealing the cipher key. */
    private static byte[] keyCheck(byte[] cipherKey) throws SQLException {
        byte[] check = new byte[8];
        System.arraycopy(digest(cipherKey), 0, check, 0, check.length);
        return check;
    }

    private static byte[] digest(byte[] data) throws SQLException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    /**
     * XORs the key stream of the data at pos into len bytes: block n of the stream is the
     * encrypted counter n ^ nonce.
     */
    private void crypt(long pos, byte[] buf, int off, int len) throws SQLException {
        long first = pos / blockSize;
        // Example: pos 13, len 10 and block size 8 give first 1 and 2 blocks, covering bytes 8 to
        // 23; skip below is 5.
        int blocks = (int) ((pos + len - 1) / blockSize - first + 1);
        byte[] counters = new byte[blocks * blockSize];
        for (int i = 0; i < blocks; i++) {
            // The counter fills the last 8 bytes of its block; in a 16-byte AES block the first 8
            // bytes stay zero.
            ByteCodec.putLong((first + i) ^ nonce, counters, (i + 1) * blockSize - 8, 8);
        }
        byte[] stream;
        try {
            // One cipher call produces the stream for every block of the range.
            stream = cipher.doFinal(counters);
        } catch (GeneralSecurityException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
        int skip = (int) (pos - first * blockSize);
        for (int i = 0; i < len; i++) {
            buf[off + i] ^= stream[skip + i];
        }
    }

    protected long mapPosition(long pos) {
        // Data positions are counted from the end of the header, stored key included.
        return pos + headerLength;
    }

    public void seek(long pos) throws SQLException {
        position = pos;
    }

    public int read(byte[] buffer, int offset, int length) throws SQLException {
        // Only this object keeps the position, so the delegate is moved to it before every read.
        delegate.seek(mapPosition(position));
        int n = delegate.read(buffer, offset, length);
        if (n > 0) {
            // Only the bytes actually read are decrypted and counted.
            crypt(position, buffer, offset, n);
            position += n;
        }
        return n;
    }

    public void write(byte[] buffer, int offset, int length) throws SQLException {
        if (length <= 0) return;
        // The data is encrypted in a copy, so the caller's buffer keeps its plain text.
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        crypt(position, data, 0, length);
        delegate.seek(mapPosition(position));
        delegate.write(data, 0, length);
        position += length;
    }

    protected long sizeImpl() throws SQLException {
        long size = delegate.sizeImpl() - headerLength;
        // A file shorter than its header has no data rather than a negative size.
        return size < 0 ? 0 : size;
    }

    protected void truncateImpl(long length) throws SQLException {
        // The length is that of the data, so the header is always kept.
        delegate.truncateImpl(mapPosition(length));
    }
}
