package com.aldemex.communications.database;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.lang.ASTElement;
import com.aldemex.communications.lang.MicroLangEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * class that handles the database
 */
public class DatabaseManager {
	
	/** metadata para la base de datos */
	protected final String __METADATA_DB = "db/metadata.db";
	/** metadata de las tablas de la base de datos */
	public Hashtable<String,TableDefinition> dictionary;
	/** facade de la aplicacion */
	protected ConnectivityFacade _facade;
	/** entorno de micro lenguajes */
	protected MicroLangEnvironment env; 
	
	/** modo de trace */
	public boolean debug = false;
	 
	 
	/** 
	 * constructor de la clase DatabaseManager
	 * @param facade facade de la aplicacion  
	 */
	public DatabaseManager(ConnectivityFacade facade) {
		_facade = facade;
		env = new MicroLangEnvironment(facade.getContext());
		// dictionary stays null until loadMetadata runs, so this must finish before any table
		// method is called.
		loadMetadata();
	}
	 
	/**
	 * crea una tabla en la base de datos
	 * @param name es el nombre de la tabla
	 * @param fields son los nombres de los campos
	 * @param types son los tipos de los campos
	 */
	public void createTable(String name, String[] fields, char[] types) {
		TableDefinition definition = new TableDefinition();
		definition.fields = fields;
		definition.types = types;
		// An existing name is replaced and its data file is kept, so old rows are then read with
		// the new field count.
		dictionary.put(name, definition);
		// The whole dictionary is rewritten on every create, so each temporary group table in
		// executeQuery also costs one metadata write.
		saveMetadata();
	}
	
	/**
	 * obtiene los tipos de los campos de la tabla 
	 * @param name es el nombre de la tabla
	 * @return los tipos de los campos de la tabla
	 */
	protected TableDefinition getTypes(String name) {
		return dictionary.get(name);
	}
	
	/**
	 * borra una tabla
	 * @param table es el nombre de la tabla
	 */
	public void dropTable(String table) {
		// The data file goes first, then the entry, and the shrunken dictionary is persisted.
		_facade.getContext().getFileUtils().deleteFile(getTableFileName(table));
		dictionary.remove(table);
		saveMetadata();
	}
	
	/**
	 * inserta un registro en una tabla
	 * @param table es el nombre de la tabla
	 * @param record es el registro a insertar
	 */
	public void insertRecord(String table, int[] record) {
		// A table file is a plain run of 4-byte big-endian ints with no header; a 3-field table
		// uses 12 bytes per record.
		String file = _facade.getContext().getFileUtils().getFolderPath(getTableFileName(table));
		try {
			FileOutputStream fos = new FileOutputStream(file, true);
			DataOutputStream dos = new DataOutputStream(fos);
			if(!_facade.getContext().getFileUtils().existsFile(file)) {
				File target = new File(file);
				File parent = target.getParentFile(); 
				parent.mkdirs(); 									
			} 
			  
			// The caller must pass exactly types.length values, because readers split the file by
			// that count.
			for(int i=0; i<record.length; i++)
				dos.writeInt(record[i]);
			   
			dos.flush(); 
			fos.flush();
			fos.close();
		} 
		catch(Exception e) { 
			e.printStackTrace();
		}
	}
	

