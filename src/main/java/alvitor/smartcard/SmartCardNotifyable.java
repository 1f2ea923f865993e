package alvitor.smartcard;

import alvitor.smartcard.pkcs11.PKCS11Notifyable;
import alvitor.smartcard.pkcs11.PKCS11Session;

/**
 * This is the class that implements an Asyncronus method notification.
 * It supply a method notify( ... Object obj ), the notify method will 
 * be called every times that a Smart Card Event occours.
 * <br>
 * This is the class that implements PKCS11Notifyable Interface<br>
 * public abstract class SmartCardNotifyable implements <b>PKCS11Notifyable</b><br>
 * <br>
 * Abstract but with no abstract method. Because the constructor is package-private, only
 * classes in this package can extend it.
 * @see alvitor.smartcard.pkcs11.PKCS11Notifyable
 */
public abstract class SmartCardNotifyable implements PKCS11Notifyable {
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

	/** 
	 * The constructor. This constructor do nothing.
	 */
	SmartCardNotifyable() {
	}

	/**
	 * Notify method.<br>
	 * This method is called every times a Card event occours.<br>
	 * It receives the session causing this event, a type event 
	 * identificator and an object.
	 */
	public void notify(PKCS11Session session, int type, Object obj ) {
		// The default handler ignores session, type and obj and only prints a fixed line to
		// standard output. Subclasses override it to act on events.
		System.out.println("Evento smart card");
	}

}
