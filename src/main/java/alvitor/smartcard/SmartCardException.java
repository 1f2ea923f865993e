package alvitor.smartcard;

/**
 * This is the class that rapresent all SmartCard Exceptions.<br>
 * This class estends java.lang.Exception<br>
 * <br>
 * <code>
 * try {<br>
 * 		// code to be tested<br>
 * }<br>
 * catch (<b>SmartCardException e</b>) {<br>
 *  	if (<b>e.getErrorNumber()</b>==SmartCardException.OK) {<br>
 * 			System.out.println(<b>e.getMessage()</b>);	<br>
 *  	}<br>
 * }<br>
 * </code><br>
 * <br>
 */
public class SmartCardException extends Exception {
	/**
	 * Each code is also the index of its text in messages, so a new code needs its message added
	 * at the same position.
	 */
	public static final int OK=0;
	
	/** Open configuration file error */
	public static final int CONFIGURATION_ERROR=1;
	
	/** Another session already opened */
	public static final int SESSION_ALREADY_OPEN=2;
	
	/** Smart Card not inserted */
	public static final int CARD_NOT_INSERTED=3;
	
	/** Certificate already exist into card */
	public static final int CERTIFICATE_ALREADY_EXIST=4;
	
	/** Key not exist into card */
	public static final int KEY_NOT_EXIST=5;
	
	/** Key in smart card is different from Key in file */
	public static final int KEY_DIFFERENT=6;
	
	/** Rilevated an memory insufficient error */
	public static final int MEMORY_ERROR=7;
	
	/** This OBJ is not exist inside Smart Card */
	public static final int OBJ_NOT_EXIST=8;
	
	/** This OBJ is duplicate inside Smart Card */
	public static final int OBJ_DUPLICATE=9;
	
	/** This feature is not implemented into this library for this smart card */
	public static final int NOT_IMPLEMENTED=10;
	
	/** Error during data decompression */
	public static final int DECOMPRESSION_ERROR=11;
	
	/** This Session is not opened */
	public static final int SESSION_NOT_OPENED=12;
	
	
	private int errorNumber;
	/**
	 * The order must follow the code constants: messages[MEMORY_ERROR] is "Memory insufficient".
	 */
	private String[] messages = {
		"Ok",
		"Configuration error",
		"Connection already open",
		"Card not inserted",
		"Certificate already exist",
		"Key not exist",
		"Key different",
		"Memory insufficient",
		"Object not exist",
		"Object duplicate",
		"Not implemented",
		"Error during data decompression",
		"Session not opened"
	};
	
	/**
	 * Package-private, so only classes in this package create these. The code is stored unchecked,
	 * and getMessage handles codes past the end of the table.
	 */
	SmartCardException(int errorNumber) {
		this.errorNumber=errorNumber;
	}

	/**
	 * Return a String with error description.<br>
	 * <br>
	 * @return String
	 */
	public String getMessage() {
		// Codes beyond the table get a generic text. For example, code 13 gives "System error :
		// error code = 13".
		if (errorNumber>=messages.length)
			return "System error : error code = "+errorNumber;
		else
			if (messages[errorNumber]==null)
				return "System error : error code not found. Error Number = "+errorNumber;
			else
				return messages[errorNumber];
	}
	
	/**
	 * Return a int that rappresent an error number of message.<br>
	 * You can use this method to switch on different<br>
	 * errors.<br>
	 * <br>
	 * Exemple :<br>
	 * <br>
	 * <code>
	 * try {<br>
	 * 		// code to be tested<br>
	 * }<br>
	 * catch (SmartCardException e) {<br>
	 *  		switch (<b>e.getErrorNumber()</b>) {<br>
	 *  			case <b>OK</b> :<br>
	 *  				break;<br>
	 *  			case <b>MEMORY_ERROR</b> :<br>
	 *  				System.out.println(<b>e.getMessage()</b>);<br>
	 *  				break;<br>
	 * 				default :<br>
	 * 					System.out.println(<b>e.getMessage()</b>);<br>
	 * 					break;<br>
	 * 		}<br>
	 * }<br>
	 * </code><br>
	 * <br>
	 * @return int
	 */
	public int getErrorNumber() {
		return errorNumber;
	}

}
