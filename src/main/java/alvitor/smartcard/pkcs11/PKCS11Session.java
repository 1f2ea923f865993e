/*
 * Declares the operations of one open PKCS#11 session and leaves each to a concrete
 * implementation; instances come from PKCS11Slot.openSession and report their slot back through
 * getSlot. In PKCS#11 each cryptographic family starts with its Init call, which fixes the
 * mechanism, parameters and key. It then finishes either with one single-part call or with a run
 * of Update calls closed by the Final call. Inputs are an array with offset and length, outputs
 * only an array and start offset, and attributes travel as two parallel arrays pairing a type with
 * the value at the same index.
 */
package alvitor.smartcard.pkcs11;

public abstract class PKCS11Session
{
	/**
	 * Protected so that only subclasses build sessions; callers obtain one through a slot.
	 */
	protected PKCS11Session()
	{
	}

	public abstract PKCS11Slot getSlot();
	public abstract void close() throws PKCS11Exception;
	public abstract PKCS11SessionInfo getInfo() throws PKCS11Exception;
	public abstract byte[] getOperationState() throws PKCS11Exception;
	/**
	 * Takes a state blob of the kind getOperationState returns and restores it into this session;
	 * the two keys cover PKCS#11 cases where the saved state needs the encryption or
	 * authentication key supplied again.
	 */
	public abstract void setOperationState(byte[] state,
			PKCS11Object encryptionKey, PKCS11Object authenticationKey)
			throws PKCS11Exception;
	/**
	 * login, logout, initPIN and setPIN change which functions the session may use, and the
	 * resulting state can be read back through getInfo as a PKCS11SessionInfo state code.
	 */
	public abstract void login(boolean userType, String pin)
			throws PKCS11Exception;
	public abstract void logout() throws PKCS11Exception;
	public abstract void initPIN(String pin) throws PKCS11Exception;
	public abstract void setPIN(String oldPin, String newPin)
			throws PKCS11Exception;
	public abstract void encryptInit(int mechanism, Object parameters,
			PKCS11Object key) throws PKCS11Exception;
	public abstract int encrypt(byte[] data, int dataOffset, int dataLen,
			byte[] encryptedData, int encryptedOffset) throws PKCS11Exception;
	public abstract int encryptUpdate(byte[] part, int partOffset, int partLen,
			byte[] encryptedPart, int encryptedOffset) throws PKCS11Exception;
	public abstract int encryptFinal(byte[] lastPart, int lastPartOffset)
			throws PKCS11Exception;
	public abstract void decryptInit(int mechanism, Object parameters,
			PKCS11Object key) throws PKCS11Exception;
	public abstract int decrypt(byte[] encryptedData, int encryptedOffset,
			int encryptedLen, byte[] data, int dataOffset)
			throws PKCS11Exception;
	public abstract int decryptUpdate(byte[] encryptedPart, int partOffset,
			int partLen, byte[] part, int partOutOffset) throws PKCS11Exception;
	public abstract int decryptFinal(byte[] lastPart, int lastPartOffset)
			throws PKCS11Exception;
	public abstract void digestInit(int mechanism, Object parameters)
			throws PKCS11Exception;
	public abstract int digest(byte[] data, int dataOffset, int dataLen,
			byte[] digest, int digestOffset) throws PKCS11Exception;
	public abstract void digestUpdate(byte[] part, int partOffset, int partLen)
			throws PKCS11Exception;
	public abstract void digestKey(PKCS11Object key) throws PKCS11Exception;
	public abstract int digestFinal(byte[] digest, int digestOffset)
			throws PKCS11Exception;
	public abstract void signInit(int mechanism, Object parameters,
			PKCS11Object key) throws PKCS11Exception;
	public abstract int sign(byte[] data, int dataOffset, int dataLen,
			byte[] signature, int signatureOffset) throws PKCS11Exception;
	public abstract void signUpdate(byte[] part, int partOffset, int partLen)
			throws PKCS11Exception;
	public abstract int signFinal(byte[] signature, int signatureOffset)
			throws PKCS11Exception;
	public abstract void signRecoverInit(int mechanism, Object parameters,
			PKCS11Object key) throws PKCS11Exception;
	public abstract int signRecover(byte[] data, int dataOffset, int dataLen,
			byte[] signature, int signatureOffset) throws PKCS11Exception;
	public abstract void verifyInit(int mechanism, Object parameters,
			PKCS11Object key) throws PKCS11Exception;
	/**
	 * Unlike the producing calls, verification takes the signature as input, so its length is
	 * passed explicitly and the outcome comes back as a boolean rather than an int.
	 */
	public abstract boolean verify(byte[] data, int dataOffset, int dataLen,
			byte[] signature, int signatureOffset, int signatureLen)
			throws PKCS11Exception;
	public abstract void verifyUpdate(byte[] part, int partOffset, int partLen)
			throws PKCS11Exception;
	public abstract boolean verifyFinal(byte[] signature, int signatureOffset,
			int signatureLen) throws PKCS11Exception;
	public abstract void verifyRecoverInit(int mechanism, Object parameters,
			PKCS11Object key) throws PKCS11Exception;
	public abstract int verifyRecover(byte[] signature, int signatureOffset,
			int signatureLen, byte[] data, int dataOffset)
			throws PKCS11Exception;
	/**
	 * The four dual-function updates drive two operations at once over the same data, so both
	 * matching Init calls must have been made first.
	 */
	public abstract int digestEncryptUpdate(byte[] part, int partOffset,
			int partLen, byte[] encryptedPart, int encryptedOffset)
			throws PKCS11Exception;
	public abstract int decryptDigestUpdate(byte[] encryptedPart,
			int partOffset, int partLen, byte[] part, int partOutOffset)
			throws PKCS11Exception;
	public abstract int signEncryptUpdate(byte[] part, int partOffset,
			int partLen, byte[] encryptedPart, int encryptedOffset)
			throws PKCS11Exception;
	public abstract int decryptVerifyUpdate(byte[] encryptedPart,
			int partOffset, int partLen, byte[] part, int partOutOffset)
			throws PKCS11Exception;

