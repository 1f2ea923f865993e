package alvitor.smartcard.pkcs11;

/**
 * An application callback to be called during long PKCS#11 function invocation,
 * or when the state of a token in a smart card reader changes.
 */
public interface PKCS11Notifyable
{
	/**
	 * Notification: cancel the current query of smart card insertion status.
	 */
	public static final int SURRENDER = 0;
	
	/**
	 * Notification: the current function completed successfully.
	 */
	public static final int COMPLETE = 1;
	
	/**
	 * Notification: an error with respect to the smart card device occurred.
	 */
	public static final int DEVICE_REMOVED = 2;
	
	/**
	 * Notification: a smart card was inserted.
	 */
	public static final int TOKEN_INSERTION = 3;
	
	/**
	 * Notify the application.
	 *
	 * @param   session		the PKCS#11 Session that is being affected, or
	 *						<code>null</code> if no session was supplied.
	 * @param   type		the type of message - a CK_NOTIFY_* message value.
	 * @param   app			a value that was passed to the
	 *						<code>C_OpenSession()</code> when the session was
	 *						opened.
	 */
	public void notify(PKCS11Session session, int type, Object app);
}
