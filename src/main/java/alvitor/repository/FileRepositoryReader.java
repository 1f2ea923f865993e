/*
 * Finds repository files in a directory by their name suffix and builds FileRepository objects for
 * them, each sharing this reader's properties. The matching names are listed when the reader is
 * built, cached in rep_names, and listed again by setReaderFeatures; the name and count accessors
 * list again only while the cache is null. Returned repositories are not yet opened.
 */
package alvitor.repository;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class FileRepositoryReader implements RepositoryReader {
    private RepositoryProperties rp = null;

    private String extension = ".ks";

    private String directory = "./";

    private String[] rep_names = null;

    private String separator = System.getProperty("file.separator");

    private String os = System.getProperty("os.name");

    public FileRepositoryReader(RepositoryProperties properties) throws RepositoryException, IOException {
        // The listing runs before rp is set, so it uses the default directory "./" and extension
        // ".ks".
        loadRepositoryNames();
        rp = properties;
    }

    public FileRepositoryReader(InputStream properties) throws RepositoryException, IOException {
        loadRepositoryNames();
        rp = new RepositoryProperties();
        rp.load(properties);
    }

    public String getInfo() {
        return "File System, O.S.: " + os + " dir: " + directory + " extension: " + extension;
    }

    public String getSeparator() {
        return separator;
    }

    public String getOs() {
        return os;
    }

    public void setReaderFeatures(String directory, String extension) {
        this.directory = directory;
        this.extension = extension;
        // Lists again at once so the cached names match the new directory and extension.
        loadRepositoryNames();
    }

    public String[] getAvaiableRepositorys() {
        if (rep_names != null) {
            return rep_names;
        }
        loadRepositoryNames();
        // This can still be null, because File.list returns null when the directory cannot be
        // listed.
        return rep_names;
    }

    public int getRepositorysNumber() {
        if (rep_names != null) {
            return rep_names.length;
        }
        loadRepositoryNames();
        if (rep_names != null) {
            return rep_names.length;
        }
        // Zero stands for a directory that could not be listed.
        return 0;
    }

    public Repository getInstance(String name) throws RepositoryException {
        // The name is resolved against the current directory. For example, "./" and "a.ks" give a
        // path inside that directory, and the file does not need to exist yet.
        return new FileRepository(rp, new File(directory, name).getPath());
    }

    public Repository getInstance(int index) throws RepositoryException {
        // The index refers to the last listing, so it must be below getRepositorysNumber().
        return new FileRepository(rp, new File(directory, rep_names[index]).getPath());
    }

    public Object getReader() {
        return null;
    }

    private void loadRepositoryNames() {
        File file = new File(directory);
        rep_names = file.list(new FilenameFilter() {
            public boolean accept(File directory, String name) {
                // The suffix match is case-sensitive.
                if (name.endsWith(extension)) {
                    return true;
                }
                return false;
            }
        });
    }
}
