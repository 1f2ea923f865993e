package com.jaldefen.interfaces;

public interface IntPassword {
    public boolean init();

    /**
     * ritorna la password
     */
    public String getPassword();

    /**
     * segnala ad un component di password che e' stato errore OCCUR
     *
     */
    public void passwordError();

    /**
     * Effettua il signout e chiude tutti gli oggetti aperti dall' interfaccia.
     */
    public boolean destroy();
}