	public abstract PKCS11Object generateKey(int mechanism, Object parameters,
			int[] attrTypes, Object[] attrVals) throws PKCS11Exception;

	/**
	 * Takes separate attribute arrays for the public and the private key template, each pair
	 * parallel by index, and returns the generated objects as an array.
	 */
	public abstract PKCS11Object[] generateKeyPair(int mechanism,
			Object parameters, int[] publicAttrTypes, Object[] publicAttrVals,
			int[] privateAttrTypes, Object[] privateAttrVals)
			throws PKCS11Exception;

	public abstract int wrapKey(int mechanism, Object parameters,
			PKCS11Object wrappingKey, PKCS11Object key, byte[] wrappedKey,
			int wrappedKeyOffset) throws PKCS11Exception;

	public abstract PKCS11Object unwrapKey(int mechanism, Object parameters,
			PKCS11Object unwrappingKey, byte[] wrappedKey,
			int wrappedKeyOffset, int wrappedKeyLen, int[] attrTypes,
			Object[] attrVals) throws PKCS11Exception;

	public abstract PKCS11Object deriveKey(int mechanism, Object parameters,
			PKCS11Object baseKey, int[] attrTypes, Object[] attrVals)
			throws PKCS11Exception;

	public abstract void seedRandom(byte[] seed, int seedOffset, int seedLen)
			throws PKCS11Exception;
	public abstract void generateRandom(byte[] data, int offset, int length)
			throws PKCS11Exception;
	public abstract boolean getFunctionStatus() throws PKCS11Exception;
	public abstract void cancelFunction() throws PKCS11Exception;
	public abstract PKCS11Object createObject(int[] attrTypes, Object[] attrVals)
			throws PKCS11Exception;

	/**
	 * Object search is a three-step sequence: findObjectsInit sets the matching template,
	 * findObject is called repeatedly to step through matches, and findObjectsFinal ends the
	 * search before another can start.
	 */
	public abstract void findObjectsInit(int[] attrTypes, Object[] attrVals)
			throws PKCS11Exception;
	public abstract PKCS11Object findObject() throws PKCS11Exception;
	public abstract void findObjectsFinal() throws PKCS11Exception;
}
