package alvitor.smartcard;

import alvitor.smartcard.pkcs11.PKCS11Session;

/**
 * This is the class that implements an Asyncronus method notification.
 * It supply a method notify( ... Object obj ), the notify method will 
 * be called every times that a Smart Card Event occours.
 * <br>
 * This is the class that extend SmartCardNotifyable Class<br>
 * public  class SmartCardNotify extends <b>SmartCardNotifyable</b><br>
 * <br>
 * notify in this class has an empty body, so events are dropped silently instead of printed as
 * in the base class.
 * @see alvitor.smartcard.SmartCardNotifyable
 */
public class SmartCardNotify extends SmartCardNotifyable {
	private static final	String classVersion="2.01.001";
	private static final	String classDate="23/01/2001";
	/**
	 * @return String
	 */
	public String getClassVersion() {
		return classVersion;
	}

	/**
	 * @return String
	 */
	public String getClassDate() {
		return classDate;
	}

	/**<br> 
	 * The constructor. This constructor do nothing.
	 */
	public SmartCardNotify() {
		// SmartCardNotifyable's constructor is package-private, so code outside this package must
		// extend this class rather than the base.
		super();
	}

	/**
	 * Notify method.<br>
	 * This method is called every times a Card event occours.<br>
	 * It receives the session causing this event, a type event 
	 * identificator and an object. This implementation does nothing.
	 */
	public void notify(PKCS11Session session, int type, Object obj ) {
	}

}
