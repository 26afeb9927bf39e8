/*
 * Manual check of the file-backed personal storage. It builds a context from the same fixed
 * application name and user ID that TestJetty uses. It reads the "sample" configuration parameter,
 * sets it to "value", then reads it again, printing both reads so the change is visible.
 */
package unnamed;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.storage.impl.DictionaryFilePersonalStorageFacade;

/**
 * Helper testing functionality
 *
 */
public class TestStorageClasses {

	public static void main(String[] args) throws Exception {
		String uniqueUserId = "D810523C2D2C3335577F76A8CC3A1CFD";
		String applicationName = "PZOMBIE";

		// create context
		CommunicationsContext context = new CommunicationsContext(applicationName, uniqueUserId); 
		
		DictionaryFilePersonalStorageFacade facade = new DictionaryFilePersonalStorageFacade(context);
		System.out.println(facade.getConfigurationParameter("sample"));
		facade.setConfigurationParameter("sample", "value");
		System.out.println(facade.getConfigurationParameter("sample"));
	}
    
}
