package com.alipay.sofa.security;

import com.alipay.sofa.security.exception.IdentityInitException;

import java.security.GeneralSecurityException;

/**
 * Safe communication module
 * 安全通信模块
 *
 */
public enum SecuritySingleton {

    /**
     * The only constant, so the enum guarantees a single instance per class loader. Every abstract
     * method below must be overridden here, and any new constant would need all of them too.
     */
    INSTANCE  {
        // Does nothing with serverId, so it never throws IdentityInitException, may be called
        // repeatedly, and no other method depends on it having run.
        @Override
        public void init(String serverId) throws IdentityInitException {

        }

        // Like the String overload, identityData is ignored, even when null, and no state is set.
        @Override
        public void init(byte[] identityData) throws IdentityInitException {

        }

        // Gives null for any data, even null or empty arrays, and never throws, so callers passing
        // the result on must accept null.
        @Override
        public byte[] encryptByIdentity(byte[] data) throws GeneralSecurityException {
            return null;
        }

        // offset and len are not checked against data.length, so out-of-range values do not throw.
        @Override
        public byte[] encryptByIdentity(byte[] data, int offset, int len) throws GeneralSecurityException {
            return null;
        }

        // Neither data nor pubkey is read, and the result is null for every key.
        @Override
        public byte[] encryptByPubKey(byte[] data, byte[] pubkey) throws GeneralSecurityException {
            return null;
        }

        @Override
        public byte[] encryptByPubKey(byte[] data, byte[] pubKey, int offset, int len) throws GeneralSecurityException {
            return null;
        }

        // The key string is not looked up, so a key never registered gives the same null as one
        // that was.
        @Override
        public byte[] encryptBySymmKey(byte[] data, String encryptedSymmKey) throws GeneralSecurityException {
            return null;
        }

        @Override
        public byte[] encryptBySymmKey(byte[] data, String encryptedSymmKey, int offset, int len) throws GeneralSecurityException {
            return null;
        }

        // Gives null for any ciphertext, so output of the encrypt methods is not turned back into
        // its input here.
        @Override
        public byte[] decryptByIdentity(byte[] data) throws GeneralSecurityException {
            return null;
        }

        // As with encryption, offset and len are accepted unchecked.
        @Override
        public byte[] decryptByIdentity(byte[] data, int offset, int len) throws GeneralSecurityException {
            return null;
        }

        @Override
        public byte[] decryptByPubKey(byte[] data, byte[] pubkey) throws GeneralSecurityException {
            return null;
        }

        @Override
        public byte[] decryptByPubKey(byte[] data, byte[] pubKey, int offset, int len) throws GeneralSecurityException {
            return null;
        }

        @Override
        public byte[] decryptBySymmKey(byte[] data, String encryptedSymmKey) throws GeneralSecurityException {
            return null;
        }

        @Override
        public byte[] decryptBySymmKey(byte[] data, String encryptedSymmKey, int offset, int len) throws GeneralSecurityException {
            return null;
        }

        // Keeps nothing, so afterwards hasSymmKey still returns false and getEncryptedSymmKey
        // still returns null for the same pubkey.
        @Override
        public void registerSymmKey(String pubkey, byte[] symmKey) {

        }

        // Like registerSymmKey, nothing is stored, so registering the same pubkey twice has no
        // effect.
        @Override
        public void registerEncryptedSymmKey(String pubkey, byte[] encryptedSymmKey) {

        }

        // Returns null whether or not a key was registered for pubkey.
        @Override
        public byte[] getEncryptedSymmKey(String pubkey) {
            return null;
        }

        // False for every pubkey, including null, so code that registers a key only when this is
        // false will register on every call.
        @Override
        public boolean hasSymmKey(String pubkey) {
            return false;
        }

    };

    /**
     * init module
     * 模块初始化
     * @param serverId serverId
     * @throws IdentityInitException identity init error
     *                               身份加载失败
     */
    public abstract void init(String serverId) throws IdentityInitException;

    /**
     * init module
     * 模块初始化
     * @param identityData identityData
     * @throws IdentityInitException identity init error
     *                               身份加载失败
     */
    public abstract void init(byte[] identityData) throws IdentityInitException;


    /**
     * Encrypt the data content
     * @param data  Data to be encrypted
     *              需要加密的数据内容
     * @return Ciphertext
     *         密文
     */
    public abstract byte[] encryptByIdentity(byte[] data) throws GeneralSecurityException;

    /**
     * Encrypt the data content
     * @param data  Data to be encrypted
     *              需要加密的数据内容
     * @param offset offset
     * @param len len
     * @return Ciphertext
     *         密文
     */
    public abstract byte[] encryptByIdentity(byte[] data, int offset, int len) throws GeneralSecurityException;


