package alvitor.repository;

import alvitor.smartcard.SmartCardObject;

/** Für unerwartete Auswahl einer Smartcard wärhend der Laufzeit **/

public interface SmartcardKeyCallback {

    /**
     * Wird versucht auf eine nicht-freie Smartcard zuzugreifen so wird diese Funktion
     * ausgeführt, welch 1. Die Fehlschlag erkennt(SmartCardObject==NULL). 2. Ein
     * von <a href="SmartCardObject.html" TARGET=display>SmartCardObject</a> erbendes Objekt zurückliefert.
     * Wenn das SmartCardObject==Null ist, so wird davon ausgegangen, dass die Rückgabe fehlgeschlagen war.*/
    SmartCardObject invalidKeyCallback(String fullName, byte[] keyID);

}
