/*
 * Exposes the slots of a PKCS#11 library as named repositories. Either constructor reads the
 * library name from repository properties, opens a SmartCardReader on it and builds the slot name
 * list. Callers then list the names, pick one, and getInstance wraps that slot's SmartCard, with
 * the same properties, in a SmartcardRepository. PKCS11 failures during setup become
 * RepositoryException, while the listing methods fall back to null or 0.
 */
package alvitor.repository;

import alvitor.smartcard.SmartCard;
import alvitor.smartcard.SmartCardReader;
import alvitor.smartcard.pkcs11.PKCS11Exception;

import java.io.IOException;
import java.io.InputStream;

public class SmartcardRepositoryReader implements RepositoryReader
{
	/**
	 * Cached names built by loadSlotNames; index i holds "Slot i", so a name's position is the
	 * slot number that getInstance(int) receives.
	 */
	String[] repositoryNames;
	private SmartCardReader reader = null;
	private RepositoryProperties properties = null;


	public SmartcardRepositoryReader(RepositoryProperties props) throws RepositoryException, IOException
	{
		properties = props;
		String libName = props.getProperty( RepositoryProperties.SMARTCARD_DLL_P );
		// A missing or empty library name is rejected before any native library is opened.
		if( libName == null || libName.length() == 0 )
			throw new RepositoryException("No Cryptoki specified");

		try
		{
			reader = new SmartCardReader( libName );
			loadSlotNames();
		}
		catch(PKCS11Exception e)
		{
			// The PKCS11 cause is dropped; the caller sees only this fixed message.
			throw new RepositoryException("Error inizializing Cryptoki");
		}
	}


	public SmartcardRepositoryReader( InputStream propsIn ) throws RepositoryException, IOException
	{
		properties = new RepositoryProperties();
		// The properties come from the stream; the checks that follow match the other constructor.
		properties.load( propsIn );

		String libName = properties.getProperty( RepositoryProperties.SMARTCARD_DLL_P );
		if( libName == null || libName.length() == 0 )
			throw new RepositoryException("No Cryptoki specified");

		try
		{
			reader = new SmartCardReader( libName );
			loadSlotNames();
		}
		catch(PKCS11Exception e)
		{
			throw new RepositoryException("Error inizializing Cryptoki");
		}
	}

	public String getInfo()
	{
		String desc = "";
		// A library failure yields an empty description rather than an exception.
		try{ desc = reader.getLibraryDescription(); } catch(PKCS11Exception e) {}
		return desc;
	}


	public String[] getAvaiableRepositorys()
	{
		// The names are loaded again if the cache is unset; a PKCS11 failure yields null here and
		// 0 in getRepositorysNumber.
		if( repositoryNames != null )
			return repositoryNames;
		else
			try{ loadSlotNames(); return repositoryNames; }
			catch( PKCS11Exception e ){ return null; }
	}


	public int getRepositorysNumber()
	{
		if( repositoryNames != null )
			return repositoryNames.length;
		else
			try{ loadSlotNames(); return repositoryNames.length; }
			catch( PKCS11Exception e ){ return 0; }
	}


	// Names each available slot "Slot <index>"
	private void loadSlotNames() throws PKCS11Exception
	{
		int nSlots = reader.getSlots();
		repositoryNames = new String[nSlots];

		for(int i=0; i<nSlots; i++)
			repositoryNames[i] = "Slot " + i;
	}




	public Repository getInstance( String name ) throws RepositoryException
	{
		// Linear search by exact name; an unknown name returns null instead of throwing. Example:
		// "Slot 2" matches index 2 and opens slot 2.
		for( int i=0; i<repositoryNames.length; i++ )
		{
			if( repositoryNames[i].equals(name) )
				return getInstance(i);
		}

		return null;
	}


	public Repository getInstance( int num ) throws RepositoryException
	{
		try
		{
			SmartCard sc = reader.getSmartCard(num);
			return new SmartcardRepository( properties, sc );
		}
		catch( PKCS11Exception e )
		{
			throw new RepositoryException(e.getMessage());
		}
	}


	public Object getReader()
	{
		return reader;
	}


}
