package com.aldemex.communications.file;

import com.aldemex.communications.security.EncryptionCodec;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Class responsible of managing the access to the device file system. It has
 * varivous methods to simplify its use and omit the storage references in file
 * system.
 */
public class FileUtils {

	protected String folderBase;

	/**
	 * Default constructor. Requires the application root directory in file system
	 * as input parameter
	 * 
	 * @param vFolderBase
	 *          Application root directory string reference
	 */
	public FileUtils(String vFolderBase) {
		// Inits the class with the given root directory
		setFolderBase(vFolderBase);
	}

	/**
	 * Configures the values of the root directory
	 * 
	 * @param vFolderBase
	 *          New root directory reference
	 */
	public void setFolderBase(String vFolderBase) {
		folderBase = vFolderBase;
	}

	/**
	 * Returns the root directory reference
	 * 
	 * @return Returns the root directory reference
	 */
	public String getFolderBase() {
		return folderBase;
	}

	/**
	 * Not implemented; always returns an empty string.
	 */
	public String calculateFileFingerprint(String filename, String filePath) {
		return "";
	}

	/**
	 * Returns the storage absolute path for a folder. The path refers to the
	 * folder passed as input parameter and the returned path is consideres as a
	 * nexus between folderBase folder path.
	 * 
	 * @param folder
	 *          Folder name string
	 * @return Returns an string with the filename full path
	 */
	public String getFolderPath(String folder) {
		return folderBase + "/" + folder;
	}

	/**
	 * Returns the storage absolute path for a file name that is inside a given
	 * folder.
	 * 
	 * @param file
	 *          File name string
	 * @param folder
	 *          Folder string
	 * @return Returns an string with the filename full path
	 */
	public String getCompletePath(String file, String folder) {
		return folderBase + "/" + folder + "/" + file;
	}

	public void createFolder(String path) {
		File f = new File(path);
		try {
			f.mkdir();
		} catch (Exception e) {
		}
	}

	/**
	 * Creates a file with all the contents of the input byte array
	 * 
	 * @param path
	 *          File path string
	 * @param buffer
	 *          Byte array with file contents
	 * @return true when the whole buffer was written
	 */
	public boolean createFile(String path, byte[] buffer) {
		return createFile(path, buffer, 0, buffer.length);
	}

	public void createPath(String path) {
		String folderPath = getFolderPath(path);
		File f = new File(folderPath);

		if (!f.exists()) {
			System.out.println("Creando ficheros:" + folderPath);
			File f2 = f.getParentFile();
			f2.mkdirs();
		}
	}

