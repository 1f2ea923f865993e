package alvitor.crypto.server;

import iaik.utils.StreamCopier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Description: contenitore in memoria dei byte di un documento</p>
 */
public class Document {
	private static final String VERSION = "2.00.001"; /**  indica la versione del tool corrente */
	private static final String VERSION_DATE = "22 agosto 2000"; /**  indica la data di costruzione di questa versione */
	private byte[] content = null;

	public Document() {
	}

	/**
	 *
	 * @param is  stream dal quale si vanno a cercare i byte del documento
	 * @throws IOException  Problemi lettura file di Input fondamentale
	 */
	public Document(InputStream is) throws IOException {
		readFrom(is);
	}

	/**
	 *
	 * @throws IOException  Problemi lettura file di Input fondamentale
	 * @throws FileNotFoundException  File di Input fondamentale non trovato
	 * @param file File di origine per la creazione del documento
	 */
	public Document(File file) throws IOException,FileNotFoundException{
		readFrom(file);
	}


	/**
	 *
	 * @throws IOException  Problemi lettura file di Input fondamentale
	 * @throws FileNotFoundException  File di Input fondamentale non trovato
	 * @param filename nome file tramite il quale viene pescato il documento
	 */
	public Document (String filename)throws IOException,FileNotFoundException    {
		readFrom(filename);
	}

	/**
	 *
	 * @param cont  array di byte per la costruzione del documento
	 * @throws IOException  impedisce l'uso di setContent se cont=null
	 */
	public Document(byte[] cont) throws IOException  {
		setContent(cont);
	}

	/**
	 * cerca di copiare il contenuto di un documento in un altro
	 * @throws IOException  se l'operazione di copiatura fallisce
	 * @param toCopy documento da copiare
	 */
	public Document( Document toCopy )throws IOException {
		setContent( toCopy.copyContent() );
	}

	/**
	 *
	 * @return lunghezza del contenuto in BYTES
	 */
	public int getContentLenght (){
		return content.length;
	}


	/**
	 * reperisce i byte del documento da un file
	 * @param filename nome del file da leggere
	 * @throws IOException impedisce l'operazione di lettura al file
	 * @throws FileNotFoundException solleva l'ecccezione se il file non sta nel luogo selezionato
	 */
	protected void readFrom (String filename)throws IOException,  FileNotFoundException {
		if (filename==null || filename.length()==0)
			throw new IOException(Messages.missing_inputFile);
		else {

			readFrom ( new File(filename) );

		}
	}

	/**
	 * reperisce i byte del documento da un file (mediante uno stream bufferizzato)
	 * @param dataFile file da leggere
	 * @throws IOException impedisce l'operazione di lettura al file
	 * @throws FileNotFoundException solleva l'ecccezione se il file non sta nel luogo selezionato
	 */
	protected void readFrom (File dataFile)throws IOException,  FileNotFoundException  {

		if (dataFile==null)
			throw new IOException(Messages.file_input_null);
		else {
			InputStream is=new BufferedInputStream(new FileInputStream(dataFile)); //TODO verificare se serve il buffering anche qui
			readFrom(is);
		}
	}


	/**
	 * reperisce i byte dall' inputStream e setta il contenuto nel documento
	 * @param is InputStream contentente i byte del file
	 * @throws IOException  problemi durante la lettura
	 */
	protected void readFrom (InputStream is)throws IOException     {
			if (is==null)
				throw new IOException(Messages.inputStream_null);
			else {
				ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
				StreamCopier streamCopier= new StreamCopier(is,contentStream); //TODO vedo se copiare in maniera non bufferizzata
				streamCopier.copyStream();
				contentStream.close();
				setContent(contentStream.toByteArray());
		}
	}

	/**
	 * imposta il contenuto reperito
	 * @param bytes contenuto del documento
	 * @throws IOException  verifica errata su validita` contenuto passato
	 */
	protected void setContent(byte[] bytes) throws IOException    {
		if (bytes==null)
			throw new IOException ( Messages.input_null );
		content=bytes;
	}

	/**
	 * <b>attenzione</b> ogni uso di questa funzione necessita chiusura esplicita
	 * da parte dell'utente finale
	 *
	 * @return InputStream Bufferizzato del documento
	 */
	public InputStream getInputStream() {
		return new BufferedInputStream( new ByteArrayInputStream(copyContent()) );
	}

	/**
	 * @return copia del contenuto del documento
	 */
	protected byte[] copyContent() {
		byte[] copyContent = new byte[ content.length ];
		System.arraycopy( content , 0, copyContent,0, content.length );
		return copyContent;
	}

	/**
	 * Download documento
	 *
	 * @param os di destinazione
	 * @throws IOException  impedisce il trasferimento del contenuto del documento
	 */
	public void writeTo(OutputStream os)throws IOException        {
		if (os==null)
			throw new IOException(Messages.missing_outputstream);
			//TODO verificare se non serve bufferizzare lo stream di input
		StreamCopier copier= new StreamCopier(getInputStream(),os);

		copier.copyStream();
		os.close();
	}


	/**
	 * Download documento mediante stream bufferizzato
	 * @param filename nome del file di destinazione
	 * @throws IOException  impedisce il trasferimento del contenuto del documento
	 */
	public void writeTo(String filename)throws IOException     {
		if (filename==null || filename.length()==0)
			throw new IOException(Messages.missing_outputFile);
		else
			writeTo( new File(filename) );
	}

	/**
	 * Download documento mediante stream bufferizzato
	 *
	 * @param file file di destinazione, non deve esistere
	 * @throws IOException  impedisce il trasferimento del contenuto del documento
	 */
	public void writeTo(File file)throws IOException     {
		if (file==null)
			throw new IOException(Messages.missing_outputFile);
		else {
			if (file.exists())
				throw new IOException ("File exists: "+file.getName());
		    BufferedOutputStream os = new BufferedOutputStream( new FileOutputStream(file) );
		    try {
		        writeTo( os );
		        os.flush();
		    } finally {
		        os.close();
		    }
		}
	}

	public String getVersion() {
		return VERSION;
	}

	public String getDateOfVersion() {
		return VERSION_DATE;
	}

}
