/*
 * Finds PKCS#12 repository files in one directory and creates a Pkcs12Repository for a chosen
 * file. refreshRepositories builds the list of file names by filtering the directory by name
 * suffix and caches it in repositories. setReaderFeatures replaces the directory and suffixes and
 * rebuilds the list; the two getters rebuild it only while it is null. Every repository created
 * gets the reader's single RepositoryProperties object.
 */
package alvitor.repository;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 Diese Klasse ermöglicht einen Zugriff auf ein File System (Unterverzeichnis) in
 dem PKCS#12-Repositories (PKCS12Repository) verwaltet werden. Standardmäßig ist das
 Unterverzeichnis "./". Ein Benutzer kann Verzeichnis und Dateiendungen
 über setReaderFeatures festlegen. Die Klasse
 "kennt" alle PKCS#12-Repositories, die als Endung .p12 oder .pfx haben.
 */

public class Pkcs12RepositoryReader implements RepositoryReader {

  /**
   * Passed to each Pkcs12Repository that getInstance creates; the constructors set it only after
   * the first refresh, which does not need it.
   */
  private RepositoryProperties properties = null;
  /**
   * Suffixes separated by semicolons; endsWith matching is case-sensitive, so a file named KEY.P12
   * is not listed.
   */
  private String extensions       = ".p12;.pfx";
  private String directory        = "./";
  /**
   * Null when File.list cannot read the directory, for example because it does not exist.
   */
  private String[] repositories   = null;
  private String separator        = System.getProperty("file.separator");
  private String osName           = System.getProperty("os.name");

  public Pkcs12RepositoryReader(RepositoryProperties rep)
                        throws RepositoryException, IOException {
     super();
     refreshRepositories();
     this.properties = rep;
  }

  public Pkcs12RepositoryReader(InputStream repProperties)
                        throws RepositoryException, IOException {
     super();
     refreshRepositories();
     this.properties = new RepositoryProperties();
     properties.load(repProperties);
  }

  public String getInfo() {
    return ("File System, O.S.: " + osName +
            " dir: " + directory +
            " extensions: " + extensions );
  }

  public String getSeparator() {
    return separator;
  }
  public String getOs() {
    return osName;
  }
  public void setReaderFeatures( String directory,
                                 String extensions ) {
    this.directory = directory;
    this.extensions = extensions;
    refreshRepositories();
  }
  /**
   * Returns the cached array itself, not a copy, and it can still be null after the refresh if the
   * directory cannot be listed.
   */
  public String[] getAvaiableRepositorys() {
    if (repositories!=null) {
      return repositories;
    } else {
      refreshRepositories();
      return repositories;
    }
  }

  public int getRepositorysNumber() {
      if (repositories!=null) {
          return repositories.length;
      } else {
          refreshRepositories();

          if(repositories!=null)
              return repositories.length;
          else
              return 0;
      }
  }

  public Repository getInstance(String repName)
                        throws RepositoryException{
    // The file need not exist yet; the repository only keeps the path, and its open or openNew
    // checks whether the file exists.
    return new Pkcs12Repository(properties, new File(directory, repName).getPath());
  }

  /**
   * The index refers to the list from the last refresh, so files added or removed since then are
   * not seen until setReaderFeatures runs.
   */
  public Repository getInstance(int index)
                        throws RepositoryException{
    return new Pkcs12Repository(properties, new File(directory, repositories[index]).getPath());
  }

  public Object getReader() {
    return null;
  }

  private void refreshRepositories() {
     repositories = new File(directory).list( new FilenameFilter() {
          public boolean accept(File dir, String name) {

            // The tokenizer starts with whitespace delimiters, but nextToken(";") switches them to
            // the semicolon: for ".p12;.pfx" the tokens are ".p12" and then ".pfx", so "key.pfx"
            // matches on the second pass.
            StringTokenizer st = new StringTokenizer(extensions);

            while(st.hasMoreTokens()) {
                if(name.endsWith(st.nextToken(";")))
                    return true;
            }

            return false;
          }
        });
  }

}