	public boolean createFile(String path, byte[] buffer, long offset, long length) {
		try {
			String folderPath = getFolderPath(path);
			File f = new File(folderPath);
			if (!f.exists()) {
				File f2 = f.getParentFile();
				f2.mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(folderPath, false);
			fos.write(buffer, (int) offset, (int) length);
			fos.close();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void createFile(String file, String folder, byte[] buffer) {
		String path = folder + "/" + file;
		createFile(path, buffer);
	}

	/**
	 * Requests whether a file exists or not.
	 * 
	 * @param file
	 *          File name string
	 * @return Returns true or false according to file existance.
	 */
	public boolean existsFile(String file) {
		String path = getFolderPath(file);
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Requests whether a folder exists or not.
	 * 
	 * @param file
	 *          Folder name string
	 * @return Returns true or false according to folder existance.
	 */
	public boolean existsFolder(String file) {
		return existsFile(file);
	}

	public boolean renameFile(String fileOrigin, String fileDestination) {
		String pathOrig = getFolderPath(fileOrigin);
		String pathDest = getFolderPath(fileDestination);

		File f1 = new File(pathOrig);
		File f2 = new File(pathDest);

		boolean renamed = false;
		try {
			renamed = f1.renameTo(f2);
		} catch (Exception e) {
		}
		return renamed;
	}

	public boolean deleteFile(String folder) {

		String pathOrig = getFolderPath(folder);

		File f = new File(pathOrig);
		boolean deleted = false;
		try {
			deleted = f.delete();
		} catch (Exception e) {
		}
		return deleted;
	}

	/**
	 * Returns the contents of a file as a byte array.
	 * 
	 * @param folder
	 *          Folder contents string
	 * @return Byte array contents of the folder
	 */
	public byte[] getDataFileContents(String folder) {
		String pathOrig = getFolderPath(folder);

		try {
			FileInputStream fis = new FileInputStream(pathOrig);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8024];
			int length;

			while ((length = fis.read(buffer)) > 0) {
				bos.write(buffer, 0, length);
			}

			bos.close();
			fis.close();
			return bos.toByteArray();

		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		return new byte[0];
	}

	public String getStringFileContentsUTF8(String folder) {
		String pathOrig = getFolderPath(folder);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(pathOrig), "UTF-8"));
			StringBuffer buffer = new StringBuffer();

			String s = "";
			String separator = "";
			while ((s = in.readLine()) != null) {
				buffer.append(separator);
				buffer.append(s);
				separator = "\n";
			}
			in.close();
			return buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the contents of a file as a String.
	 * 
	 * @param folder
	 *          Folder contents string
	 * @return String with folder contents
	 */
	public String getStringFileContents(String folder) {
		String pathOrig = getFolderPath(folder);

		try {
			BufferedReader reader = new BufferedReader(new FileReader(pathOrig));
			StringBuilder stringBuilder = new StringBuilder();
			char[] buffer = new char[8024];
			int length;

			while ((length = reader.read(buffer)) > 0) {
				stringBuilder.append(buffer, 0, length);
			}

			reader.close();
			return stringBuilder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the names of the visible files inside a folder.
	 */
	public Vector<String> getFilesInFolder(String folder) {
		String pathOrig = getFolderPath(folder);
		Vector<String> result = new Vector<String>();

		File folderName = new File(pathOrig);

		File[] listOfFiles = folderName.listFiles();

		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile() && !listOfFiles[i].isHidden()) {
				result.add(listOfFiles[i].getName());
			}
		}
		return result;
	}

	public long getFileSize(String file) {
		String pathOrig = getFolderPath(file);
		File f = new File(pathOrig);
		return f.length();
	}

	public void cleanupStorage() {
		cleanupFile(new File(folderBase));
	}

	// Deletes the files below dir; directories themselves are kept.
	protected boolean cleanupFile(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = cleanupFile(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		} else {
			dir.delete();
		}

		return true;
	}

	public void copyFile(InputStream in, String resourceName) {

		File f2 = new File(getFolderPath(resourceName));
		File fdir = f2.getParentFile();
		if (!fdir.exists()) {
			fdir.mkdirs();
		}
		if (in != null) {
			try {
				OutputStream out = new FileOutputStream(f2, false);

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);

				}
				in.close();
				out.close();
			} catch (FileNotFoundException ex) {
				System.out.println(ex.getMessage() + " in the specified directory.");
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
	}

	public String getRandomLineInFile(String file) {
		String name = null;
		int maxScore = -1;
		Random random = new Random();
		String fName = getFolderPath(file);
		if ((new File(fName)).exists()) {
			try {
				// Open the file
				FileInputStream fstream = new FileInputStream(fName);
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in,
						"UTF8"));
				String strLine;
				// Read File Line By Line
				int line = 0;
				while ((strLine = br.readLine()) != null) {
					String item = strLine;
					if (item != null) {
						if (line == 0) {
							// Remove first UTF-8 char
							item = item.substring(1);
						}

						int score = random.nextInt(500);
						if (score > maxScore) {
							item = item.trim();
							name = item;
							maxScore = score;
						}
					}
					line++;
				}
				in.close();
			} catch (Exception e) {// Catch exception if any
				System.err.println("Error: " + e.getMessage());
			}
		}
		return name;

	}

	public int getRandomLineNumberInFile(String file) {
		int line = 0;
		int selectedLine = 0;
		double maxScore = -1;

		Random random = new Random();
		String fName = getFolderPath(file);
		if ((new File(fName)).exists()) {
			try {
				// Open the file
				FileInputStream fstream = new FileInputStream(fName);
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in,
						"UTF8"));
				String strLine;
				// Read File Line By Line
				while ((strLine = br.readLine()) != null) {
					String item = strLine;
					if (item != null) {
						if (line == 0) {
							// Remove first UTF-8 char
							item = item.substring(1);
						}
						double score = random.nextDouble();
						if (score > maxScore) {
							maxScore = score;
							selectedLine = line;
						}
					}
					line++;
				}
				in.close();
			} catch (Exception e) {// Catch exception if any
				System.err.println("Error: " + e.getMessage());
			}
		}
		return selectedLine;
	}

	public String getLineContents(String file, int lineNumber) {
		String result = "";
		int line = 0;
		String fName = getFolderPath(file);
		if ((new File(fName)).exists()) {
			try {
				// Open the file
				FileInputStream fstream = new FileInputStream(fName);
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in,
						"UTF8"));
				String strLine;
				// Read File Line By Line
				while ((strLine = br.readLine()) != null) {
					String item = strLine;
					if (item != null) {
						if (line == lineNumber) {
							result = item;
							break;
						}
					}
					line++;
				}
				in.close();
			} catch (Exception e) {// Catch exception if any
				System.err.println("Error: " + e.getMessage());
			}
		}
		return result;
	}

	public byte[] getEncodedFileContents(EncryptionCodec codec,
			String resourceName) {

		String destinationFile = resourceName;
		byte[] result = getDataFileContents(destinationFile);
		codec.decrypt(result);

		return result;
	}

	public void setEncodedFileContents(EncryptionCodec codec,
			String destinationResource, String contents) {
		byte[] bContents = contents.getBytes();
		setEncodedFileContents(codec, destinationResource, bContents);
	}

	public void setEncodedFileContents(EncryptionCodec codec,
			String destinationResource, byte[] contents) {

		String destinationFile = destinationResource;

		// We append a ".tmp" termination to the creation file in order to
		// avoid zombie files in the storage device.
		String tmpFile = destinationFile + ".tmp";

		// We encrypt the contents into a new temporal file.
		try {

			codec.encrypt(contents);
			// A failed write leaves the destination as it was.
			if (createFile(tmpFile, contents))
				renameFile(tmpFile, destinationFile);

			// We restore the original, unencrypted contents from the buffer.
			codec.decrypt(contents);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
