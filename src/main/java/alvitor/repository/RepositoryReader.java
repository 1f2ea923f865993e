package alvitor.repository;

/**
 Diese Schnittstelle ermöglicht einen Zugriff auf unterschiedliche
 Repositories. Beispielsweise insbesondere auf Repositories, die auf Files
 oder SmartCards basieren. Daneben ist aber die Implementierung beliebiger
 weiterer Repositories denkbar.
 */

public interface RepositoryReader {

  String getInfo();
  String[] getAvaiableRepositorys();
  int getRepositorysNumber();
  Repository getInstance(String repName) throws RepositoryException;
  Repository getInstance(int index) throws RepositoryException;

  /**
   * Liefert den Basis-Leser auf dem das RepositoryReader - Objekt aufsetzt.
   * @return Object der Basis-Leser (Reader-Objekt)
   */
  Object getReader();

}
