package fennorex.thesis.uantwerp.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import fennorex.thesis.uantwerp.model.AtomicDEVS;
import fennorex.thesis.uantwerp.model.Component;
import fennorex.thesis.uantwerp.model.CoupledDEVS;
import fennorex.thesis.uantwerp.model.Message;
import fennorex.thesis.uantwerp.model.Settings;

/**
 * Builds model components from a zipped library archive.
 */
public class LibraryGetter
{
	
	public static void main(String[] args) throws Exception
	{
		URL url = new URL("file:///C:/Users/user/Google%20Drive/School_15-16/MasterThesis/Programming/PyPDEVS_Compiler/files/Root.cdevs");
		if (args.length > 0)
			url = new URL(args[0]);
		BufferedReader in = new BufferedReader(
				new InputStreamReader(url.openStream()));

		String inputLine;
		while ((inputLine = in.readLine()) != null)
		{
			System.out.println(inputLine);
		}
		
		in.close();
	}

	public static ArrayList<Component> getComponents(File file)
	{
		return unZip(file);
	}
	
	/**
	 * Returns each entry name joined to the archive's own directory with the system's separator;
	 * entries are not extracted. After an I/O error, which is logged, the names gathered so far are
	 * returned.
	 */
	public static ArrayList<String> getFileNames(File file)
	{
		ArrayList<String> filenames = new ArrayList<String>();
		ZipInputStream zis = null;
		try
		{
            //create ZipInputStream object
            zis = new ZipInputStream(new FileInputStream(file));
 
            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();
 
            while(ze!=null)
            {
                String filename = ze.getName();
                
                String path = file.getAbsolutePath();
                filenames.add(path.substring(0, path.lastIndexOf(File.separator)) + File.separator + filename);
                ze = zis.getNextEntry();
            }
        }
		catch (FileNotFoundException ex)
		{
			Logger.getLogger(LibraryGetter.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (IOException e)
		{
			Logger.getLogger(LibraryGetter.class.getName()).log(Level.SEVERE, null, e);
		}
		finally
		{
			try
			{
				if(zis != null)
					zis.close();
			}
			catch (IOException e)
			{}
		}
		
		return filenames;
	}
	
	/**
	 * Every .adevs, .cdevs and .devsmessage entry becomes a component marked library 2. The entry
	 * named as root in the .libinfo entry is then marked 1. Marking happens after the loop, so the
	 * .libinfo entry may appear anywhere in the archive. After an I/O error, which is logged, a
	 * partial list is returned.
	 */
	private static ArrayList<Component> unZip(File file)
	{
		ZipInputStream zis = null;
		ArrayList<Component> result = new ArrayList<Component>();
		
		HashMap<String, Component> map = new HashMap<String, Component>();
		try 
		{
            //create ZipInputStream object
            zis = new ZipInputStream(new FileInputStream(file));
 
            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();
 
			String root = "";
            while (ze != null)
            {
                String filename = ze.getName();
                // Reads the current entry's content; this must happen before getNextEntry moves
                // on.
                ArrayList<String> lines = Settings.readFromZipInputStream(zis);
                
                
                // Matches with contains, not suffix, so the first branch whose extension appears
                // anywhere in the name wins.
                if(filename.contains(".adevs"))
                {
					AtomicDEVS model = new AtomicDEVS(lines);
					map.put(filename, model);
					result.add(model);
					result.get(result.size()-1).setLibrary(2);
                }
                else if(filename.contains(".cdevs"))
                {
					CoupledDEVS model = new CoupledDEVS(lines);
					map.put(filename, model);
					result.add(model);
					result.get(result.size()-1).setLibrary(2);
                }
                else if(filename.contains(".devsmessage"))
                {
                	Message model = new Message(lines);
					map.put(filename, model);
					result.add(model);
					result.get(result.size()-1).setLibrary(2);
				}
                else if(filename.contains(".libinfo"))
                {
                	for(String s:lines)
                	{
                		if(s.contains("[root = "))
                		{
                			// Assumes the line starts with "[root = ". Example: "[root =
                			// Root.cdevs]" gives " Root.cdevs]" after dropping 7 characters,
                			// "Root.cdevs]" after trimming, and "Root.cdevs" once the bracket is
                			// removed.
                			root = s.substring(7).trim();
                			root = root.substring(0, root.length()-1);
                		}
                	}
                }
                ze = zis.getNextEntry();
            }
			// The key must equal the zip entry name exactly. With no .libinfo, root stays empty
			// and no component is marked 1.
			if(map.get(root) != null)
			{
				map.get(root).setLibrary(1);				
			}
        }
		catch (FileNotFoundException ex)
		{
			Logger.getLogger(LibraryGetter.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (IOException e)
		{
			Logger.getLogger(LibraryGetter.class.getName()).log(Level.SEVERE, null, e);
		}
		finally
		{
			try
			{
				if(zis != null)
					zis.close();
			}
			catch (IOException e){}
		}
		return result;
	}
}