	/**
	 * borra todos los datos de una tabla
	 * @param table es el nombre de la tabla
	 */
	public void deleteTable(String table) {
		String file = _facade.getContext().getFileUtils().getFolderPath(getTableFileName(table));
		try {
			// Opening without append truncates the file to zero length; the definition stays in
			// the dictionary.
			FileOutputStream fos = new FileOutputStream(file, false); 
			fos.flush();
			fos.close();
		} 
		catch(Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * inserta un conjunto de registros a una tabla
	 * @param table es el nombre de la tabla
	 * @param recordSet es el registro a insertar
	 */
	public void insertRecordSet(String table, ArrayList<int[]> recordSet) {
		String file = _facade.getContext().getFileUtils().getFolderPath(getTableFileName(table));
		try {
			FileOutputStream fos = new FileOutputStream(file, true);
			DataOutputStream dos = new DataOutputStream(fos);
			if(!_facade.getContext().getFileUtils().existsFile(file)) {
				File target = new File(file);
				File parent = target.getParentFile(); 
				parent.mkdirs(); 									
			} 
			  
			// Each record must hold types.length values, as in insertRecord.
			for(int[] rec: recordSet)
				for(int i=0; i<rec.length; i++)
					dos.writeInt(rec[i]);
			   
			dos.flush();
			dos.close();
			fos.flush();
			fos.close();
		} 
		catch(Exception e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * obtiene un conjunto de registros de una tabla
	 * @param table es el nombre de la tabla
	 * @return el conjunto de registros de una tabla
	 */
	public ArrayList<int[]> getRecords(String table) {
		ArrayList<int[]> result = new ArrayList<int[]>();
		String file = _facade.getContext().getFileUtils().getFolderPath(getTableFileName(table));
		Object existing = dictionary.get(table);
		try {			
			// An unknown table yields an empty list even if a file exists.
			if(existing != null) {
				TableDefinition definition = dictionary.get(table);
				FileInputStream fis = new FileInputStream(file);
				DataInputStream dis = new DataInputStream(fis);

				// A trailing partial record makes readInt throw; the exception is caught and the
				// rows read so far are returned.
				while(dis.available() > 0) {
					int[] row = new int[definition.types.length];
					for(int i=0; i<definition.types.length; i++)
						row[i] = dis.readInt();
					result.add(row);
				}
				dis.close();
				fis.close();
			}				
		}
		catch(Exception e) { 
			e.printStackTrace();
		}
		return result;
	}
	 
	
	/**
	 * ejecuta una consulta recibida como string
	 * @param query es la consulta en SQL 
	 */
	public ArrayList<int[]> executeQuery(String query) {
		
		if(debug)
			System.err.println(query);
		
		// Group tables are named from this prefix plus the group key, e.g. "tmp_<millis>_3_7".
		String tmpTable = "tmp_" + System.currentTimeMillis();
		ArrayList<String> tmpTables = null;
		
		String[] tmpFields = null;
		char tmpType[] = null;
			
		ArrayList<int[]> result = new ArrayList<int[]>();		
		QueryDefinition qDefinition = parse(query);	
		// A failed parse, an unknown table or a missing data file all give an empty result.
		if(qDefinition == null)
			return result;		
		String file = _facade.getContext().getFileUtils().getFolderPath(getTableFileName(qDefinition.table)); 
		Object existing = dictionary.get(qDefinition.table);		
		if(existing == null || !(new File(file).exists())) 
			return result;
		
		/** obtiene la tabla para hacer el processado del query */
		try {
			TableDefinition definition = dictionary.get(qDefinition.table);
			FileInputStream fis = new FileInputStream(file);
			DataInputStream dis = new DataInputStream(fis);
			
			while(dis.available() > 0) {
				 
				int[] row = new int[definition.types.length];
				for(int i=0; i<definition.types.length; i++)
					row[i] = dis.readInt();
				 
				boolean condition = true;
				/** evalua la condicion del where */
				if(qDefinition.whereCondition != null) {					 
					// Each column is bound as a runtime variable under its field name before the
					// where program runs.
					for(int i=0; i<definition.fields.length; i++)
						env.setRuntimeVariable(definition.fields[i], row[i]);
					Object r = env.executeProgram(qDefinition.whereCondition);
					// A null or non-Boolean result leaves condition true, so the row is kept.
					if(r != null && r instanceof Boolean)
						condition = ((Boolean)r).booleanValue();
				}
				
				if(condition) {		
						
					/** si se requieren todos los campos */
					if(qDefinition.fieldMapping == null) {						
						result.add(row);
					}
					else {
						int[] nRow = new int[qDefinition.fieldMapping.length];
						/** aplica el mapping de los campos */
						for(int i=0; i<qDefinition.fieldMapping.length; i++) {
							// A -1 mapping produces a 0 in that output column.
							if(qDefinition.fieldMapping[i] == -1) {
								nRow[i] = 0;
							}
							else {
								nRow[i] = row[qDefinition.fieldMapping[i]];
							}
						}
						
						/** hace agrupamiento de registros si hay un group by */
						if(qDefinition.groupBy != null &&
						  qDefinition.groupBy.length > 0) {
							// The key joins group column values with '_', so values 3 and 7 give
							// "3_7".
							StringBuffer keyBuffer = new StringBuffer();
							for(int i=0; i<qDefinition.groupBy.length; i++) {
								if(i > 0) {
									keyBuffer.append('_');
								}
								// A negative group index adds nothing but its separator.
								if(qDefinition.groupBy[i] >= 0) {
									keyBuffer.append(row[qDefinition.groupBy[i]]);
								}
							}
							String groupTmpTable = tmpTable + "_" + keyBuffer.toString();
							TableDefinition def = dictionary.get(groupTmpTable);
							if(def == null) {
								// Names and types are built once and shared by every group table;
								// columns with a -1 mapping keep null and '\0'.
								if(tmpFields == null) {
									tmpFields = new String[qDefinition.fieldMapping.length];
									tmpType = new char[qDefinition.fieldMapping.length];
									for(int i=0; i<qDefinition.fieldMapping.length; i++) {
										if(qDefinition.fieldMapping[i] >= 0) {
											tmpFields[i] = definition.fields[qDefinition.fieldMapping[i]];
											tmpType[i] = definition.types[qDefinition.fieldMapping[i]];
										}	
									}
								}
								createTable(groupTmpTable, tmpFields, tmpType);
								if(tmpTables == null) {
									tmpTables = new ArrayList<String>();
								}
								tmpTables.add(groupTmpTable);						
							}
							// Projected rows, not full rows, are stored per group, so aggregation
							// works by output column.
							insertRecord(groupTmpTable, nRow);
						}
						else {
							result.add(nRow);
						}
					}
				}
			}
			dis.close();
			fis.close();
		}
		catch(Exception e) {
			// Groups collected before a read error are still aggregated below.
			e.printStackTrace();
		}
		
		/** procesa agrupamiento de registros temporal */
		if(qDefinition.groupBy != null && 
				qDefinition.groupBy.length > 0 &&
				tmpTables != null) {

			for(String table: tmpTables) {			
				// Groups come out in the order their key first appeared.
				ArrayList<int[]> tmpBuffer = getRecords(table);
				int[] nRow = new int[qDefinition.fieldMapping.length];
				for(int i=0; i<qDefinition.fieldMapping.length; i++) {
					nRow[i] = 0;
				}
				
				/** realiza los calculos necesarios */
				int count = 0;
				for(int[] record: tmpBuffer) {
					for(int i=0; i<qDefinition.fieldMapping.length; i++) {
						// A column without an operation keeps the value from the group's first
						// row.
						if(qDefinition.operationsGroupBy[i] == null) {
							/** sin operacion */
							if(count == 0)
								nRow[i] = record[i];								
						}
						else if("MAX".equals(qDefinition.operationsGroupBy[i])) {
							// The first row always seeds MAX and MIN, so a 0 start value never
							// wins.
							if(count == 0 || nRow[i] < record[i])
								nRow[i] = record[i];	
						}
						else if("SUM".equals(qDefinition.operationsGroupBy[i]) ||
								"AVG".equals(qDefinition.operationsGroupBy[i])) {
							// SUM and AVG add into an int starting at 0, so large sums can wrap
							// around.
							nRow[i] += record[i];	 
						}
						else if("MIN".equals(qDefinition.operationsGroupBy[i])) {
							if(count == 0 || nRow[i] > record[i])
								nRow[i] = record[i];
						}
					}
					count++;
				}
				 
				/** verifica que operaciones se deben cerrar */
				for(int i=0; i<qDefinition.fieldMapping.length; i++) {
					if(qDefinition.operationsGroupBy[i] != null) {
						if("AVG".equals(qDefinition.operationsGroupBy[i])) {
							// AVG uses integer division: a sum of 10 over 4 rows gives 2.
							if(count > 0)
								nRow[i] /= count;
						}
						else if("COUNT".equals(qDefinition.operationsGroupBy[i])) {
							// COUNT was left at 0 during the scan and is replaced by the group's
							// row count.
							if(count > 0) {
								nRow[i] = count;									
							}
						}
					}
				} 
				
				/** aplica la condicion having */
				if(qDefinition.havingCondition != null) {
					// Output columns are bound by position as variables "0", "1", ..., matching
					// how parseQuery rewrites the having text.
					for(int i=0; i<nRow.length; i++)
						env.setRuntimeVariable(String.valueOf(i), nRow[i]);
					Object r = env.executeProgram(qDefinition.havingCondition);
					// Unlike the where step, a null or non-Boolean having result drops the group.
					if(r != null && r instanceof Boolean) {
						boolean condition = ((Boolean)r).booleanValue();
						if(condition) {
							result.add(nRow);			
						}
					}
				}
				else {
					result.add(nRow);			
				}
				// Each temporary table is dropped right after use, which also removes it from the
				// persisted metadata.
				dropTable(table);
			}
			return result;
		}
		else {
			return result;	
		}		
	}
	 
	
	/** carga los metadata del manejador de la base de datos de manera persistente */
	@SuppressWarnings("unchecked")
	protected void loadMetadata() {		
		// The dictionary is stored with Java serialization as a single Hashtable.
		if(_facade.getContext().getFileUtils().existsFile(__METADATA_DB)) {
			byte[] result = _facade.getContext().getFileUtils().getDataFileContents(__METADATA_DB);
			try {
				ObjectInputStream iStream = new ObjectInputStream(new ByteArrayInputStream(result));
				dictionary = (Hashtable<String,TableDefinition>)iStream.readObject();
			}
			catch(Exception e) {
				// An unreadable metadata file leaves an empty dictionary; existing data files stay
				// on disk but are no longer known.
				e.printStackTrace();
				dictionary = new Hashtable<String,TableDefinition>();				 
			}
		} 
		else {
			dictionary = new Hashtable<String,TableDefinition>();
		}
	}
	
	
	/** salva los metadata del manejador de la base de datos de manera persistente */		
	protected  void saveMetadata() {
		try {
			// Failures here are only printed, leaving the in-memory dictionary ahead of the stored
			// one.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream obj_out = new ObjectOutputStream(bos);
			obj_out.writeObject(dictionary);
			obj_out.flush();
			obj_out.close();
			_facade.getContext().getFileUtils().createFile(__METADATA_DB, bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * parsea una cadena recibida que tiene una consulta SQL
	 * @param query es el query en formato string
	 * @return la consulta parseada en un objeto QueryDefinition
	 */
	public QueryDefinition parse(String query) {		
		QueryDefinition q = parseQuery(query);
		return q;
	}
	
	/**
	 * transforma una cadena de actualizacion en una representacion UpdateQuery
	 * @param table es el nombre de la tabla
	 * @param condition es la condicion del where
	 * @param updateCommand es la expresion a asignar
	 * @return el UpdateQuery construido a partir de las cadenas recibidas
	 */
	public UpdateQuery parseUpdateQuery(String table, String condition, String updateCommand) {
		 
		UpdateQuery q = new UpdateQuery();
		q.table = table;
		MicroLangEnvironment env = _facade.getMicroLangEnvironment(); 
		q.updateCommand = env.parse("{(" + updateCommand + ");}");
		q.whereCondition = env.parse("{(" + transformWhereCondition(condition) + ");}");		 
	 	return q;
	}
	
	/**
	 * carga una cadena que tiene un query SQL
	 * @param query es el query en formato de cadena
	 * @return el query representado en un QueryDefinition
	 */
	protected QueryDefinition parseQuery(String query) {

		/** quita los espacios de la cadena y el ; */
		if(query == null) {
			System.err.println("Error parsing query:" + query);
			return null;
		}
		else {
			// Only one trailing semicolon is removed, after trimming.
			query = query.trim();
			if(query.length() > 0 && query.charAt(query.length() - 1) == ';')
				query = query.substring(0, query.length() - 1);
		}
		
		String nQuery = query.toUpperCase(); 
		// Each keyword is the first match anywhere in an uppercased copy, so keywords may be in
		// any case.
		int selectIndex = nQuery.indexOf("SELECT");
		int fromIndex = nQuery.indexOf("FROM");
		int whereIndex = nQuery.indexOf("WHERE");
		int groupByIndex = nQuery.indexOf("GROUP BY");
		int havingIndex = nQuery.indexOf("HAVING");
		if(selectIndex < 0 || fromIndex < 0 || fromIndex < selectIndex)
			return null;
		String qSelect = null;
		String qFrom = null;
		String qWhere = null;
		String qGroupBy = null;
		String qHaving = null;
		// The select list runs from just past "SELECT " to FROM; the fixed offsets skip the
		// keyword and one following character.
		QueryDefinition q = new QueryDefinition();		
		/** obtiene el field mapping */
		qSelect = query.substring(selectIndex + 7, fromIndex).trim();

		/** obtiene el nombre de la tabla */
		if(whereIndex < 0 && groupByIndex < 0)
			qFrom = query.substring(fromIndex + 5).trim();
		else {
			// With GROUP BY but no WHERE, the table name ends where GROUP BY starts.
			if(whereIndex < 0 && groupByIndex > 0) {
				qFrom = query.substring(fromIndex + 5, groupByIndex).trim();
			}
			else {
				qFrom = query.substring(fromIndex + 5, whereIndex).trim();
			}
			if(groupByIndex < 0) {
				qWhere = query.substring(whereIndex + 5).trim();
			}
			else {			
				// HAVING is parsed only when GROUP BY is present.
				if(whereIndex > 0) {
					qWhere = query.substring(whereIndex + 5, groupByIndex).trim();
				}
				if(havingIndex > 0) {
					qGroupBy = query.substring(groupByIndex + 9, havingIndex).trim();
					qHaving = query.substring(havingIndex + 7).trim();
				}
				else {
					qGroupBy = query.substring(groupByIndex + 9).trim();
				}
			}
		}

		/** determina que campos se mapean */
		TableDefinition def = getTypes(qFrom);

		q.table = qFrom;
		// With an unknown table only q.table is set, and executeQuery later returns an empty
		// result.
		if(def != null) {
			// A null mapping means every column, in stored order.
			if("*".equals(qSelect))
				q.fieldMapping = null;
			else {
				/** verifica por Group By */
				String[] components = qSelect.split(",");
				q.operationsGroupBy = new String[components.length];
				q.fieldMapping = new int[components.length];
				for(int i=0; i<components.length; i++) {
					// "SUM( price )" loses its spaces, then becomes "SUM price", giving operation
					// "SUM" and field "price".
					if(components[i].contains("(") && components[i].contains(")")) {
						components[i] = components[i].replace(" ", "");
						components[i] = components[i].replace("(", " ");
						components[i] = components[i].replace(")", "");
						String[] vItems = components[i].split(" ");	
						String op = vItems[0].trim().toUpperCase();
						q.operationsGroupBy[i] = op;
						int index;
						// "*" inside an aggregate maps to column 0, which suits COUNT(*) because
						// COUNT ignores the column's values.
						if("*".equals(vItems[1])) {
							index = 0;
						}
						else {
							index = def.getFieldIndex(vItems[1]);
						}
						q.fieldMapping[i] = index;
					}
					else {
						// Plain columns carry a null operation, which the group step reads as
						// "keep the first value".
						int index = def.getFieldIndex(components[i]);
						q.fieldMapping[i] = index;
						q.operationsGroupBy[i] = null;
					}
				}
			}

			if(qWhere != null) {
				qWhere = transformWhereCondition(qWhere);
				MicroLangEnvironment env = _facade.getMicroLangEnvironment(); 
				ASTElement element = env.parse("{(" + qWhere + ");}");	
				q.whereCondition = element;
			}

			if(qGroupBy != null) {
				// Group fields are trimmed before lookup; their indexes refer to the stored row,
				// not the projection.
				String[] cGroup = qGroupBy.split(",");
				q.groupBy = new int[cGroup.length];
				for(int i=0; i<cGroup.length; i++) {							 
					int index = def.getFieldIndex(cGroup[i].trim());
					q.groupBy[i] = index;
				}
				/** NOTA: se debe transformar de la siguiente forma de cara a la evaluacion
				 * de la condicion having y calcularla usando el micro lenguaje una vez que
				 * se hayan determinado el sum, min, max 
				 */ 
				if(qHaving != null) {
					// Each select item found in the having text becomes "$" plus its position,
					// e.g. "sum(price) > 100" with "dept, sum(price)" selected gives "$1 > 100".
					qHaving = qHaving.toLowerCase();
					String[] components = qSelect.toLowerCase().split(",");
					for(int i=0; i<components.length; i++) {
						String item = components[i].trim();
						qHaving = qHaving.replace(item, "$" + i);
					}
					qHaving = transformWhereCondition(qHaving);
					MicroLangEnvironment env = _facade.getMicroLangEnvironment(); 
					ASTElement element = env.parse("{(" + qHaving + ");}");	
					q.havingCondition = element;
				}
			}					
		}
		return q;
	}
	
	/** transforma las condiciones logicas de SQL en un programa del MicroLenguaje */
	protected String transformWhereCondition(String qWhere) {
		// Only spaced forms are rewritten: "a = 1 AND b <> 2" becomes "a == 1 && b != 2", while
		// "a=1" is left as is.
		String result = null;
		if(qWhere != null) {
			result = qWhere.replace("<>", "!=").
					replace(" AND ", " && ").	
					replace(" and ", " && ").
					replace(" OR ", " || ").
					replace(" or ", " || ").
					replace(" = ", " == ");
		}
		return result;
	}
	
	
	/** obtiene el nombre fisico de la tabla */
	protected String getTableFileName(String tableName) {
		// "orders" maps to "db/orders.dbf".
		StringBuffer buff = new StringBuffer();
		buff.append("db/");
		buff.append(tableName);
		buff.append(".dbf");
		return buff.toString();
	}
	
	/**
	 * actualiza los campos especificados en el comando de actualizacion donde se cumpla la 
	 * condicion de la condicion
	 * @param query es el UpdateQuery con la informacion de la actualizacion
	 */
	public int updateRecords(UpdateQuery query) {
		int affectedRecords = 0;
		String file = _facade.getContext().getFileUtils().getFolderPath(getTableFileName(query.table));
		TableDefinition definition = getTypes(query.table);
		MicroLangEnvironment env = _facade.getMicroLangEnvironment(); 
		boolean exists = new File(file).exists();
		RandomAccessFile rFile = null;
		try {
			if(exists && definition != null) {
				int recordSize = definition.getRecordSize();
				/** cada campo es de 4 bytes */
				int[] record = new int[recordSize];
				rFile = new RandomAccessFile(file, "rw");
				long totalSize = rFile.length();
				int recordCount = (int)(totalSize / (recordSize * 4));
				
				for(int i=0; i<recordCount; i++) {
					// Record i starts at i * recordSize * 4 bytes, e.g. record 2 of a 3-int record
					// at byte 24.
					long pos = (long)i * recordSize * 4l;
					rFile.seek(pos);
					readRecord(rFile, record);
					
					/** se llena la tabla de variables */
					for(int j=0; j<definition.fields.length; j++) {
						// This uses the facade's environment, not the one executeQuery uses.
						env.setRuntimeVariable(definition.fields[j], record[j]);
					}
					
					/** se aplica la condicion */
					Object result = env.executeProgram(query.whereCondition);
					// Records whose condition is null or non-Boolean are left untouched.
					if(result != null && result instanceof Boolean) {
						boolean doUpdate = ((Boolean)result).booleanValue();
						if(doUpdate) {
							/** si se debe aplicar el update */
							env.executeProgram(query.updateCommand);
							/** ya se tiene que actualizar el contenido del registro */
							for(int j=0; j<definition.fields.length; j++) {
								// Field values are read back after the update program runs; each
								// must be an Integer.
								record[j] = (Integer)env.getRuntimeVariable(definition.fields[j]);
							}
							// The record is written back in place at its start offset.
							rFile.seek(pos);							
							writeRecord(rFile, record);
							affectedRecords++;							
						}
					}
				}
				rFile.close();		 
				return affectedRecords; 
			}
			else {
				return affectedRecords;
			}
		}
		catch(Exception e) {
			// Any exception ends the scan and closes the file; records already rewritten stay written
			// and are counted.
			try {
				if(rFile != null)
					rFile.close();
			}
			catch(IOException ex) {
			}
			return affectedRecords;
		} 
	}
	
	/** lee un registro */
	protected void readRecord(RandomAccessFile rFile, int[] record) throws IOException {
		// Reads record.length ints from the current file position; the caller seeks first.
		int recordSize = record.length;
		for(int j=0; j<recordSize; j++) {
			 record[j] = rFile.readInt();
		}			 
	}
	
	/** escribe un registro */
	protected void writeRecord(RandomAccessFile rFile, int[] record) throws IOException {
		int recordSize = record.length;
		for(int j=0; j<recordSize; j++) {
			rFile.writeInt(record[j]);
		}			 
	}
	
	/** imprime contenido de un registro */
	protected void dumpRecord(int[] r) {
		for(int j=0; j<r.length; j++) {
			System.out.print(r[j]);
			System.out.print(' ');
		}
		System.out.println();
	}
	
	/**
	 * dumpea el contenido de una tabla
	 * @param table es el nombre de la tabla 
	 */
	public void dumpTable(String table) {
		if(existsTable(table)) {
			System.out.println("TABLE DUMP:" + table);
			ArrayList<int[]> result = getRecords(table);
			dumpResult(result);
		}
	}
	
	/**
	 * dumpea el resultado de un query
	 * @param result es el resultado de un query
	 */
	public void dumpResult(ArrayList<int[]> result) {
		for(int i=0; i<result.size(); i++) {
			int[] rec = result.get(i);				 
			dumpRecord(rec);
		}
	}
	
	/**
	 * determina si una tabla existe
	 * @param table es el nombre de la tabla
	 * @return true sihay tabla y false de lo contrario.
	 */
	public boolean existsTable(String table) {
		File file = new File(_facade.getContext().getFileUtils().getFolderPath(getTableFileName(table)));
		// A table counts as existing only with both a dictionary entry and a data file, so a
		// created table with no inserts returns false.
		return table != null && dictionary.get(table) != null && file.exists(); 
	}
	
	/**
	 * copia una tabla a otra
	 * @param source es el nombre de la tabla origen
	 * @param destination es el nombre de la tabla de destino
	 */
	public void cloneTable(String source, String destination){
		try {
			TableDefinition def = getTypes(source);
			if(def != null) {
				// Both names share one TableDefinition object, and only the in-memory dictionary
				// changes here.
				dictionary.put(destination, def);
				File f1 = new File(_facade.getContext().getFileUtils().getFolderPath(getTableFileName(source)));
				FileInputStream in = new FileInputStream(f1);
				_facade.getContext().getFileUtils().copyFile(in, getTableFileName(destination));
			} 
		} 
		catch (Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * clona la definicion de una tabla
	 * @param source es el nombre de la tabla origen
	 * @param destination es el nombre de la tabla de destino
	 */
	public void cloneDefinition(String source, String destination){
		try {
			TableDefinition def = getTypes(source);
			if(def != null) {
				dictionary.put(destination, def);		 
			} 
		} 
		catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * hace un inner join entre dos resultados de consulta
	 * @param r1 es el primer arreglo
	 * @param r2 es el segundo arreglo
	 */
	public ArrayList<int[]> innerJoin(ArrayList<int[]> r1, ArrayList<int[]> r2, int r1Field, int r2Field) {
		ArrayList<int[]> result = new ArrayList<int[]>();
		
		// A null or empty side gives an empty result.
		if(r1 == null || r2 == null || r1.size() <= 0 || r2.size() <= 0)
			return result;
		
		for(int[] record1: r1) {
			for(int[] record2: r2) {
				if(record1[r1Field] == record2[r2Field]) {
					/** hace el merge de los dos registros y los pondra luego en el resultado */
					int[] joinRecord = new int[(record1.length + record2.length - 1)];
					int j = 1;
					joinRecord[0] = record1[r1Field];
					for(int i=0; i<record1.length; i++) {
						if(i != r1Field) {
							joinRecord[j] = record1[i];
							j++;
						}
					}
					for(int i=0; i<record2.length; i++) {
						if(i != r2Field) {
							joinRecord[j] = record2[i];
							j++;
						}
					}
					result.add(joinRecord);
				}
			}
		}
		
		return result;
	}

}