    /**
     * Encrypt the data content
     * @param data  Data to be encrypted
     *              需要加密的数据内容
     * @param pubkey pubkey
     *               对方公钥
     * @return Ciphertext
     *         密文
     */
    public abstract byte[] encryptByPubKey(byte[] data, byte[] pubkey) throws GeneralSecurityException;

    /**
     * Encrypt the data content
     * @param data  Data to be encrypted
     *              需要加密的数据内容
     * @param pubKey pubKey to encrypt
     *               公钥
     * @param offset offset
     * @param len len
     * @return Ciphertext
     *         密文
     */
    public abstract byte[] encryptByPubKey(byte[] data, byte[] pubKey, int offset, int len) throws GeneralSecurityException;

    /**
     * Encrypt the data content
     * @param data  Data to be encrypted
     *              需要加密的数据内容
     * @param encryptedSymmKey encryptedSymmKey
     *                         加密的对称秘钥
     * @return Ciphertext
     *         密文
     */
    public abstract byte[] encryptBySymmKey(byte[] data, String encryptedSymmKey) throws GeneralSecurityException;

    /**
     * Encrypt the data content  By SymmKey
     * @param data  Data to be encrypted
     *              需要加密的数据内容
     * @param encryptedSymmKey encryptedSymmKey
     *                         加密的对称秘钥
     * @param offset offset
     * @param len len
     * @return Ciphertext
     *         密文
     */
    public abstract byte[] encryptBySymmKey(byte[] data, String encryptedSymmKey, int offset, int len) throws GeneralSecurityException;

    /**
     * Decrypt the data content
     * @param data  Data to be decrypted
     *              需要解密的数据内容
     * @return Plaintext
     *         明文
     */
    public abstract byte[] decryptByIdentity(byte[] data) throws GeneralSecurityException;

    /**
     * Decrypt the data content
     * @param data  Data to be decrypted
     *              需要解密的数据内容
     * @param offset offset
     * @param len len
     * @return Plaintext
     *         明文
     */
    public abstract byte[] decryptByIdentity(byte[] data, int offset, int len) throws GeneralSecurityException;

    /**
     * Decrypt the data content
     * @param data  Data to be decrypted
     *              需要解密的数据内容
     * @param pubkey publickey
     *               对方公钥
     * @return Plaintext
     *         明文
     */
    public abstract byte[] decryptByPubKey(byte[] data, byte[] pubkey) throws GeneralSecurityException;

    /**
     * Decrypt the data content
     * @param data  Data to be decrypted
     *              需要解密的数据内容
     * @param pubKey pubkey
     *               对方公钥
     * @param offset offset
     * @param len len
     * @return Plaintext
     *         明文
     */
    public abstract byte[] decryptByPubKey(byte[] data, byte[] pubKey, int offset, int len) throws GeneralSecurityException;

    /**
     * Decrypt the data content
     * @param data  Data to be decrypted
     *              需要解密的数据内容
     * @param encryptedSymmKey encryptedSymmKey
     *                         加密的对称秘钥
     * @return  Plaintext
     *         明文
     */
    public abstract byte[] decryptBySymmKey(byte[] data, String encryptedSymmKey) throws GeneralSecurityException;

    /**
     * Decrypt the data content
     * @param data  Data to be decrypted
     *              需要解密的数据内容
     * @param encryptedSymmKey encryptedSymmKey
     *                         加密的对称秘钥
     * @param offset offset
     * @param len len
     * @return  Plaintext
     *         明文
     */
    public abstract byte[] decryptBySymmKey(byte[] data, String encryptedSymmKey, int offset, int len) throws GeneralSecurityException;


    /**
     * Register the symmetric key，covert it to encryptedSymKey and save
     * @param publicKey 用于产对称私钥的非对称公钥
     * @param symmKey 对称秘钥
     */
    public abstract void registerSymmKey(String publicKey, byte[] symmKey);

    /**
     * Register the symmetric key,save immediately
     * @param publicKey 用于产对称私钥的非对称公钥
     * @param encryptedSymmKey encryptedSymmKey
     *                         加密秘钥
     */
    public abstract void registerEncryptedSymmKey(String publicKey, byte[] encryptedSymmKey);

    /**
     * get EncryptedSymm Key
     * @param publicKey 用于产对称私钥的非对称公钥
     * @return the symmetric key after encryption
     *         对称秘钥加密后的结果
     */
    public abstract byte[] getEncryptedSymmKey(String publicKey);

    /**
     * To judge whether the public key has been registered
     * @param publicKey 对应对方机器或设备的publicKey
     * @return whether the public key has been registered
     */
    public abstract boolean hasSymmKey(String publicKey);
}
