package alvitor.smartcard.pkcs11;

/**
 * Abstract view of one reader slot. Sessions with the token in it are opened through openSession.
 */
public abstract class PKCS11Slot
{
	protected PKCS11Slot()
	{
	}

	public abstract PKCS11 getPKCS11();
	public abstract PKCS11SlotInfo getInfo() throws PKCS11Exception;

	/**
	 * Get information about a PKCS11 token.
	 *
	 * @return						a PKCS11TokenInfo object.
	 * @throws PKCS11Exception
	 */
	public abstract PKCS11TokenInfo getTokenInfo() throws PKCS11Exception;
	/**
	 * The returned CK_MECHANISM_TYPE values are the ones accepted by getMechanismInfo.
	 */
	public abstract int[] getMechanismList() throws PKCS11Exception;

	/**
	 * Get information about a PKCS11 mechanism.
	 *
	 * @param   mechanism			the CK_MECHANISM_TYPE for which the information
	 *								is required.
	 *
	 * @return						a PKCS11MechanismInfo object.
	 *
	 * @throws PKCS11Exception
	 */
	public abstract PKCS11MechanismInfo getMechanismInfo(int mechanism) throws PKCS11Exception;
	public abstract void initToken(String pin, String label)
			throws PKCS11Exception;

	/**
	 * Open a new session with a PKCS11 slot.
	 *
	 * @param   flags				the CK_SESSION_INFO_* flags.
	 * @param   callback			the object to be called to notify application events.
	 * @param   app					an application value that will be passed to the
	 *								callback.
	 *
	 * @return PKCS11Session		a PKCS11Session object.
	 * @throws PKCS11Exception
	 */
	public abstract PKCS11Session openSession(int flags,
			PKCS11Notifyable callback, Object app) throws PKCS11Exception;
	/**
	 * Under PKCS#11 this closes every session the application holds with this slot's token.
	 * Sessions returned earlier by openSession then cannot be used.
	 */
	public abstract void closeAllSessions() throws PKCS11Exception;
}
