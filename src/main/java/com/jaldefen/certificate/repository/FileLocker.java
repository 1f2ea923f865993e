package com.jaldefen.certificate.repository;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Questa classe funge da semaforo per la lettura/scrittura dei file.
 */
public class FileLocker {

    private String path;
    private String lockPath;

    /**
     * Costruttore.
     * @param path il path del file che si vuol bloccare
     */
    public FileLocker(String path) {
        this.path = path;
        lockPath = path+".lock";
    }

    /**
     * Cerca di lockare il file associato a questo oggetto
     * @param tries numero di tentativi di lockre il file
     * @return <code>true</code> se ha lockato il file con successo,
     * <br><code>false</code> altrimenti
     */
    public boolean lock(int tries) {
        // se il file principale non esiste allora non esiste neanche il suo
        // lock file
        if (! (new File(path)).exists()) return false;
        File f = new File(lockPath);
        int t;
        // cerco di crearmi il file di lock
        for (t=0; ; t++) {
            try {
                if (t >= tries || f.createNewFile()) break;
                try{Thread.sleep(1000);} catch(java.lang.InterruptedException e) {}
            } catch (IOException e) {}
        }
        // nessun tentativo riuscito: il file e' lockato da altri
        if (t >= tries) return false;
        // lock ottenuto all'ultimo tentativo: ricreo il file di lock
        if (t == tries-1) {
            unlock();
            try{f.createNewFile();} catch(IOException e) {}
        }

        f.deleteOnExit();
        // cerco di scriverci dentro qualcosa
        try {
            FileWriter w = new FileWriter(f);
            w.write(path+" lock file\n"+(new Date()).toString());
            w.close();
        } catch (Exception e) {
            // se non riesco a scriverci dentro unlockro il file e
            // continuero' come se non avessi mai fatto la lock
            unlock();
            return false;
        }
        return true;
    }


    /**
     * Cerca di lockare il file associato a questo oggetto. Si blocca finche' non riesce a lockare il file
     * @return <code>true</code> se ha lockato il file con successo,
     * <br><code>false</code> altrimenti
     */
    public boolean lock() {
        // cerco di crearmi il file di lock
        File f = new File(lockPath);
        try {
            while (!f.createNewFile());
            f.deleteOnExit();
        } catch (IOException e) {return false;}

        // cerco di scriverci dentro qualcosa
        try {
            FileWriter w = new FileWriter(f);
            w.write(path+" lock file\n"+(new Date()).toString());
            w.close();
        } catch (Exception e) {
            // se non riesco a scriverci dentro unlockro il file e
            // continuero' come se non avessi mai fatto la lock
            unlock();
            return false;
        }
        return true;
    }

    /**
     * Elimina il file di lock associato a questo oggetto
     * @return  <code>true</code> se ha tolto il lock con successo,
     * <br><code>false</code> altrimenti
     */
    public boolean unlock() {
        File f = new File(lockPath);
        if (!f.exists()) return true;
        if (f.delete()) return true;
        else            return false;
    }
}
